/*
 * Runs one signed request and reports whether a bonus is enabled. isBonusEnabled clears the shared
 * error and message fields, calls getBonus, then parses the reply; getErr and getResMsg read those
 * fields afterwards and return an empty string when unset. The fields are static, so concurrent
 * calls share and overwrite them.
 */
package kr.co.quavarel.plugin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class YtopApi {
	public static final String TAG = "YtopApi";

	public static boolean bDebugMode = false;

	private static Exception err;
	private static String resMsg;

	public static String getErr() {
		return err == null ? "" : err.toString();
	}

	public static String getResMsg() {
		return resMsg == null ? "" : resMsg;
	}

	public static boolean isBonusEnabled(String req_data, String bonus_code) {
		boolean ret = false;

		resMsg = "";
		err = null;

		// On failure this returns "", which then fails JSON parsing; the first stored error stays.
		String res_data = getBonus(req_data, bonus_code);
		try {
			JSONObject valJson = JsonUtil.decodeJson(res_data);
			resMsg = res_data;
			// Success needs a non-null "result" equal to "success"; otherwise resMsg becomes the
			// "message" field, and a missing message throws and lands in err.
			if ((!valJson.isNull("result")) && valJson.getString("result").equals("success")) {
				ret = true;
			} else {
				resMsg = valJson.getString("message");
			}

		} catch (Exception e) {
			if (err == null)
				err = e;
			YLog.e(TAG, e.toString());
		}

		return ret;
	}

	public static String getBonus(String req_data, String bonus_code) {
		String res = "";

		try {
			res = new YTConnect(req_data, bonus_code).Start();


		} catch (Exception e) {
			err = e;
			YLog.e(TAG, e.toString());
			e.printStackTrace();
		}

		return res;
	}

	/**
	 * Lines are joined without separators; an IOException mid-read returns the text read so far.
	 */
	private static String getStringFromInputStream(InputStream is) {
		BufferedReader br = null;
		StringBuilder sb = new StringBuilder();

		String line;
		try {

			br = new BufferedReader(new InputStreamReader(is));
			while ((line = br.readLine()) != null) {
				sb.append(line);
			}

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (br != null) {
				try {
					br.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return sb.toString();
	}

	public static void setDebugMode(boolean _debugMode) {
		bDebugMode = _debugMode;
	}
}
