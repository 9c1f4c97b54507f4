/*
 * Turns a job item's current product into a derivative file in the requested format, then updates
 * the item state so that later steps use the new file. handleTask picks the output format and a
 * unique hidden destination name. It either keeps the original, when only image files are to be
 * processed and the format is not a simple raster one, or calls doConvertInner. doConvertInner
 * maps the task settings onto one "result" Derivative component of a media-processing request,
 * sends it, and makes sure the result exists at the destination path. On success the state gets
 * the new product paths, a filename extension that matches the format, and the converted flag. On
 * failure the handler logs the error, records an extended detail, counts a file error and marks
 * the item done.
 */
package dalveza.portfolio.server.async;

import dalveza.portfolio.domain.MediaTypes;
import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.Locale;
import dalveza.portfolio.server.dto.Task;
import dalveza.portfolio.server.dto.TaskSetting;
import dalveza.portfolio.server.dto.TaskType;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.server.manager.ManagerUtils;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingRequest;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessingResponse;
import dalveza.portfolio.server.mediaprocessorclient.MediaProcessor;
import dalveza.portfolio.server.mediaprocessorclient.Parameter;
import dalveza.portfolio.util.PortfolioPath;

import java.io.File;
import java.io.FileOutputStream;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConvertTaskHandler extends TaskHandler {

  private static final Logger	log = LoggerFactory.getLogger(ConvertTaskHandler.class);

  public ConvertTaskHandler(JobProcessor pjob)
  {
    super(pjob);
  }

  @Override
  public boolean willHandleTask(Task task)
  {
    return task.getType() == TaskType.convert;
  }

  @Override
  public boolean isAsync() { return true; }

  @Override
  public void handleTask(Task task, JobProcessor.JobItemState state) throws Exception
  {
    // A random UUID makes each destination name unique, so parallel conversions into the same
    // folder cannot overwrite each other.
    String transId = UUID.randomUUID().toString();
    String format = task.valueForSetting(dalveza.portfolio.server.dto.TaskSetting.outputFileFormat);
    // A missing or empty format falls back to the item's own extension. A lower-case value such as
    // "jpg" matches no entry in getCompatibleExtensions, so the filename is then left unchanged.
    if( (format == null) || format.equals("") )
      format = state.fileExtension;

    // Only the exact string "true" enables this; null or any other value counts as false.
    boolean processImageFilesOnly =
      Boolean.TRUE.toString().equals( task.valueForSetting(dalveza.portfolio.server.dto.TaskSetting.processImageFilesOnly) );

    // For example, format "PNG" gives ".d-" + uuid + ".PNG" inside the destination folder.
    String destinationFilename = ".d-" + transId + '.' + format;
    String destinationPath = state.destinationFolder + File.separator + destinationFilename;
    try
    {
      boolean derivativeCreated = false;
      boolean useOriginal = false;
      // Here destinationPath points at the existing product, so the assignment to
      // state.productPath below leaves the product path as it was.
      if (processImageFilesOnly && !MediaTypes.isSimpleRasterExtension(format))
      {
        // Not a simple raster format: keep the original product instead of converting
        destinationPath = state.productPath;
        useOriginal = true;
      }
      else
      {
        derivativeCreated = doConvertInner( task, state, transId, destinationFilename, destinationPath, format);
      }


      // A false result means doConvertInner has already logged the failure and marked the item
      // done, so the state is left untouched.
      if ( derivativeCreated || useOriginal )
      {
        state.productPath = destinationPath;

        // If we are running internally, set the path to resulting product
        // If we are not, state.productPathInternal is cleared
        if (state.destinationFolderInternal != null)
        {
          // The internal path is built from destinationFilename under the internal folder; the
          // useOriginal branch also reaches this line.
          PortfolioPath destinationFolder = new PortfolioPath(state.destinationFolderInternal);
          state.productPathInternal = destinationFolder.appendSingleComponent(destinationFilename).toString();
        }
        else
        {
          state.productPathInternal = null;
        }

        if (!useOriginal)
        {
          // Set up the filename to match the converted type
          String[] compatibleExtensions = getCompatibleExtensions( format );
          // The current extension is lower-cased so that it can be compared with the lower-case
          // compatible list.
          String originalExtension = ManagerUtils.getExtension(state.filename).toLowerCase();
          boolean changeExtension = true;
          // If the name already ends in any compatible extension it is kept; for example, format
          // "JPEG" leaves "photo.jpeg" as it is rather than renaming it to .jpg.
          for( int i=0; i<compatibleExtensions.length; i++ )
          {
            String ext = compatibleExtensions[i];
            if( ext.toLowerCase().equals(originalExtension) )
            {
              changeExtension = false;
              break;
            }
          }

          if( changeExtension && (compatibleExtensions.length > 0) )
          {
            // The +1 also strips the dot. For format "PNG", "photo.tif" loses 4 characters and
            // becomes "photo.png"; a name with no extension simply gets ".png" appended.
            int extensionLength = (originalExtension.length() > 0) ? (originalExtension.length() + 1) : 0;
            state.filename = state.filename.substring(0, state.filename.length() - extensionLength) + "." + compatibleExtensions[0];
          }
        }
        // This is set after keeping the original as well as after a real conversion.
        state.wasConverted = true;
      }
    }
    catch(Exception e)
    {
      // This catches exceptions thrown while the request is being built, such as a non-numeric
      // setting, because doConvertInner handles only send and write failures itself.
      log.error("Processing failed for asset "+state.originalPath, e);
      pjob.addExtendedDetail(JobProcessor.ExtendedDetail.processingFailedForAsset, state.originalPath);
      pjob.incrementFilesWithErrors();
      state.wasConverted = false;
      state.setDone();
    }
  }
  ///////////////////////////////////////////////////////////////////////////
  private Boolean doConvertInner(Task task,
                                 JobProcessor.JobItemState state,
                                 String transId,
                                 String destinationFilename,
                                 String destinationPath,
                                 String format) throws Exception
  {
    // Returns true once the derivative file exists at destinationPath. If sending or writing
    // fails, it logs the error, records the detail, counts the error, marks the item done and
    // returns false. Parse errors in the settings propagate to the caller.
    boolean isVault = pjob.catalogInfo.isVault();

    // The media processor writes the result to disk only for non-vault catalogs
    // with an internal destination folder; otherwise the result is returned in memory.
    boolean willWriteToDisk = !isVault && state.destinationFolderInternal != null;

    // Vault catalogs send the product path with the vault flag; other catalogs send the internal
    // product path, which may be null.
    MediaProcessingRequest request = new MediaProcessingRequest((isVault ? state.productPath : state.productPathInternal), isVault);
    MediaProcessingRequest.Component comp = null;

    comp = new MediaProcessingRequest.Component(MediaProcessingRequest.eComponentType.Derivative);
    request.addComponent("result", comp);

    // Leave destination unspecified for vault;
    // Specify otherwise.
    if (willWriteToDisk && !isVault)
    {
      PortfolioPath destinationFolder = new PortfolioPath(state.destinationFolderInternal);
      if( destinationFolder.getType() != PortfolioPath.PathType.Invalid )
        comp.setParameter( Parameter.Destination, destinationFolder.appendSingleComponent(destinationFilename) );
    }

    comp.setParameter(Parameter.DerivativeFormat, format);

    String colorspace = task.valueForSetting(TaskSetting.colorMode);
    comp.setParameter(Parameter.Colorspace, colorspace);

    comp.setParameter(Parameter.SaveMetadata, true); // copy metadata from original to derivative

    String colors = task.valueForSetting(TaskSetting.colors);
    if(colors != null){
      // parseInt throws NumberFormatException on a non-numeric value, which the caller's catch
      // handles.
      comp.setParameter(Parameter.Colors, Integer.parseInt(colors));
    }
    String retainTransparency = task.valueForSetting(TaskSetting.retainTransparency);
    if(retainTransparency != null){
      // When the setting is present, only "true" sends true and any other value sends false; when
      // it is absent, nothing is sent.
      if(retainTransparency != null && (retainTransparency.compareTo("true") == 0)){
        comp.setParameter(Parameter.RetainTransparency, true);
      }else{
        comp.setParameter(Parameter.RetainTransparency, false);
      }
    }
    String shouldRemoveAlpha = task.valueForSetting(TaskSetting.shouldRemoveAlpha);
    if(shouldRemoveAlpha != null){
      if(shouldRemoveAlpha != null && (shouldRemoveAlpha.compareTo("true") == 0)){
        comp.setParameter(Parameter.ShouldRemoveAlpha, true);
      }else{
        comp.setParameter(Parameter.ShouldRemoveAlpha, false);
      }
    }
    String compressionQuality = task.valueForSetting(TaskSetting.compressionQuality);
    if(compressionQuality != null){
      comp.setParameter(Parameter.JpegQuality, Integer.parseInt(compressionQuality));
    }
    String compressionType = task.valueForSetting(TaskSetting.compressionType);
    if(compressionType != null){
      comp.setParameter(Parameter.CompressionType, compressionType);
    }
    String endian = task.valueForSetting(TaskSetting.endian);
    // BigEndianTiff is always sent; it is true only when the setting is exactly "big".
    if((endian != null) && (endian.compareTo("big") == 0)){
      comp.setParameter(Parameter.BigEndianTiff, true);
    }else{
      comp.setParameter(Parameter.BigEndianTiff, false);
    }

    String resizeType = task.valueForSetting(TaskSetting.resizeType);
    String sResizeWidth = task.valueForSetting(TaskSetting.resizeWidth);
    String sResizeHeight = task.valueForSetting(TaskSetting.resizeHeight);

    // With no resize type the request uses fit-within with the asset's stored Height and Width.
    // The resizeUnits setting is still applied to those numbers below.
    if( resizeType == null )
    {
      // If no resizeType is set, default to 'fit-within',
      // and set it to current asset extents.
      resizeType = Task.ResizeType.fitWithin.toString();
      Asset asset = ElasticSearchServer.getAssetById(pjob.catalogInfo.catalogGuid, state.assetId, JobProcessingUtils.arrayToSet(new String[] {"Height", "Width"}), null);
      sResizeHeight = asset.getSingleValueForName("Height");
      sResizeWidth = asset.getSingleValueForName("Width");
    }

    comp.setParameter(Parameter.ResizeType, resizeType);

    if(Task.ResizeType.percent.toString().equals(resizeType)){

      String percent = task.valueForSetting(TaskSetting.resizePercent);
      // The percent is rounded to the nearest integer: "33.5" becomes 34 and "33.4" becomes 33. A
      // null setting throws here.
      float floatValue = Float.parseFloat(percent);
      int percentAsInt = Math.round(floatValue);
      comp.setParameter(Parameter.ResizePercent, percentAsInt);
      comp.setParameter(Parameter.Upscale, true);

    }else if((Task.ResizeType.fitWithin.toString().equals(resizeType)) || ("fit-within".equals(resizeType)) ||
            (Task.ResizeType.expandCrop.toString().equals(resizeType)) || ("expand/crop".equals(resizeType)))
    {
      float resizeWidth = 0;
      float resizeHeight = 0;

      // width and height are converted to float to handle floating point inches
      resizeWidth = Float.parseFloat(sResizeWidth);
      resizeHeight = Float.parseFloat(sResizeHeight);
      String dimensionUnits = task.valueForSetting(TaskSetting.resizeUnits);
      // Metric sizes are turned into inches: 10 cm / 2.54 ≈ 3.937 in, and 254 mm / 25.4 = 10 in.
      // Any other unit is passed through unchanged.
      if(Task.Unit.centimeters.toString().equals(dimensionUnits)){
        resizeWidth /= 2.54;
        resizeHeight /= 2.54;
        dimensionUnits = Task.Unit.inches.toString();
      }else if(Task.Unit.millimeters.toString().equals(dimensionUnits)){
        resizeWidth /= 25.4;
        resizeHeight /= 25.4;
        dimensionUnits = Task.Unit.inches.toString();
      }

      comp.setParameter(Parameter.DimensionUnits, dimensionUnits);
      comp.setParameter(Parameter.Upscale, true);
      if(Task.ResizeType.expandCrop.toString().equals(resizeType) || ("expand/crop".equals(resizeType))){

        // Crop sizes are truncated to int, so 3.937 becomes 3, while the fit-within maximums below
        // keep the fraction.
        comp.setParameter(Parameter.CropWidth, (int)resizeWidth);
        comp.setParameter(Parameter.CropHeight, (int)resizeHeight);
        comp.setParameter(Parameter.CropToFit, true);

      }else{
        comp.setParameter(Parameter.MaxDimensionX, resizeWidth);
        comp.setParameter(Parameter.MaxDimensionY, resizeHeight);
      }
    }
    String sCropOriginX = task.valueForSetting(TaskSetting.cropOriginX);
    // The presence of an X origin triggers reading all four crop values. If any of the others is
    // missing, Integer.valueOf throws NumberFormatException. These values override the CropWidth
    // and CropHeight set by expand/crop above.
    if(sCropOriginX != null){
      comp.setParameter(Parameter.CropX, Integer.valueOf(sCropOriginX));
      comp.setParameter(Parameter.CropY, Integer.valueOf(task.valueForSetting(TaskSetting.cropOriginY)));
      comp.setParameter(Parameter.CropWidth, Integer.valueOf(task.valueForSetting(TaskSetting.cropWidth)));
      comp.setParameter(Parameter.CropHeight, Integer.valueOf(task.valueForSetting(TaskSetting.cropHeight)));
    }
    String sResolution = task.valueForSetting(TaskSetting.resolution);
    String resolutionUnits = task.valueForSetting(TaskSetting.resolutionUnits);
    if(sResolution != null){
      double resolution = Double.parseDouble(sResolution);
      // Per-centimetre resolution is turned into per-inch, so 118.11 px/cm × 2.54 ≈ 300.
      if(Task.Unit.centimeters.toString().equals(resolutionUnits)){
        resolution *= 2.54;
      }
      comp.setParameter(Parameter.Resolution, resolution);
    }
    String dngEmbedRawFile = task.valueForSetting(TaskSetting.dngEmbedRawFile);
    if((dngEmbedRawFile != null) && (dngEmbedRawFile.compareTo("true") == 0)){
      comp.setParameter(Parameter.DngEmbedRaw, true);
    }else{
      comp.setParameter(Parameter.DngEmbedRaw, false);
    }
    String dngJpegPreview = task.valueForSetting(TaskSetting.dngJpegPreview);
    if(dngJpegPreview != null){
      comp.setParameter(Parameter.DngJpegPreview, dngJpegPreview);
    }
    String dngCameraRawVersion = task.valueForSetting(TaskSetting.dngCameraRawVersion);
    try
    {
      // A null setting makes valueOf throw, which leaves the value null so nothing is sent below.
      Task.DngCameraRawVersion rawVersionEnum = Task.DngCameraRawVersion.valueOf(dngCameraRawVersion);
      dngCameraRawVersion = rawVersionEnum.toString();
    }
    catch(Exception ex)
    {
      // unknown or missing values are passed on unchanged
    }
    if(dngCameraRawVersion != null){
      comp.setParameter(Parameter.DngCameraRawVersion, dngCameraRawVersion);
    }

    String sidCompressionRatio = task.valueForSetting(TaskSetting.sidCompressionRatio);
    if(sidCompressionRatio != null && !sidCompressionRatio.isEmpty()){
      comp.setParameter(Parameter.SidCompressionRatio, sidCompressionRatio);
    }

    String applyDynamicRangeStretch = task.valueForSetting(TaskSetting.applyDynamicRangeStretch);
    if(applyDynamicRangeStretch != null && !applyDynamicRangeStretch.isEmpty()){
      comp.setParameter(Parameter.ApplyDynamicRangeStretch, applyDynamicRangeStretch);
    }

    String watermark = task.valueForSetting(TaskSetting.watermark);
    if(watermark != null){
      // The localized field info is built lazily, only when a watermark is requested, and is then
      // reused by this handler instance.
      ensureFieldInfo(pjob.catalogInfo, pjob.job.getClientLocale(), pjob.destinationTask);

      String watermarkType = task.valueForSetting(TaskSetting.watermarkType);
      if(watermarkType != null){
        // A metadata watermark is a comma-separated list of field names, turned into text with one
        // line per non-empty field. For example, "Title,Filename" becomes "Title:
        // Sunset\nsunset.jpg", using the localized label when one exists; Filename never gets a
        // label.
        if("metadata".equals(watermarkType))
        {
          watermarkType = "text";
          String[] fields = watermark.split(",");
          watermark = "";

          Asset asset = ElasticSearchServer.getAssetById(pjob.catalogInfo.catalogGuid, state.assetId, JobProcessingUtils.arrayToSet(fields), null);
          for (String field : fields)
          {
            String fieldValue = fieldInfo.massageFieldValues( asset.getMultiValuesForName(field), field );
            if (!fieldValue.isEmpty())
            {
              String localizedField = field;
              String translated = fieldInfo.localizedFieldHash.get(field);
              if (translated != null)
                localizedField = translated;

              if(!("Filename".equals(field))){
                fieldValue = localizedField + ": " + fieldValue;
              }
              if (watermark.length() > 0)
              {
                watermark += "\n";
              }
              watermark += fieldValue;
            }
          }
        }
        // The watermark type is sent only when the setting exists; the watermark text is always
        // sent.
        comp.setParameter(Parameter.WatermarkType, watermarkType);
      }
      comp.setParameter(Parameter.Watermark, watermark);

      String value = task.valueForSetting(TaskSetting.watermarkPosition);
      if(value != null){
        comp.setParameter(Parameter.WatermarkPosition, value);
      }
      value = task.valueForSetting(TaskSetting.watermarkFont);
      if(value != null){
        comp.setParameter(Parameter.WatermarkFont, value);
      }

      value = task.valueForSetting(TaskSetting.watermarkFontSize);
      if(value != null){
        comp.setParameter(Parameter.WatermarkFontSize, value);
      }

      value = task.valueForSetting(TaskSetting.watermarkFontStyle);
      if(value != null){
        comp.setParameter(Parameter.WatermarkFontStyle, value);
      }

      value = task.valueForSetting(TaskSetting.watermarkTransparency);
      // An unset transparency defaults to "70" and an unset color to "0".
      if(value == null)
        value = "70";

      comp.setParameter(Parameter.WatermarkTransparency, value);

      value = task.valueForSetting(TaskSetting.watermarkColor);
      if(value == null)
        value = "0";
      comp.setParameter(Parameter.WatermarkColor, value);

      value = task.valueForSetting(TaskSetting.watermarkIsTiled);
      // The tiled flag and tile spacing are sent only when watermarkIsTiled is exactly "true".
      if(Boolean.TRUE.toString().equals(value)){
        comp.setParameter(Parameter.WatermarkIsTiled, value);

        value = task.valueForSetting(TaskSetting.watermarkTileSpacing);
        if(value != null){
          comp.setParameter(Parameter.WatermarkTileSpacing, value);
        }
      }
    }

    try
    {
      MediaProcessingResponse response = MediaProcessor.sendRequest(request);

      // Write the returned content to disk unless the media processor
      // has already written the file there.
      MediaProcessingResponse.Component responseComp = response.getComponent("result");
      // The file already exists when the processor wrote it to disk. Otherwise the returned bytes
      // are written there, and with neither the file nor any content the item fails.
      File convertedDocument = new File(destinationPath);
      if( (convertedDocument.exists() == false) && (responseComp != null) && (responseComp.content != null) && (responseComp.content.length > 0) )
      {
        // The finally block closes the stream even if the write throws.
        FileOutputStream fos = new FileOutputStream(convertedDocument);
        try
        {
          fos.write( responseComp.content );
        }
        finally
        {
          fos.close();
        }
      }
      else if( convertedDocument.exists() == false )
      {
        log.error("Converted file was not found at "+destinationPath+". The original file was probably cataloged by the desktop client on another machine where the server can not access it.");
        // An exception with no message sends control to the catch below, which does the shared
        // failure bookkeeping.
        throw new Exception();
      }
    }
    catch(Exception e)
    {
      log.error("Processing failed for asset "+state.originalPath, e);
      pjob.addExtendedDetail(JobProcessor.ExtendedDetail.processingFailedForAsset, state.originalPath);
      pjob.incrementFilesWithErrors();
      state.setDone();
      return false;
    }
    return true;
  }
  ///////////////////////////////////////////////////////////////////////////
  private LocalizedFieldInfo fieldInfo = null;
  /**
   * The method is synchronized so that concurrent async calls on one handler create the shared
   * field info only once; it stays null until a watermarked task arrives.
   */
  private synchronized void ensureFieldInfo(Cache.CatalogInfo catalogInfo,
                                            Locale clientLocale,
                                            Task task) throws Exception
  {
    if (fieldInfo == null)
      fieldInfo = new LocalizedFieldInfo(catalogInfo, clientLocale, task, new DB());
  }
  ///////////////////////////////////////////////////////////////////////////
  /**
   * Tries to keep the file extension compatible with the stored destination format.
   */
  private static String[] getCompatibleExtensions( String format )
  {
    // Matching is exact and case-sensitive on upper-case format names. The first entry is the
    // extension used when renaming. Any other format, including lower-case ones, returns the empty
    // array below, so the filename is not changed.
    if( "BMP".equals(format) )
      return new String[] { "bmp" };
    else if( "DNG".equals(format) )
      return new String[] { "dng" };
    else if( "SID".equals(format) )
      return new String[] { "sid" };
    else if( "EPS".equals(format) )
      return new String[] { "eps" };
    else if( "GIF".equals(format) )
      return new String[] { "gif" };
    else if( "JPEG".equals(format) )
      return new String[] { "jpg", "jpeg" };
    else if( "PDF".equals(format) )
      return new String[] { "pdf" };
    else if( "PNG".equals(format) )
      return new String[] { "png" };
    else if( "PSD".equals(format) )
      return new String[] { "psd" };
    else if( "TGA".equals(format) )
      return new String[] { "tga", "targa" };
    else if( "TIFF".equals(format) )
      return new String[] { "tif", "tiff" };
    else if( "AVI".equals(format) )
      return new String[] { "avi" };
    else if( "FLV".equals(format) )
      return new String[] { "flv" };
    else if( "MOV".equals(format) )
      return new String[] { "mov" };
    else if( "MP4".equals(format) )
      return new String[] { "mp4" };
    else if( "MPG".equals(format) )
      return new String[] { "mpg" };
    return new String[] {};
  }
  ///////////////////////////////////////////////////////////////////////////
}
