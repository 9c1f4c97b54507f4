/*
 * Updates existing metadata definitions for a session that holds the canAdministerCatalog
 * permission. invoke first checks the submitted array by itself: each definition must report
 * isValid and no id may repeat. It then runs UpdateMetadataDefinitionsTransaction. The transaction
 * loads the stored definitions and requires every submitted id to exist there and each change to
 * pass isInvalidUpdate. Only after those checks does it write the definitions one by one.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.DataType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateMetadataDefinitions implements Invocable<Void>{
	private static final Logger log = LoggerFactory.getLogger(UpdateMetadataDefinitions.class);

	private String sessionId;
	private MetadataDefinition[] definitions;
			
	public UpdateMetadataDefinitions(String sessionId, MetadataDefinition[] defs) {
		this.sessionId = sessionId;
		this.definitions = defs;
	}

    @Override
    public Void invoke() throws DamEspException {
		log.debug("UpdateMetadataDefinitions.invoke");
		
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, null);
		ImplementationUtils.checkPermission(session, null, UserPermission.canAdministerCatalog);

		//Validate each of the definitions; no duplicate ids allowed
		Set<String> ids = new HashSet<String>();
		
		for(MetadataDefinition md : definitions) {
			if(false == md.isValid()) throw new DamEspException(FaultCode.InvalidParameters, "invalid metadata definition: "+md.getId());
			// Set.add returns false for an id already seen, so a second definition with the same
			// id is rejected as DuplicateFile before any database work starts.
			if(false == ids.add(md.getId())) throw new DamEspException(FaultCode.DuplicateFile, "duplicate ids found: "+md.getId());
		}

		try{
			//Run the transaction to update the metadata definitions
			new UpdateMetadataDefinitionsTransaction(definitions).execute();
		}
		catch(Exception e){
            throw DamEspException.damEspExceptionForException(e);
		}
        return null;
	}
	
	/**
	 * Returns true when an update would switch the data type into or out of Structure, or would
	 * change the metadata type. For example, an old Structure with a new non-Structure gives true,
	 * while two non-Structure data types with equal metadata types give false.
	 */
	private static boolean isInvalidUpdate(MetadataDefinition oldDef, MetadataDefinition newDef){
		boolean result = false;
		
		if(oldDef.getDataType().equals(DataType.Structure)){
			if(false == newDef.getDataType().equals(DataType.Structure)){
				result = true;
			}
		}else{
			if(newDef.getDataType().equals(DataType.Structure) &&
				false == oldDef.getDataType().equals(DataType.Structure)){
				
				result = true;
			}
		}
		
		//Make sure the metadata type doesn't change
		if(false == result && false == oldDef.getMetadataType().equals(newDef.getMetadataType())){
			// The metadata type is compared only when the data type check passed, since either
			// reason alone makes the update invalid.
			result = true;
		}
		
		return result;
	}
	
	public static class UpdateMetadataDefinitionsTransaction extends DB.Transaction<Void> {
		private MetadataDefinition[] definitions;
		
		public UpdateMetadataDefinitionsTransaction(MetadataDefinition[] defs) {
			super(new DB());
			this.definitions = defs;
		}
		
		public Void runDatabaseCommands() throws DamEspException {
			try{
				Map<String, MetadataDefinition> idToOldDef = new HashMap<String, MetadataDefinition>();
				List<MetadataDefinition> oldDefinitions = db.getMetadataDefinitions();
				
				//Make sure that each of the new metadata definitions has a corresponding old definition.
				//Validate that the update will not introduce an unsupported/impossible update.
				for(MetadataDefinition md : oldDefinitions) {
					idToOldDef.put(md.getId(), md);
				}
				
				// Every submitted definition is checked before the write loop starts. A missing id
				// (FileNotFound) or a disallowed change (InvalidOperation) therefore aborts before
				// this method writes any definition.
				for(MetadataDefinition md : definitions){
					MetadataDefinition oldDef = idToOldDef.get(md.getId());
					if(null == oldDef) throw new DamEspException(FaultCode.FileNotFound, "metadata definition not found for given id "+md.getId());
					if(UpdateMetadataDefinitions.isInvalidUpdate(oldDef, md)) throw new DamEspException(FaultCode.InvalidOperation, "invalid update operation for metadata definition with id "+md.getId());
				}
				
				//Update the current set of metadata definitions
				for(MetadataDefinition md : definitions){
					db.updateMetadataDefinition(md);
                }
			}
			catch(Exception e) {
				throw DamEspException.damEspExceptionForException(e);
			}
            return null;
		}
	}
}
