/*
 * Talks to the Bonfire licensing REST API over HTTP, opening a new client for each request.
 * authenticate must run first: it fetches the account's externalId. Any response carrying a
 * JSESSIONID cookie stores that value as the session token, which later requests send back as a
 * cookie. getSystemIds lists the account's license system ids, getLicensingInfo combines a
 * system's serial numbers with its maintenance end date, and logout ends the session once a token
 * has been captured. Every call goes through queryBonfire, which turns status codes of 300 and
 * above into a DamEspException carrying a matching fault code.
 */
package dalveza.portfolio.admin.server.bonfire;

import dalveza.portfolio.server.dto.FaultCode;
import dalveza.portfolio.server.dto.LicensingInfo;
import dalveza.portfolio.util.DamEspException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class BonfireCommunication handles interfacing with the Bonfire API.
 */
public class BonfireCommunication {

	private final static Logger log = LoggerFactory.getLogger(BonfireCommunication.class);

	private static final String ADDRESS_DEV = "https://licensing-int.example";
	/**
	 * Read once when the class loads; the second argument is passed as the default for the
	 * bonfire.url preference.
	 */
	private static final String ADDRESS_PROD = new dalveza.esp.preferences.PreferencesManager().getDefaultPreference("bonfire.url", "http://localhost:8093");
	private static final String API_ROOT = "/v2/";

	private final BonfireAccount account;
	private String externalId;
	private String authToken;
	private boolean isProduction = true;

	public BonfireCommunication(BonfireAccount account) {
		// The public constructor always targets the production address; the package-private one
		// lets a caller pick the development address.
		this(account, true);
	}

	/**
	 * creates a BonfireCommunication object for the given Dalveza account
	 * and environment
	 *
	 * @param account
	 * @param isProduction
	 */
	BonfireCommunication(BonfireAccount account, boolean isProduction) {
		this.account = account;
		this.isProduction = isProduction;
	}

	public BonfireAccount getAccount() {
		return account;
	}

	private String getUrlBase() {
		// Every endpoint is built on this; for production, authenticate requests the configured
		// address followed by /v2/auth/ and the account name.
		return (isProduction ? ADDRESS_PROD : ADDRESS_DEV) + API_ROOT;
	}

	public void authenticate() throws Exception {
		// Besides setting externalId, which getSystemIds needs in its URL, this response is where
		// queryBonfire first picks up the session cookie.
		HttpGet request = new HttpGet(getUrlBase() + "auth/" + account.getAccountName());
		request.addHeader("X-Celartem-Division", "Dalveza");
		request.addHeader("X-Celartem-Password", account.getPassword());
		JSONObject jsonResult = new JSONObject(queryBonfire(request));
		externalId = jsonResult.getString("externalId");
	}

	/**
	 * invalidates the current session token from bonfire; safe to call on a
	 * BonfireCommunication object that hasn't called authenticate() yet; do
	 * not check for success; do catch exceptions
	 */
	public void logout() {
		// Without a captured token no request is sent, which is what makes this callable before
		// authenticate.
		if (authToken != null) {
			HttpGet request = new HttpGet(getUrlBase() + "auth/logout");
			setAuthenticationToken(request);
			try {
				queryBonfire(request);
			} catch (Exception e) {
				log.debug("failed Bonfire logout", e);
			}
		}
	}

