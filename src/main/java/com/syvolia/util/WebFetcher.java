package com.syvolia.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * WebFetcher provides different methods for fetching and posting data. If the network isn't available, the data
 * isn't available and it returns an empty string.
 */
public class WebFetcher {

	/**
	 * If the url connectivity cannot be made, return an empty String.
	 */
	private static final String EMPTY_STRING = "";
	private CookieManager cookieManager;
	private HttpURLConnection connection;
	private InputStream input;
	private Context context;
	private String userAgent;

	public WebFetcher(Context context) {
		this.context = context;
		cookieManager = new CookieManager();
		CookieManager.setDefault(cookieManager);
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
	}

	public WebFetcher(Context aContext, String agent) {
		context = aContext;
		cookieManager = new CookieManager();
		CookieManager.setDefault(cookieManager);
		cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
		userAgent = agent;
	}

	public static int getInt(JSONObject jsonObject, String key, int defaultValue) {
		if (!jsonObject.isNull(key)) {
			return jsonObject.optInt(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	public static Boolean getBoolean(JSONObject jsonObject, String key) {
		if (!jsonObject.isNull(key)) {
			return jsonObject.optBoolean(key, false);
		} else {
			return false;
		}
	}

	public static Boolean getBoolean(JSONObject jsonObject, String key, boolean defaultValue) {
		if (!jsonObject.isNull(key)) {
			return jsonObject.optBoolean(key, defaultValue);
		} else {
			return defaultValue;
		}
	}

	public static String readStream(InputStream inputStream) {
		// Read the JSON from the response.
		BufferedReader reader = null;
		StringBuffer json = null;
		try {
			reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

			String line = "";
			json = new StringBuffer("");
			while ((line = reader.readLine()) != null) {
				json.append(line);
			}

		} catch (Exception e) {
			json = null;
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (Exception ignored) {
			}
		}
		// If the Json is not available, return an empty String.
		if (json != null) {
			if (TextUtils.isEmpty(json.toString())) {
				return WebFetcher.EMPTY_STRING;
			} else {
				return json.toString();
			}
		} else {
			return WebFetcher.EMPTY_STRING;
		}
	}

	/**
	 * Post an object to a server for processing.
	 * 
	 * @param url
	 *            the pass to the server
	 * @param parameters
	 *            the parameters sent in the request body
	 * @return String a JSON containing the results of the fetch. If the data is
	 *         unavailable, returns an empty string.
	 */
	public String post(String url, HashMap<String, String> parameters) {

		// declare parameters
		String urlParameters = "";
		try {

			// Clear any previous connection.
			if (input != null) {
				input.close();
			}
			if (connection != null) {
				connection.disconnect();
			}
			
			if (parameters != null) {
				Iterator<String> iterator = parameters.keySet().iterator();
				while (iterator.hasNext()) { 
				    String key = iterator.next(); 
				    String value = parameters.get(key); 
				    
				    urlParameters = urlParameters + "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
				}
			}			

			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setReadTimeout(10000 /* milliseconds */);
			connection.setConnectTimeout(15000 /* milliseconds */);
			connection.setRequestMethod("POST");
			if (!TextUtils.isEmpty(userAgent)) {
				connection.setRequestProperty("User-Agent", userAgent);
			}

			connection.setChunkedStreamingMode(0);
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);

			// Append the parameters.
			OutputStream os = connection.getOutputStream();
			os.write(urlParameters.getBytes());

			os.flush();			
			os.close();
			
			
			connection.connect();
	
			// Read the data from the server.

			input = new BufferedInputStream(connection.getInputStream());

			String results = WebFetcher.readStream(input);

			//Capture the response cookie.
			String cookie = WebFetcher.EMPTY_STRING;
			if (cookieManager.getCookieStore().getCookies().size() > 0) {
				List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
				if (cookies != null) {
					for (HttpCookie c : cookies) {
						cookie = cookie + c.getName() + "=" + c.getValue() + ";";
					}
				}
			}
			if (!TextUtils.isEmpty(cookie)) {
				SharedPreferences userPrefs = context.getSharedPreferences("USER", Context.MODE_PRIVATE);
				userPrefs.edit().putString("cookie", cookie).commit();
			}

			return results;

		} catch (Exception e) {
			return WebFetcher.EMPTY_STRING;
		} finally {
			try {

				if (input != null) {
					input.close();
				}
				if (connection != null) {
					connection.disconnect();
				}

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Fetch the data from the given url.
	 * 
	 * @param url
	 *            the pass to the server
	 * @return String a JSON containing the results of the fetch. If the data is
	 *         unavailable, returns an empty string.
	 */
	public String fetch(String url) {
		String results = "";
		try {

			// Clear any previous connection.
			if (input != null) {
				input.close();
			}
			if (connection != null) {
				connection.disconnect();
			}

			// Open a new connection and read the data.
			connection = (HttpURLConnection) new URL(url)
					.openConnection();

			if (!TextUtils.isEmpty(userAgent)) {
				connection.setRequestProperty("User-Agent", userAgent);
			}

			input = new BufferedInputStream(connection.getInputStream());

			results = WebFetcher.readStream(input);

			//Capture the response cookie.
			String cookie = WebFetcher.EMPTY_STRING;
			if (cookieManager.getCookieStore().getCookies().size() > 0) {
				List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
				if (cookies != null) {
					for (HttpCookie c : cookies) {
						cookie = cookie + c.getName() + "=" + c.getValue() + ";";
					}
				}
			}
			if (!TextUtils.isEmpty(cookie)) {
				SharedPreferences userPrefs = context.getSharedPreferences("USER", Context.MODE_PRIVATE);
				userPrefs.edit().putString("cookie", cookie).commit();
			}

		} catch (Exception e) {
			results = WebFetcher.EMPTY_STRING;

		} finally {
			try {

				if (input != null) {
					input.close();
				}
				if (connection != null) {
					connection.disconnect();
				}

			} catch (Exception e) {
			}
		}

		return results;
	}

	/**
	 * Fetch the data from the given url.
	 *
	 * @param url
	 *            the pass to the server
	 * @param requestTimeout
	 *            connect and read timeout in milliseconds
	 * @return String a JSON containing the results of the fetch. If the data is
	 *         unavailable, returns an empty string.
	 */
	public String fetch(String url, int requestTimeout) {

		String results = "";

		// Clear any previous connection.
		try {
			if (input != null) {
				input.close();
			}
			if (connection != null) {
				connection.disconnect();
			}


			// Open a new connection and read the data.
			connection = (HttpURLConnection) new URL(url)
					.openConnection();

			connection.setConnectTimeout(requestTimeout);
			connection.setReadTimeout(requestTimeout);

			if (!TextUtils.isEmpty(userAgent)) {
				connection.setRequestProperty("User-Agent", userAgent);
			}

			input = new BufferedInputStream(connection.getInputStream());

			results = WebFetcher.readStream(input);

			//Capture the response cookie.
			String cookie = WebFetcher.EMPTY_STRING;
			if (cookieManager.getCookieStore().getCookies().size() > 0) {
				List<HttpCookie> cookies = cookieManager.getCookieStore().getCookies();
				if (cookies != null) {
					for (HttpCookie c : cookies) {
						cookie = cookie + c.getName() + "=" + c.getValue() + ";";
					}
				}
			}
			if (!TextUtils.isEmpty(cookie)) {
				SharedPreferences userPrefs = context.getSharedPreferences("USER", Context.MODE_PRIVATE);
				userPrefs.edit().putString("cookie", cookie).commit();
			}
		} catch (Exception e) {
			results = WebFetcher.EMPTY_STRING;
		} finally {
			try {

				if (input != null) {
					input.close();
				}
				if (connection != null) {
					connection.disconnect();
				}
	
			} catch (Exception e) {
			}
		}

		return results;
	}
	
	
	/**
	 * Returns true if the connectivity for network access is available.
	 */
	public static boolean isNetworkAvailable(Context context) {
		
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connectivity.getActiveNetworkInfo();

		return (info != null && info.isConnected() && info.isAvailable());
	}
	
	public static String getString(JSONObject jsons, String key){
		if(!jsons.isNull(key)){
			return jsons.optString(key,"");
		}else{
			return "";
		}
	}
	
	public static JSONArray getJsonArray(JSONObject jsons, String key){
		if(!jsons.isNull(key)){
			JSONArray ret = jsons.optJSONArray(key);
			if(null == ret)
				ret = new JSONArray();
			
			return ret;
		}else{
			return new JSONArray();
		}
	}
	
	/**
	 * You should be sure to always close the connection to the server! 
	 * This will allow proper cleanup to happen. 
	 */
	public void close()
	{
		try {
			if (input != null) {
				input.close();
			}
			if (connection != null) {
				connection.disconnect();
			}

		} catch (Exception e) {
		}
	}
}
