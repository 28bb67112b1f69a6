/*
 * Wraps an error code and message and renders them as a JSON object in the nested shape described
 * below.
 */
package com.nortafen.m2m.internal.data;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * error model
 *     {
 *       "error": {
 *         "error_code": <code>,
 *         "error_message": <message>
 *       }
 *     }
 */
public class M2MError {
	public static final String errorCodeString = "error_code";
	public static final String errorMessageString = "error_message";
	public static final String errorString = "error";

	private int errorCode;
	private String errorMessage;

	public M2MError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	/**
	 * If errorMessage is null, org.json drops that key, so the inner object then holds only
	 * error_code. On a JSONException the stack trace is printed and the outer object is returned,
	 * possibly still empty.
	 */
	public JSONObject toJson() {
		JSONObject errorJson;
		JSONObject resultjson = new JSONObject();
		try {
			errorJson = new JSONObject();
			errorJson.put(errorCodeString, errorCode);
			errorJson.put(errorMessageString, errorMessage);
			resultjson.put(errorString, errorJson);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return resultjson;
	}

}
