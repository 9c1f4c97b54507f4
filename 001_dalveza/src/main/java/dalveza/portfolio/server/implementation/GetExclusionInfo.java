/*
 * Returns a catalog's exclusion settings from the database. When the database holds no file types,
 * they are filled in from the catalog's default settings file. That file is chosen by locale: the
 * catalog's cataloging-options locale is mapped to a known locale, an unknown value falls back to
 * the default, and a custom locale is resolved through the catalog's collation. The file read is
 * data directory / catalog-settings / locale full name / default / CatalogProperties.plist.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.deployment.Manifest;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.CatalogDetail;
import dalveza.portfolio.server.dto.ExclusionInfo;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.util.CatalogSettingsUtils;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.io.File;
import java.util.Map;

import xmlwise.Plist;

public class GetExclusionInfo implements Invocable<ExclusionInfo>
{
    public GetExclusionInfo(String sessionId, String catalogId)
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
    }

    @Override
    public ExclusionInfo invoke() throws DamEspException
    {
        ImplementationUtils.checkValidCatalog(catalogId);
        ImplementationUtils.checkSessionId(sessionId, catalogId);

        Cache.CatalogInfo catalogInfo = Cache.getCachedCatalogInfo(catalogId);

        try
        {
            DB db = new DB();

            // A catalog missing from the cache fails here with a NullPointerException, which the
            // catch below rewraps like any other error.
            ExclusionInfo result = db.getExclusionInfo(catalogInfo.internalId);

            // Only a null file-type list triggers the fallback; an empty list from the database is
            // kept.
            if (result.getFileTypes() == null)
            {
                getFileTypesFromDefaultPlist(catalogId, result);
            }

            return result;

        }
        catch (Exception e)
        {
            throw DamEspException.damEspExceptionForException(e);
        }
    }

    /**
     * Maps a collation code to a locale: "de", "fr" and "ja" give German, French and Japanese.
     * Anything else gives the default locale, including null, which is first turned into an empty
     * string so the switch does not throw.
     */
    private static CatalogDetail.Locale localeFromCollation(String collation)
    {
        collation = (collation == null) ? "" : collation;

        switch (collation)
        {
        case "de":
            return CatalogDetail.Locale.german;
        case "fr":
            return CatalogDetail.Locale.french;
        case "ja":
            return CatalogDetail.Locale.japanese;
        default:
            return CatalogDetail.Locale.getDefaultLocale();
        }
    }

    /**
     * Public and static, so the default file types can be loaded without an instance. It looks up
     * the catalog's internal id itself. Example: a catalog whose locale resolves to custom, with
     * collation "fr", reads the plist under the French locale's full name.
     */
    public static void getFileTypesFromDefaultPlist(String catalogId, ExclusionInfo exclusionInfo) throws Exception
    {
        long internalCatId = Cache.getCachedCatalogInfo(catalogId).internalId;
        DB db = new DB();
        String shortLocale = db.getCatalogingOptions(internalCatId).getLocale();

        CatalogDetail.Locale l = CatalogDetail.Locale.valueFromLocale(shortLocale);

        if (null == l)
        {
            l = CatalogDetail.Locale.getDefaultLocale();
        }
        else if (l == CatalogDetail.Locale.custom)
        {
            l = localeFromCollation(db.getCollationForCatalog(internalCatId));
        }

        String locale = l.fullName();

        String settingsDir = Manifest.getDataDirectory() + File.separator + "catalog-settings" + File.separator + locale;

        String catalogTypeDir = settingsDir + File.separator + "default";

        Map<String, Object> plist = Plist.load(catalogTypeDir + File.separator + "CatalogProperties.plist");

        CatalogSettingsUtils.populateFileTypesFromPlistData(plist, exclusionInfo);
    }

    String sessionId;
    String catalogId;
}
