/*
 * JSON object parsed from a string. getPayload returns the nested "payload" object, or null when
 * it is absent or not an object.
 */
package app.twitch;

import org.json.JSONObject;

public final class PayloadJson extends JSONObject {

	public PayloadJson(String payloadJson) {
		super(payloadJson);
	}

	public final JSONObject getPayload() {
		if (this.has("payload")) {
			return this.optJSONObject("payload");
		}
		return null;
	}

}
