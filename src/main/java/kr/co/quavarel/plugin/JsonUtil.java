/*
 * Parses a JSON string into a JSONObject, throwing on malformed input.
 */
package kr.co.quavarel.plugin;

import org.json.JSONObject;

public class JsonUtil {
	public static JSONObject decodeJson(String asset) throws Exception {
		return new JSONObject(asset);
	}
}
