/*
 * Writes disk preview settings to a flat JSON object. Image previews come first: the enabled flag,
 * path, maximum dimension and JPEG compression. Audio/video previews follow: the enabled flag,
 * maximum resolution, and the duration-limit flag with its maximum.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.DiskPreviewInfo;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class DiskPreviewInfoToJSONObject implements JSONMapper<DiskPreviewInfo, JSONObject> 
{

	  @Override
	public JSONObject map(DiskPreviewInfo dpi) throws JSONException 
	{
	    JSONObject result = new JSONObject();
	    
	    result.put("enabled", dpi.isDiskPreviewsEnabled());
	    result.put("path", dpi.getDiskPreviewPath());
	    result.put("maxDimension", dpi.getMaxDimension());
	    result.put("jpegCompression", dpi.getJpegCompression());
	    
	    result.put("audioVideoPreviewsEnabled", dpi.isAudioVideoPreviewsEnabled());
	    result.put("maxVideoResolution", dpi.getMaxVideoResolution());
	    // maxVideoDuration is written whatever limitVideoDurationEnabled holds, so the two values
	    // must be read together.
	    result.put("limitVideoDurationEnabled", dpi.isLimitVideoDurationEnabled());
	    result.put("maxVideoDuration", dpi.getMaxVideoDuration());
	    
	    return result;
	}

}
