/*
 * Reads a whole input stream into memory byte by byte and parses the text as one JSON object or
 * JSON array. Both methods close the given stream once reading ends, even when reading fails. When
 * the stream yields no bytes they return an empty object or array instead of parsing empty text.
 */
package com.raltarex.mobileaccessforandroid.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

	static public JSONObject getJsonObject (InputStream stream) throws IOException, JSONException {
	       
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		BufferedOutputStream out = new BufferedOutputStream(bout);
	       
		BufferedInputStream in = new BufferedInputStream(stream);
	       			
		try {
			int ch = in.read();

			while(ch != -1) {
				out.write(ch);
				ch = in.read();
			}
		} finally {
			in.close();
		}
		out.flush();
		out.close();

		// Bytes are decoded with the platform default charset, and non-empty text that is not
		// valid JSON makes the constructor throw JSONException.
		if (bout.size() > 0) {
			JSONObject jsonObject= new JSONObject(bout.toString());
			return jsonObject;
		}
		else {
			return new JSONObject();
		}
	       
	}
	
	    
	static public JSONArray getJsonArray (InputStream stream) throws IOException, JSONException {
	       
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		BufferedOutputStream out = new BufferedOutputStream(bout);
	       
		BufferedInputStream in = new BufferedInputStream(stream);
	       			
		try {
			int ch = in.read();

			while(ch != -1) {
				out.write(ch);
				ch = in.read();
			}
		} finally {
			in.close();
		}
		out.flush();
		out.close();
	
		if (bout.size() > 0) {
			JSONArray jsonArray = new JSONArray(bout.toString());
			return jsonArray;
		}
		else {
			return new JSONArray();
		}
	   
	}
}
