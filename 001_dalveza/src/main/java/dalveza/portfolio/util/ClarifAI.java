package dalveza.portfolio.util;

import dalveza.esp.preferences.PreferencesManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Asks the Clarifai image recognition service (API v2) which keywords fit a preview: POST
 * {@code <url>/v2/models/<model>/outputs} with the preview as Base64 and the language of the
 * keywords; the concepts of the answer, with their probabilities, are the suggestions. The service's
 * address is the system property {@value #URL_PROPERTY}, else the preference {@value #URL_PREFERENCE},
 * else {@value #DEFAULT_URL}; its API key is the preference {@value #API_KEY_PREFERENCE}.
 */
public class ClarifAI {

	private static final Logger log = LoggerFactory.getLogger(ClarifAI.class);

	private static final String URL_PROPERTY = "dalveza.clarifai.url";
	private static final String URL_PREFERENCE = "clarifai.url";
	private static final String DEFAULT_URL = "http://localhost:8097";
	private static final String API_KEY_PREFERENCE = "clarifai.api.key";

	private ClarifAI() {
	}

	private static String serviceUrl() {
		String url = System.getProperty(URL_PROPERTY);
		if (url == null || url.trim().isEmpty()) {
			url = new PreferencesManager().getDefaultPreference(URL_PREFERENCE, DEFAULT_URL);
		}
		url = url.trim();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}

	/**
	 * @param preview the still (or video) preview of the asset
	 * @param model the id of the Clarifai model to ask
	 * @param language the language of the keywords, e.g. "en"
	 * @return the suggested keywords, the most probable first; for a video the highest probability of
	 *         each keyword over all frames
	 */
	public static List<SuggestedKeywordData> queryForSuggestedKeywords(File preview, String model, String language, boolean isVideo)
			throws Exception {
		if (preview == null || !preview.isFile()) {
			throw new Exception("no preview to suggest keywords for");
		}

		JSONObject media = new JSONObject();
		media.put("base64", Base64.getEncoder().encodeToString(Files.readAllBytes(preview.toPath())));
		JSONObject data = new JSONObject();
		data.put(isVideo ? "video" : "image", media);
		JSONObject request = new JSONObject();
		request.put("inputs", new JSONArray().put(new JSONObject().put("data", data)));
		request.put("model", new JSONObject().put("output_info",
				new JSONObject().put("output_config", new JSONObject().put("language", language))));

		HttpPost post = new HttpPost(serviceUrl() + "/v2/models/" + model + "/outputs");
		post.setEntity(new StringEntity(request.toString(), ContentType.APPLICATION_JSON));
		String apiKey = new PreferencesManager().getDefaultPreference(API_KEY_PREFERENCE);
		if (apiKey != null && !apiKey.isEmpty()) {
			post.setHeader("Authorization", "Key " + apiKey);
		}

		String answer;
		int status;
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(post)) {
			status = response.getStatusLine().getStatusCode();
			answer = EntityUtils.toString(response.getEntity(), "UTF-8");
		}
		if (status < 200 || status >= 300) {
			throw new Exception("Clarifai answered " + status + ": " + answer);
		}

		Map<String, Double> probabilities = new LinkedHashMap<String, Double>();
		JSONArray outputs = new JSONObject(answer).getJSONArray("outputs");
		for (int i = 0; i < outputs.length(); i++) {
			JSONObject outputData = outputs.getJSONObject(i).optJSONObject("data");
			if (outputData == null) {
				continue;
			}
			addConcepts(outputData, probabilities);
			JSONArray frames = outputData.optJSONArray("frames");
			if (frames != null) {
				for (int f = 0; f < frames.length(); f++) {
					JSONObject frameData = frames.getJSONObject(f).optJSONObject("data");
					if (frameData != null) {
						addConcepts(frameData, probabilities);
					}
				}
			}
		}

		List<SuggestedKeywordData> result = new ArrayList<SuggestedKeywordData>();
		for (Map.Entry<String, Double> e : probabilities.entrySet()) {
			result.add(new SuggestedKeywordData(e.getKey(), e.getValue()));
		}
		result.sort((a, b) -> Double.compare(b.probability, a.probability));
		log.debug("Clarifai suggested " + result.size() + " keywords for " + preview.getName());
		return result;
	}

	private static void addConcepts(JSONObject data, Map<String, Double> probabilities) {
		JSONArray concepts = data.optJSONArray("concepts");
		if (concepts == null) {
			return;
		}
		for (int i = 0; i < concepts.length(); i++) {
			JSONObject concept = concepts.getJSONObject(i);
			String name = concept.optString("name", null);
			if (name == null) {
				continue;
			}
			double value = concept.optDouble("value", 0.0);
			Double known = probabilities.get(name);
			if (known == null || known < value) {
				probabilities.put(name, value);
			}
		}
	}
}
