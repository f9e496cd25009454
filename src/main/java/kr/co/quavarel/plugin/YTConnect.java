/*
 * Builds a signed HTTPS request from a JSON description plus a code and returns the response body
 * as text. Start validates the fields, sets the version flag from the url, builds the URI and a
 * query of token, timestamp and HMAC signature, then picks the GET or non-GET sender. The version
 * flag must be set before getYTURI and setParameters read it, and the parameters go in the query
 * string for every method.
 */
package kr.co.quavarel.plugin;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kr.co.quavarel.plugin.binary.Base64;

import org.json.JSONObject;

public class YTConnect {
	private static final String TAG = YTConnect.class.getSimpleName();
	
	String scheme = "https";
	String err = "";
	String asset = "";
	boolean versionV2 = false;
	String code = "";
	
	public YTConnect(String asset, String code) {
		super();
		this.asset = asset;
		this.code = code;
	}
	
	/**
	 * Needs JSON keys method, url, host, access_token and secret_token; only the exact string
	 * "GET" takes the GET path, and any other value, even "get", goes to the other sender.
	 */
	public String Start() throws Exception {
		checkValidation();
		
		JSONObject obj = JsonUtil.decodeJson(asset);
		String url = getUrlAddressFromYTCombinate(obj);
		String requestMethod = obj.getString("method");

		YLog.d(TAG, url);
		
		String returnValue;
		if (requestMethod.equals("GET")) {
			returnValue = geResponseStringFromGET(url);
		}
		else {
			returnValue = geResponseStringFromPost(requestMethod, url);
		}
		
		Log.d(TAG, returnValue);
		return returnValue;
	}

	/**
	 * An empty asset passes here but fails JSON parsing in Start; a null or empty code is rejected
	 * because it goes into the path or the val parameter.
	 */
	private void checkValidation() throws Exception {
		if (asset == null) {
			throw new Exception("Request data is nothing");
		}
		if (code == null || code.isEmpty()) {
			throw new Exception("Request data is nothing");
		}
	}

	private boolean isVersionV2() {
		return versionV2;
	}

	private String getUrlAddressFromYTCombinate(JSONObject obj) throws Exception {
		//회원확인 API Version 2.0 
		if (obj.getString("url").contains("/v2/"))
			versionV2 = true;

		URI uri = getYTURI(obj);
		HashMap<String, String> param =  setParameters(uri, obj);
		String parameter = getPostDataString(param);
		return uri.toString() + "?" + parameter;
	}

	private URI getYTURI(JSONObject obj) throws Exception {
		if (versionV2) {
			return new URI(this.scheme + "://" + obj.get("host") + obj.getString("url"));
		}
		else {
			return new URI(scheme + "://" + obj.get("host") + obj.getString("url") + "/"+code);
		}
	}
	
	private String geResponseStringFromGET(String urlAddress) throws Exception {
		URL url = new URL(urlAddress);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();

		con.setDoInput(true);
		con.setDoOutput(false);

		con.setRequestMethod("GET");
		
		int status = con.getResponseCode();
		YLog.d(TAG, String.valueOf(status));
		InputStream is;

		// Statuses of 400 and up are read from the error stream, so the caller gets the server's
		// error body instead of an exception.
		if ( status >= HttpURLConnection.HTTP_BAD_REQUEST) {
			is = con.getErrorStream();
		}
		else {
			is = con.getInputStream();
		}
		
		BufferedReader in = new BufferedReader( new InputStreamReader(is));
		String inputLine;
		StringBuffer response = new StringBuffer();
		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}
		
		in.close();
		return response.toString();
	}
	
	private String geResponseStringFromPost(String requestMethod, String urlAddress) throws Exception {
		String response = "";
		URL url = new URL(urlAddress);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod(requestMethod);
		urlConnection.setDoOutput(true); // POST로 데이터 전송을 가능하게 한다.

		urlConnection.setChunkedStreamingMode(0);

		// Opening and closing the output stream at once sends an empty body; any status but 200
		// returns an empty string.
		OutputStream out = urlConnection.getOutputStream();
		out.close();

		if(urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {     
			BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));

			String line = null;

			while((line= br.readLine()) != null) {
				response += line;
			}        
		} else {
			response="";
		}

		urlConnection.disconnect();
		return response;
	}
	
	private HashMap<String, String> setParameters(URI uri, JSONObject obj) throws Exception {
        // The LinkedHashMap keeps insertion order val, _a, _t for both the query and the signed
        // text; _s is put only after getSParameter returns, so the signature covers the other
        // entries but not itself.
        HashMap<String, String> params= new LinkedHashMap<String, String>();

		if (isVersionV2()) {
	    	params.put("val", code);
		}
    	params.put("_a", obj.getString("access_token"));
        params.put("_t", getTParamter());
        params.put("_s", getSParameter(uri, obj, params));
		
		return params;
	}
	
	private String getTParamter() throws Exception {
		// Fourteen digits from year to second, in Seoul time whatever the device zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		df.setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		return df.format(new Date());
	}
	
	private String getSParameter(URI uri, JSONObject obj, HashMap<String, String> param) throws Exception {
		String sortedQuery = getPostDataString(param);
		// Signed text: METHOD \n host \n path \n query
		StringBuilder sign = new StringBuilder(256);
		// The server must rebuild this exact text for the HMAC to match; the method is uppercased
		// here but matched case-sensitively in Start.
		sign.append(obj.getString("method").toUpperCase()).append('\n')
		.append(obj.get("host")).append('\n')
		.append(uri.getRawPath()).append('\n')
		.append(sortedQuery);
		
		Mac mac = Mac.getInstance("HmacSHA256");
		mac.init(new SecretKeySpec(obj.getString("secret_token").getBytes("UTF-8"),"HmacSHA256"));
		return Base64.encodeBase64URLSafeString(mac.doFinal(sign.toString().getBytes("UTF-8")));
	}

	/**
	 * An empty map gives an empty string; each key and value is form-encoded as UTF-8.
	 */
	private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException{
		StringBuilder result = new StringBuilder();
		boolean first = true;
		
		for(Map.Entry<String, String> entry : params.entrySet()){
			if (first)
				first = false;
			else
				result.append("&");
		
			result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			
		}
		
		return result.toString();
	}
}
