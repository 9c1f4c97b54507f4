/*
 * Maps an Asset to a JSON object with id and attributes. Each attribute name holds a JSON array of
 * values, converted according to the field's numeric type from the field-definition map given to
 * the constructor. Fields absent from that map are written as strings. Any conversion failure
 * other than the preview-status case becomes a RestFault with UnexpectedError.
 */
package dalveza.portfolio.server.service.rest.v1.mappers;

import dalveza.portfolio.server.dto.Asset;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.MultiValuedAttribute;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;
import dalveza.portfolio.server.service.rest.v1.RestFault;

import java.util.Map;

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AssetToJsonObject implements JSONMapper<Asset,JSONObject> {

	private static final Logger log = LoggerFactory.getLogger(AssetToJsonObject.class);
	Map<String,FieldDefinition> fieldDefs;
	
	public AssetToJsonObject(Map<String,FieldDefinition> fieldDefs) {
		this.fieldDefs = fieldDefs;
	}
	
	@Override
	public JSONObject map(Asset a) throws RestFault {
		try {
			
			JSONObject result = new JSONObject();
			result.put("id", a.getAssetId());
			
			MultiValuedAttribute[] attributes = a.getAttributes();
			if(attributes != null) {
				
				JSONObject jsonAttributes = new JSONObject();
				result.put("attributes", jsonAttributes);
				
				for(MultiValuedAttribute mva : attributes) {
					
					FieldDefinition fieldDef = fieldDefs.get(mva.getName());
					// A field missing from the map gets type 0, which reaches the default branch.
					int fieldDataType = fieldDef == null ? 0 : fieldDef.getType();
					
					String values[] = mva.getValues();
					
					// Null values leave out the attribute key; an empty array gives an empty JSON
					// array.
					if(values != null) {
						
						JSONArray jsonValues = new JSONArray();
						jsonAttributes.put(mva.getName(), jsonValues);
						
						// type 9: geographic point, all values go into one nested array
						if(fieldDataType == 9) {
							// e.g. values ["12.5","40.1"] become [[12.5,40.1]], one inner array
							// rather than two entries.
							JSONArray point = new JSONArray();
							jsonValues.put(point);
							for(String v : values) {
								point.put(Double.valueOf(v));
							}
							
						} else {
							for(String v : values) {
								switch(fieldDataType) {
								case 7:
									// Only the exact string "true" gives true; "TRUE" or any other
									// text gives false.
									jsonValues.put(Boolean.TRUE.toString().equals(v));
									break;
								case 1:
									// A non-numeric value throws NumberFormatException, which the
									// outer catch turns into a RestFault for the whole asset.
									jsonValues.put(Long.valueOf(v));
									break;
								case 2:
									jsonValues.put(Double.valueOf(v));
									break;
								case 8:
									jsonValues.put(new JSONObject(v));
									break;
								default:
									// Each iteration parses values[0] rather than v. A parse
									// failure here is only logged, so that entry is left out
									// instead of failing the asset.
									if("com.dalveza.portfolio.stillPreviewStatus".equals(mva.getName())) {
										try {
											JSONObject obj = new JSONObject(values[0]);
											jsonValues.put(obj);
										} catch(Exception e) {
											String msg = values.length>0 ?
												"Couldn't convert "+values[0]+" to JSONObject" :
												"no values for com.dalveza.portfolio.stillPreviewStatus";
											log.error(msg,e);
										}
									} else {
										// String
										jsonValues.put(v);
									}
								}
							}
						}
					}
				}
				
			}
			return result;
			
		} catch(Exception e) {
			log.error("unable to map Asset to json",e);
			throw new RestFault(FaultCode.UnexpectedError,e.getMessage());
		}
	}

}
