/*
 * Adds machine-suggested keywords to one asset by sending its preview to ClarifAI and writing the
 * filtered results into the Keywords and SuggestedKeywords fields. The settings-based overload
 * loops over every engine and language pair the settings allow and calls the per-model overload
 * with that engine's count and confidence. That overload checks the license, fetches a preview,
 * queries ClarifAI, and releases the preview. It then filters the results through
 * computeKeywordsFromKeywordProbabilityMap using the blacklist and the Keywords field definition,
 * and applies them with UpdateAssetFieldValues.
 */
package dalveza.portfolio.server.util;

import dalveza.portfolio.domain.GlobalSettingsManager;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.FieldValuesChange;
import dalveza.portfolio.server.dto.FieldValuesChangeAction;
import dalveza.portfolio.server.dto.SmartKeywordsSettings;
import dalveza.portfolio.server.implementation.UpdateAssetFieldValues;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.ClarifAI;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.SuggestedKeywordData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeywordSuggester {

    private static final Logger log = LoggerFactory.getLogger(KeywordSuggester.class);

    /**
     * Each accepted keyword list is written as one add change per field, in this order, so both
     * fields receive the same values.
     */
    private static final String fieldNames[] = new String[] { "Keywords", "SuggestedKeywords" };

    /**
     * Because this is false, isVideo below is always false, so only still previews are queried and
     * the maximum count is always applied.
     */
    private static final boolean SUPPORT_VIDEO_SMART_KEYWORDING = false;

    /**
     * Pairs whose language the engine does not support are skipped; an exception from any query
     * propagates and stops the remaining pairs.
     */
    public static void addSuggestedKeywords(String catalogId, String assetId, SmartKeywordsSettings keywordSettings, String username, String fileExtension) throws Exception {
        for (String engine : keywordSettings.getEngines()) {
            for (String language : keywordSettings.getLanguages()) {
                if (!SmartKeywordsSettings.isLanguageSupportedForEngine(language, engine))
                    continue;
                int numKeywords = keywordSettings.getNumKeywordsForEngine(engine);
                float confidence = keywordSettings.getConfidenceLevelForEngine(engine);
                addSuggestedKeywords(catalogId, assetId, numKeywords, confidence, engine, language, username, fileExtension);
            }
        }
    }

    /**
     * Throws DamEspException with NotSerialized before any other work when the smart keyword
     * license check fails.
     */
    public static void addSuggestedKeywords(String catalogId, String assetId,
                                            int maximumCount, float minimumProbability, String modelName, String language,
                                            String userName, String fileExtension)
            throws Exception {

        /* first make sure we are licensed to do smart keywords */
        if (!LicenseUtils.isLicensedForSmartKeywords())
            throw new DamEspException(FaultCode.NotSerialized, "No license for Smart Keywords or license expired or license count exceeded");

        Set<String> blacklist = GlobalSettingsManager.getSuggestedKeywordsBlacklist();

        /* since we now need to know the "Keywords" field definition for limiting the suggested keywords to valid and normalized values, */
        /* we directly look up the info needed for making the modifications */
        Cache.CatalogInfo catInfo = Cache.getCachedCatalogInfo(catalogId);

        /* now get the preview file to send to Clarifai */
        File diskPreview;

        // Video handling needs all three conditions: a video extension, a model that supports
        // video, and the feature switch.
        boolean isVideo = MediaTypes.isVideoExtension(fileExtension) && SmartKeywordsSettings.doesModelSupportVideo(modelName) && SUPPORT_VIDEO_SMART_KEYWORDING;

        if (isVideo) {
            diskPreview = ServerPreviewUtils.getVideoPreviewFile(catalogId, assetId);
        } else {
            diskPreview =  ServerPreviewUtils.getStillPreviewFile(catalogId, assetId);
        }

        // video: no limit on maximum count
        int maxCount = isVideo ? -1 : maximumCount;

        // For video, maxCount is -1, which never equals a list size, so
        // computeKeywordsFromKeywordProbabilityMap applies no limit.
        log.debug("Suggesting keywords for asset " + assetId + " with model " + modelName + " with minimum probability of " + minimumProbability
                + " and maximum count of " + maxCount);

        List<SuggestedKeywordData> keywordData;
        // The finally releases the preview even when the key lookup or the ClarifAI query throws.
        try {
            // modelName is an engine name here and is mapped to the API key that the query uses.
            String model = SmartKeywordsSettings.apiKeyForEngineName(modelName);
            keywordData = ClarifAI.queryForSuggestedKeywords(diskPreview, model, language, isVideo);
        } finally {
            ServerPreviewUtils.releasePreviewFile(catalogId, assetId, diskPreview);
        }

        // The cached Keywords definition is used to normalize and validate each suggestion before
        // it is written.
        FieldDefinition keywordsFieldDef = catInfo.fieldDefinitionMap.get("Keywords");
        List<String> suggestedKeywords = computeKeywordsFromKeywordProbabilityMap(keywordData, minimumProbability, maxCount, keywordsFieldDef, blacklist);
        // When no suggestion survives filtering, no field change is made.
        if (suggestedKeywords != null && suggestedKeywords.size() > 0) {
            List<FieldValuesChange> fieldValueChanges = new ArrayList<FieldValuesChange>(fieldNames.length);
            for (String fieldName : fieldNames) {
                FieldValuesChange change = new FieldValuesChange();
                change.setAction(FieldValuesChangeAction.add);
                change.setFieldName(fieldName);
                change.setNewValues(suggestedKeywords.toArray(new String[suggestedKeywords.size()]));
                fieldValueChanges.add(change);
            }
            UpdateAssetFieldValues.updateFieldValuesForSingleAsset(assetId, 
                                                                   catInfo, 
                                                                   fieldValueChanges.toArray(new FieldValuesChange[fieldValueChanges.size()]), 
                                                                   catInfo.fieldDefinitionMap, 
                                                                   true,
                                                                   null,
                                                                   userName, 
                                                                   null);
        }

    }

    /* if passed in, null or 0-length blacklistedSuggestedKeywordsNames is logically equivalent */
    static List<String> computeKeywordsFromKeywordProbabilityMap(List<SuggestedKeywordData> keywordData, double minimumProbability, int maxKeywords, FieldDefinition keywordsFieldDef, Set<String> blacklistedSuggestedKeywordsNames) throws Exception {
        // Walks keywordData in its given order and keeps the first qualifying keywords. For
        // example, with minimum 0.5, max 2 and entries a 0.9, b 0.4, c 0.8, d 0.7, b is skipped
        // and the result is [a, c]. A maxKeywords of 0 or less never matches a size, so it means
        // no limit.
        List<String> result = new ArrayList<String>();

        for (SuggestedKeywordData data : keywordData) {
            /* skip all the ones below the minimum probability */
            if (data.probability < minimumProbability)
                continue;

            // The blacklist match is case-insensitive and is checked against the raw keyword,
            // before normalization.
            if (blacklistedSuggestedKeywordsNames != null && blacklistedSuggestedKeywordsNames.stream().anyMatch(data.keyword::equalsIgnoreCase))
                continue;

            /* normalize the keyword with FieldDefinition.normalizeAndValidateValue and skip it if it is invalid for the Keywords field */
            String keyword = data.keyword;
            // Any exception from normalization or from the predefined-values check drops this
            // keyword instead of failing the whole list.
            try {
                keyword = FieldDefinition.normalizeAndValidateValue(keywordsFieldDef, keyword);
                DtoUtils.checkValueForPredefinedValues(keywordsFieldDef, keyword);
            } catch (Exception e) {
                log.debug("Suggested Keyword is invalid: " + keyword, e);
                continue;
            }

            // The normalized form is stored, not the text ClarifAI returned.
            result.add(keyword);

            /* and stop once we reach the maximum */
            if (result.size() == maxKeywords)
                break;
        }

        return result;
    }

}
