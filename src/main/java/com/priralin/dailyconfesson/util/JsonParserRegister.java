/*
 * Parses a response held as a String into a JSONObject, line by line, the same way JsonParser
 * handles an HTTP entity. Each line gets a trailing newline before parsing, and the text is
 * logged. A null response or malformed JSON is printed and yields null.
 */
package com.priralin.dailyconfesson.util;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONObject;

public class JsonParserRegister {
	private String reponse;
	public JsonParserRegister(String reponse) {
		this.reponse = reponse;
	}

	public JSONObject getJSONObject() {
		JSONObject jObj = null;
		try {
			InputStream is = new ByteArrayInputStream(reponse.getBytes("UTF-8"));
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
