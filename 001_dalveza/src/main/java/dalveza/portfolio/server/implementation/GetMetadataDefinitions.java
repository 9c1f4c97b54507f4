/*
 * Builds the set of metadata definitions for any valid session and attaches localized display
 * names to them. invoke reads all definitions and a translation map keyed by definition id, using
 * a separate DB instance for each. For each definition it turns the inner map of key to name into
 * an Attribute array and sets it on the definition. Any failure after the session check is wrapped
 * by DamEspException.damEspExceptionForException.
 */
package dalveza.portfolio.server.implementation;

import dalveza.portfolio.server.db.DB;
import dalveza.portfolio.server.dto.Attribute;
import dalveza.portfolio.server.dto.MetadataDefinition;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetMetadataDefinitions implements Invocable<Set<MetadataDefinition>> {

    private static final Logger log = LoggerFactory.getLogger(GetMetadataDefinitions.class);

    private String sessionId;

    public GetMetadataDefinitions(final String sessionId) {
        this.sessionId = sessionId;
    }

    public Set<MetadataDefinition> invoke() throws DamEspException {
        log.debug("GetMetadataDefinitions.invoke");

        ImplementationUtils.checkSessionId(sessionId, null);

        try {
		    List<MetadataDefinition> definitions = new DB().getMetadataDefinitions();
            // Get localized names
            Map<String,Map<String,String>> translations = new DB().getMetadataDefinitionTranslationsMap();

            Set<MetadataDefinition> result = new HashSet<MetadataDefinition>();

            for (MetadataDefinition d : definitions) {
                // The definition is added before its names are set; the set holds this same
                // object, so the setDisplayNames call below still shows in the returned set.
                result.add(d);
                // Get localized names
                Map<String,String> names = translations.get(d.getId());
                // A definition with no translation entry is left as the DB returned it, while an
                // entry with an empty inner map sets an empty array.
                if (names != null) {
                    List<Attribute> displayNames = new ArrayList<Attribute>();
                    for (Map.Entry<String,String> entry : names.entrySet()) {
                        displayNames.add(new Attribute(entry.getKey(), entry.getValue()));
                    }
                    d.setDisplayNames(displayNames.toArray(new Attribute[displayNames.size()]));
                }
            }

		    return(result);
        } catch(Exception e) {
			throw DamEspException.damEspExceptionForException(e);
		}

    }

} // GetMetadataDefinitions
