/*
 * Copies an EmailServerConfiguration into a JSONObject whose keys all carry an email prefix: the
 * enabled flag, server address and port, SMTP authentication flag, username, password, SSL/TLS
 * flag and sender address.
 */
package dalveza.portfolio.admin.server.service.rest.mappers;

import dalveza.portfolio.server.dto.EmailServerConfiguration;
import dalveza.portfolio.server.service.rest.v1.JSONMapper;

import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class EmailConfigToJSONObject implements JSONMapper<EmailServerConfiguration,JSONObject> {
    @Override
    public JSONObject map(EmailServerConfiguration ec) throws JSONException {
        JSONObject o = new JSONObject();
        // putOpt leaves out null values, so unset fields are absent from the output.
        o.putOpt("emailEnabled", ec.isEnabled());
        o.putOpt("emailServerAddress", ec.getServerAddress());
        o.putOpt("emailServerPort", ec.getServerPort());
        // emailUseSMTP holds the SMTP authentication flag read from isUseSMPTAuthentication.
        o.putOpt("emailUseSMTP", ec.isUseSMPTAuthentication());
        o.putOpt("emailUsername", ec.getAuthUsername());
        o.putOpt("emailPassword", ec.getAuthPassword());
        o.putOpt("emailUseSSLTLS", ec.isUseSSLTLS());
        o.putOpt("emailFromAddress", ec.getFromEmailAddress());
        return o;
    }
}
