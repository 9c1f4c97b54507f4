/*
 * Returns autocomplete suggestions for a term within one catalog. invoke checks both parameters
 * and the session, asks ElasticSearchServer for suggested terms, and flattens each suggestion onto
 * a single line with single spaces before returning them.
 */
package dalveza.portfolio.server.implementation;

import dalveza.esp.exception.EspException;
import dalveza.portfolio.server.elasticsearch.ElasticSearchServer;
import dalveza.portfolio.util.DamEspException;
import dalveza.portfolio.util.Invocable;
import dalveza.portfolio.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GetCompletionTerms implements Invocable<Collection<String>> {
    private static final Logger log = LoggerFactory.getLogger(GetCompletionTerms.class);

    String sessionId;
    String catalogId;
    String term;

    public GetCompletionTerms(String sessionId, String catalogId, String term) {
        this.sessionId = sessionId;
        this.catalogId = catalogId;
        this.term = term;
        }

	public Collection<String> invoke() throws DamEspException
        {
		log.debug("GetCompletionTerms.invoke");
        // Parameters are checked before the session, so a missing catalogId or term is reported
        // first.
        ValidationUtils.checkNullOrEmptyParameter(catalogId, "catalogId");
        ValidationUtils.checkNullOrEmptyParameter(term, "term");
        ImplementationUtils.checkSessionId(sessionId, catalogId);
        List<String> result = new ArrayList<String>();
        // When the search returns null, the loop is skipped and an empty list is returned.
        List<String> l = new ArrayList<String>();

        try
            {
            l = ElasticSearchServer.getSuggestedTerms(catalogId, term);
            }
        catch (EspException e)
            {
            // Search failures become DamEspException; the original exception is passed to the
            // converter.
            throw DamEspException.damEspExceptionForEspException(e);
            }

        if( null != l)
            {
            for(String completion : l)
                {
                // this routine is/was returning newline seperated terms
                // this breaks the client layout engine.
                // we might be able fix this client-side, but lets just whack
                // new-lines & multiple spaces here for now
                String s = completion.replaceAll("\\n"," ");
                // Worked example: "sunset\r\n  beach" becomes "sunset\r   beach", then "sunset
                // beach", and the next step gives "sunset beach".
                s = s.replaceAll("\\r"," ");
                // \s also matches tabs, so any run of two or more whitespace characters becomes
                // one space. A single tab, and leading or trailing spaces, are left as they are.
                s = s.replaceAll("\\s{2,}"," ");
                result.add(s);
                }
            }

        return result;
        }
    }
