/*
 * Adds and removes predefined values on one field definition of a catalog, as a catalog
 * administration command. invoke checks the catalog, then the session, then the administer
 * permission, and only then runs the nested transaction with the catalog's internal id taken from
 * the cache. The catalog's field definition change counter is bumped after the transaction
 * returns. Inside the transaction the field definition is loaded, the values to add are normalized
 * and validated before they are inserted, and the values to remove are deleted afterwards. Any
 * exception from that work is passed through DamEspException.damEspExceptionForException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.ChangeStatusType;
import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.FieldDefinition;
import dalveza.portfolio.server.dto.UserPermission;
import dalveza.portfolio.server.manager.Cache;
import dalveza.portfolio.session.SessionFactory;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddOrRemovePredefinedValues implements Invocable<Void> {

	private static final Logger log = LoggerFactory.getLogger(AddOrRemovePredefinedValues.class);

    private String sessionId;
    private String catalogId;
    String fieldDefinitionId;
    private String[] addPredefinedValues;
    private String[] removePredefinedValues;
    
    public AddOrRemovePredefinedValues(
        String sessionId,
        String catalogId,
        String fieldDefinitionId,
        String[] addPredefinedValues,
        String[] removePredefinedValues
    )
    {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.fieldDefinitionId = fieldDefinitionId;
        this.addPredefinedValues = addPredefinedValues;
        this.removePredefinedValues = removePredefinedValues;
    }
    
	@Override
	public Void invoke() throws DamEspException
	{
		log.debug("AddOrRemovePredefinedValues invoked");
		ImplementationUtils.checkValidCatalog(catalogId);
		// The session is checked against this catalog before the permission check, which needs the
		// session returned here.
		SessionFactory.Session session = ImplementationUtils.checkSessionId(sessionId, catalogId);
		
		ImplementationUtils.checkPermission(session, catalogId, UserPermission.canAdministerCatalog);
        try
        {
            // Cache.getCachedCatalogInfo turns the external catalog id into the internal numeric
            // id that the transaction is built with.
            new AddOrRemovePredefinedValuesTransaction(
                Cache.getCachedCatalogInfo(catalogId).internalId, 
                fieldDefinitionId, 
                addPredefinedValues,
                removePredefinedValues
            )
            .execute();
            
            // This runs only if execute returned without throwing, so a failed change leaves the
            // counter as it was.
            Cache.incrementChangeStatusNumber(catalogId, ChangeStatusType.fieldDefsModified);
            
            return null;
        }
        catch (Exception e)
        {
            // wrap any non-Damespexceptions we might get
            throw DamEspException.damEspExceptionForException(e);
        }
	}
	
	/**
	 * The transaction is built with a new DB handed to the superclass, and invoke calls execute on
	 * it.
	 */
	public static class AddOrRemovePredefinedValuesTransaction extends DB.Transaction<Void>
    {
        private long catalog_id;
        private String fd_id;
        private String[] addPredefinedValues;
        private String[] removePredefinedValues;
        
        public AddOrRemovePredefinedValuesTransaction(long catalog_id,
            String fd_id,
            String[] addPredefinedValues,
            String[] removePredefinedValues)
        {
            super(new DB());

            this.catalog_id = catalog_id;
            this.fd_id = fd_id;
            this.addPredefinedValues = addPredefinedValues;
            this.removePredefinedValues = removePredefinedValues;
           
        }

        @Override
        public Void runDatabaseCommands() throws Exception
        {
            DB db = new DB();

            // A non-numeric id makes Long.valueOf throw NumberFormatException before any lookup is
            // made.
            FieldDefinition fd = db.getFieldDefinitionById(Long.valueOf(this.fd_id));
            if (fd == null)
            {
                // A null lookup result means no field definition has this id.
                throw new DamEspException(FaultCode.FileNotFound, "invalid field definition id " + fd_id);
            }
            
            ImplementationUtils.checkValidFieldDefinitionType(fd);
            
            // Set the predef values for the fd...
            if (this.addPredefinedValues != null && this.addPredefinedValues.length > 0)
            {
                // The requested values replace the in-memory list on fd so that the
                // normalize-and-validate step runs on them before anything is written.
                fd.setPredefinedValues(Arrays.asList(this.addPredefinedValues));
                fd.normalizeAndValidatePredefinedValues();
                // If the list is empty after normalization, no insert is made.
                if (fd.getPredefinedValues().size() > 0)
                {
                    // The normalized list, not the raw request array, is what gets inserted,
                    // copied into a String[] of the list's size.
                    db.addPredefinedValues(fd, fd.getPredefinedValues().toArray(new String[fd.getPredefinedValues().size()]));
                }

            }
            // Remove predef values by given name...
            if (this.removePredefinedValues != null && this.removePredefinedValues.length > 0)
            {
                // Removal runs after the add and passes the names as given, without the
                // normalization applied to added values.
                db.deletePredefinedValues(fd, this.removePredefinedValues);
            }
            
            return null;
        }
    }

}
