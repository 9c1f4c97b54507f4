package dalveza.portfolio.server.mediaprocessorclient;

/**
 * The parameters of a component of a {@link MediaProcessingRequest}. A parameter travels to the
 * media engine by its name, with the text of its value (see {@link MediaProcessingRequest} for the
 * format and for what each parameter means to the engine).
 */
public enum Parameter {
    // where the result goes
    Destination,
    ClientDestinationPath,
    ServerHome,

    // what is asked for
    MetadataType,
    MetadataContent,
    ExtractQuickly,
    DerivativeFormat,
    Colorspace,
    SaveMetadata,

    // size
    MaxDimensionX,
    MaxDimensionY,
    MaxVideoDimensionX,
    MaxVideoDimensionY,
    MaxDuration,
    Resolution,
    Upscale,
    ResizeType,
    ResizePercent,
    DimensionUnits,
    CropWidth,
    CropHeight,
    CropToFit,
    CropX,
    CropY,
    SphericalPercentEnlarge,

    // pixels and encoding
    JpegQuality,
    AlwaysColorCorrect,
    StripColorProfile,
    ApplyDynamicRangeStretch,
    Colors,
    RetainTransparency,
    ShouldRemoveAlpha,
    CompressionType,
    BigEndianTiff,
    DngEmbedRaw,
    DngJpegPreview,
    DngCameraRawVersion,
    SidCompressionRatio,

    // watermark
    WatermarkType,
    Watermark,
    WatermarkTransparency,
    WatermarkFont,
    WatermarkFontSize,
    WatermarkFontStyle,
    WatermarkColor,
    WatermarkPosition,
    WatermarkIsTiled,
    WatermarkTileSpacing
}
