/*
 * Fills a DiskPreviewInfo from JSON in which every setting is optional. Missing booleans read as
 * false, missing numbers as 0 and a missing path as an empty string, through the defaults of the
 * opt getters. No value is validated, so, for example, a maxDimension of 0 reaches the object as
 * it is.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONObject;

public class JsonObjectToDiskPreviewInfo implements JSONMapper<JSONObject, DiskPreviewInfo> {

    @Override
    public DiskPreviewInfo map(JSONObject json) {
        DiskPreviewInfo dpi = new DiskPreviewInfo();
        dpi.setDiskPreviewsEnabled(json.optBoolean("enabled"));
        dpi.setDiskPreviewPath(json.optString("path"));
        dpi.setMaxDimension(json.optInt("maxDimension"));
        dpi.setJpegCompression(json.optInt("jpegCompression"));

        dpi.setAudioVideoPreviewsEnabled(json.optBoolean("audioVideoPreviewsEnabled"));
        dpi.setMaxVideoResolution(json.optInt("maxVideoResolution"));
        dpi.setLimitVideoDurationEnabled(json.optBoolean("limitVideoDurationEnabled"));
        dpi.setMaxVideoDuration(json.optInt("maxVideoDuration"));

        return dpi;
    }
}
