/*
 * Turns an HTTP response entity into a JSONObject, decoding the body as UTF-8. getJSONObject reads
 * the body again line by line and ends each line with a newline. It then logs the text to standard
 * output and parses it. Any failure is printed, and the caller receives null instead of an object.
 */
package com.priralin.dailyconfesson.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class JsonParser {
	private HttpEntity mHttpEntity;
	public JsonParser(HttpEntity httpEntity) {
		mHttpEntity = httpEntity;
	}

	public JSONObject getJSONObject() {
		JSONObject jObj = null;
		try {
			// get response string.
			String responseStr = EntityUtils.toString(mHttpEntity, "UTF-8");
			InputStream is = new ByteArrayInputStream(responseStr.getBytes("UTF-8"));
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					is, "UTF-8"), 8);

			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			is.close();
			String json = sb.toString();
			System.out.println("==== JsonParser REsponse : " + json);

			jObj = new JSONObject(json);

		} catch (Exception e) {
			System.out.println("=== Error : " + e.getMessage());
			e.printStackTrace();
		}

		return jObj;
	}
}
