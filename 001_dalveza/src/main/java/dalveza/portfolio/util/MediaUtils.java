package dalveza.portfolio.util;

import dalveza.esp.deployment.Manifest;
import dalveza.esp.product.LicenseManagerImpl;
import dalveza.portfolio.domain.DamConstants;
import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.license.LicenseUtils;
import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.implementation.ImplementationUtils;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingRequest;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingResponse;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessor;
import dalveza.portfolio.server.mediaprocessorclient.Parameter;
import dalveza.portfolio.server.util.ServerPreviewUtils;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MediaUtils
{
    private static final Logger log = LoggerFactory.getLogger(MediaUtils.class);

    public static final int DEFAULT_MEDIA_PROCESSING_TIMEOUT = 300;

    public static final String REQUEST_PARAM_PATH = "path";
    public static final String REQUEST_PARAM_COMPONENTS = "components";
    public static final String REQUEST_PARAM_TIMEOUT = "timeout";
    public static final String PORTFOLIO_MS_SCRIPT_ENTRY = "doFile";
    public static final String PORTFOLIO_TEMPFILE_GET_NUMBER_OF_CORES = "getNumberOfCores";
    public static final String PORTFOLIO_TEMPFILE_GET_FONT_FOR_MEDIA_ENGINE_OS = "getFontForMediaEngineOS";
    public static final String PORTFOLIO_TEMPFILE_SCALE_AND_COPY_FILE_TO_BATCH_JOB_FOLDER = "scaleAndCopyFileToBatchJobFolder";
    public static final String PORTFOLIO_TEMPFILE_GET_NATIVE_BATCH_FOLDER_PATH = "getNativeBatchFolderPath";
    public static final String DEFAULT_FONT = "Journal Sans";

    /**
     * Null, and any value not above DAM_MAX_VIDEO_RESOLUTION_480, comes back unchanged. A higher
     * value is lowered to that constant only when the license check reports no media engine
     * license. If the check throws, the exception is swallowed and the requested value is kept.
     */
    public static Integer getMaxVideoResolutionForLicense(Integer maxResolution)
    {
        if ((null != maxResolution) && (maxResolution > DamConstants.DAM_MAX_VIDEO_RESOLUTION_480))
        {
            try
            {
                if (!LicenseUtils.isLicensedForMediaEngine())
                {
                    maxResolution = DamConstants.DAM_MAX_VIDEO_RESOLUTION_480;
                }
            }
            catch (Exception e)
            {
            }
        }
        return maxResolution;
    }

    public static void generateAvClip(String catalogGuid, String srcPath, long rid)
            throws Exception
    {
        // When the file extension is not supported for transcoding, the method only logs and
        // returns without error.
        boolean supportsTranscode = MediaTypes.isExtensionSupportedForTranscode(ManagerUtils.getExtension(srcPath));
        log.info("generateAvClip file "+srcPath+", supportsTranscode "+supportsTranscode);
        if (supportsTranscode)
        {
            DiskPreviewInfo dpi = ImplementationUtils.getDiskPreviewInfo(catalogGuid);
            // When audio/video previews are disabled for the catalog, nothing is generated.
            if (dpi.isAudioVideoPreviewsEnabled())
            {
                log.info("generateAvClip file isAudioVideoPreviewsEnabled true");
                boolean limitDuration = dpi.isLimitVideoDurationEnabled();
                int durationLimit = dpi.getMaxVideoDuration();
                int maxResolution = dpi.getMaxVideoResolution();
                // The argument here is a boxed int and never null, so the result is never null and
                // unboxes back to int.
                maxResolution = getMaxVideoResolutionForLicense(maxResolution);

                // The cast requires the license manager instance to be a LicenseManagerImpl,
                // otherwise a ClassCastException is thrown.
                LicenseManagerImpl licenseManager = (LicenseManagerImpl) LicenseManagerImpl.getInstance();
                if (licenseManager.isVideoPreviewGenerationTimeBombed())
                {
                    // In the time-bombed case the duration and resolution settings read above go
                    // unused.
                    ServerPreviewUtils.writeStaticVideoPreview(catalogGuid, String.valueOf(rid));
                }
                else
                {
                    // The catalog's vault flag becomes the request's flag for streaming content to
                    // external media engines.
                    boolean isVault = Cache.getCachedCatalogInfo(catalogGuid).isVault();

                    String previewSpec = "preview://" + catalogGuid + "/" + String.valueOf(rid) + "/"
                            + ServerPreviewUtils.PreviewType.video.toString();
                    transcodeAudioOrVideo(srcPath, previewSpec, isVault, "MP4", limitDuration, durationLimit, maxResolution);
                }
            }
        }
    }

    private static void transcodeAudioOrVideo(String sourcePath, String destination, boolean streamContentForExternalMediaEngines,
            String format, boolean limitDuration, Integer durationLimit, Integer maxResolution)
            throws Exception
    {
        MediaProcessingRequest request = new MediaProcessingRequest(sourcePath, streamContentForExternalMediaEngines);
        MediaProcessingRequest.Component component = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Derivative);
        // The component is named "diskpreview", and the response from sendRequest is not read.
        request.addComponent("diskpreview", component);
        component.setParameter(Parameter.ServerHome, Manifest.getServerHome().getAbsolutePath());
        component.setParameter(Parameter.DerivativeFormat, format);
        // The X bound is a fixed value, so the only bound that follows catalog settings and
        // license is the Y dimension.
        component.setParameter(Parameter.MaxVideoDimensionX, 1048576);
        component.setParameter(Parameter.MaxVideoDimensionY, maxResolution);
        // When duration limiting is off, 0 is sent; otherwise the catalog's maximum duration is
        // sent.
        component.setParameter(Parameter.MaxDuration, limitDuration ? durationLimit : 0);
        component.setParameter(Parameter.ClientDestinationPath, destination);

        MediaProcessor.sendRequest(request);
    }

    /**
     * The format, colorspace and quality parameters are set first, and every watermark entry is
     * set after them on the same component.
     */
    public static byte[] applyWatermark(Map<Parameter, String> watermark, byte[] image, String imageType) throws Exception
    {
        MediaProcessingRequest mprequest = new MediaProcessingRequest(image, imageType);
        MediaProcessingRequest.eComponentType componentType = MediaProcessingRequest.eComponentType.Derivative;
        MediaProcessingRequest.Component component = new MediaProcessingRequest.Component(componentType);

        // The same name is used to add the request component and to look up its output in the
        // response.
        final String kResultName = "result";

        mprequest.addComponent(kResultName, component);
        component.setParameter(Parameter.DerivativeFormat, "JPEG");
        component.setParameter(Parameter.Colorspace, "RGB");
        component.setParameter(Parameter.JpegQuality, 95);
        for (Map.Entry<Parameter, String> entry : watermark.entrySet())
        {
            component.setParameter(entry.getKey(), entry.getValue());
        }

        MediaProcessingResponse response = MediaProcessor.sendRequest(mprequest);
        MediaProcessingResponse.Component responseComponent = response.getComponent(kResultName);
        return responseComponent.content;
    }
}
