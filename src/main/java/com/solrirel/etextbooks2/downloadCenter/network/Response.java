/*
 * Wraps one HTTP reply: status code, status message, body text, and cookie headers that are set
 * after construction. The typed getters parse the body as JSON on first use and read one key. When
 * the body or the key is unusable, they return a fallback value instead of throwing.
 */
package com.solrirel.etextbooks2.downloadCenter.network;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public final class Response {
	private final String rawdata;
	private final String httpMessage;
	private final int httpCode;
	private JSONObject data;
	private Header[] cookies;

	public Response(int httpCode, String httpMessage, String rawdata) {
		this.httpCode = httpCode;
		this.httpMessage = httpMessage;
		this.rawdata = rawdata;
	}

	public void setCookies(Header[] cookies) {
		this.cookies = cookies;
	}

	public Header[] getCookie() {
		return this.cookies;
	}

	/**
	 * @return The value associated with key
	 */
	public boolean getBoolean(final String key) {
		// Stays false when the key is missing or not a boolean, because the JSONException is only
		// printed.
		boolean value = false;
		try {
			value = Boolean.TRUE.equals(getParsed().getBoolean(key));
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * @return The value associated with key
	 */
	public int getInt(final String key) {
		// -1 is returned when the key is missing or not numeric, so callers cannot tell this apart
		// from a real -1.
		int value = -1;
		try {
			value = getParsed().getInt(key);
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * @return The value associated with key
	 */
	public String getString(final String key) {
		String value = null;
		try {
			value = getParsed().getString(key);
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return value;
	}

	/**
	 * 
	 * @return The JSonObject instance associated with the server response if exists
	 *         else an empty JSonObject. Not thread-safe.
	 */
	private JSONObject getParsed() {
		// Parsed once and cached. A body that cannot be parsed becomes an empty object, so each
		// getter then fails on its key and returns its fallback.
		if (this.data == null) {
			try {
				this.data = new JSONObject(this.rawdata);
			} catch (final Exception e) {
				this.data = new JSONObject();
			}
		}

		return this.data;
	}

	public String getResponseRawData() {
		return rawdata;
	}

	public int getResponseCode() {
		return httpCode;
	}

	public String getResponseMessage() {
		return httpMessage;
	}

	@Override
	public String toString() {
		return "Response [httpCode=" + httpCode + ", httpMessage="
				+ httpMessage + ", rawdata=" + rawdata + "]";
	}

}
