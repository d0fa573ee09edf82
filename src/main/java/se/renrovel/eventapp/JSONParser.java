/*
 * Fetches a URL with a blocking HTTP GET and parses the body as one JSON object. Any status other
 * than 200, a failed request or a body that isn't an object yields null, with the error printed.
 */
package se.renrovel.eventapp;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * The JSON object at url, or null when it can't be had.
	 */
	public JSONObject getJSONFromUrl(String url) {
		try {
			HttpRequest request = HttpRequest.get(url);
			if (request.ok()) {
				return new JSONObject(request.body());
			}
		} catch (HttpRequest.HttpRequestException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
}