	public LicensingInfo getLicensingInfo(String systemId) throws Exception {

		LicensingInfo result = new LicensingInfo();
		// Serials are fetched before license data, so a failure there aborts before the second
		// request is made.
		result.setSerialNumbers(getSerialNumbers(systemId));

		JSONObject licenseData = getLicenseData(systemId);
		String sMaintenanceEndDate = licenseData.getString("maintenanceEndDate");
		// The check against the text null covers a date the service returns as JSON null; an
		// unparsable date is only logged and leaves the end date unset.
		if (null != sMaintenanceEndDate && !"null".equals(sMaintenanceEndDate)) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSS");
				result.setMaintenanceEndDate(sdf.parse(sMaintenanceEndDate));
			} catch (Exception e) {
				log.warn("Unable to parse maintenance end date for system");
			}
		} else {
			log.warn("Dalveza account has no maintenance end date");
		}

		return result;
	}

	public List<String> getSystemIds() throws Exception {
		List<String> results = new ArrayList<String>();
		HttpGet request = new HttpGet(getUrlBase() + "users/" + externalId + "/licenses");
		setAuthenticationToken(request);
		// The response must be a JSON array of objects; each object contributes its systemId.
		JSONArray jsonResult = new JSONArray(queryBonfire(request));
		for (int ix = 0; ix < jsonResult.length(); ix++) {
			JSONObject system = jsonResult.getJSONObject(ix);
			if (system != null) {
				String systemId = system.optString("systemId");
				if (systemId != null) {
					results.add(systemId);
				}
			}
		}

		return results;
	}

	private CloseableHttpClient createHttpClient() {
		return HttpClients.custom().disableContentCompression().build();
	}

	private String queryBonfire(HttpRequestBase request) throws Exception {
		String responseString = null;
		// try-with-resources closes the response and then the client, including when the status
		// check throws.
		try (CloseableHttpClient client = createHttpClient()) {
			try (CloseableHttpResponse response = client.execute(request)) {
				int statusCode = response.getStatusLine().getStatusCode();

				// Only 401, 403 and 404 get specific fault codes; any other status of 300 or more,
				// such as 500, is reported as UnexpectedError, and statuses below 300 pass on to
				// reading the body.
				FaultCode fc = FaultCode.UnexpectedError;
				switch (statusCode) {
					case 401:
						fc = FaultCode.InvalidCredentials;
						break;
					case 403:
						fc = FaultCode.InsufficientPrivileges;
						break;
					case 404:
						fc = FaultCode.ItemNotFound;
						break;
					default:
						break;
				}

				if (statusCode >= 300) {
					throw new DamEspException(fc, "Unable to query Bonfire, got status code: " + statusCode);
				}

				responseString = EntityUtils.toString(response.getEntity(), "UTF-8");

				// the session id cookie is used as the authentication token
				Header[] setCookieHeaders = response.getHeaders("set-cookie");
				if (setCookieHeaders != null) {
					for (Header setCookieHeader : setCookieHeaders) {
						String[] cookieParts = setCookieHeader.getValue().split(";");
						if (cookieParts.length >= 1) {
							String[] valueParts = cookieParts[0].split("=");
							if ((valueParts.length == 2) && valueParts[0].equals("JSESSIONID")) {
								authToken = valueParts[1];
							}
						}
					}
				}
			}
		}

		return responseString;
	}

	private List<String> getSerialNumbers(String systemId) throws Exception {
		List<String> results = new ArrayList<String>();

		HttpGet request = new HttpGet(getUrlBase() + "licenses/" + systemId + "/serials/");
		setAuthenticationToken(request);
		String result = queryBonfire(request);
		if (result != null) {
			JSONArray jsonResult = new JSONArray(result);

			// Each array element is read as a string and collected in order.
			for (int ix = 0; ix < jsonResult.length(); ix++) {
				String serialNumber = jsonResult.getString(ix);
				if (serialNumber != null) {
					results.add(serialNumber);
				}
			}
		} else {
			throw new DamEspException(FaultCode.UnexpectedError, "Unable to get Serial Numbers for Dalveza account");
		}

		return results;
	}

	private JSONObject getLicenseData(String systemId) throws Exception {
		HttpGet request = new HttpGet(getUrlBase() + "licenses/" + systemId);
		setAuthenticationToken(request);

		return new JSONObject(queryBonfire(request));
	}

	private void setAuthenticationToken(HttpRequestBase request) {
		// Sends the most recently captured session token in a JSESSIONID cookie.
		request.addHeader("Cookie", "JSESSIONID=" + authToken);
	}
}
