/*
 * Holds the parts of an HTTP-style response: status code, raw body bytes, message, an optional
 * error and headers. The headers are kept in insertion order.
 */
package de.elbetec.libs.common.networking;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class SimpleDataResponse {
	public int statusCode;
	public byte[] data;
	public String message;
	public RuntimeException error;
	public Map<String, String> headers = new LinkedHashMap<>();

	/**
	 * Exact-key lookup that returns null when the header is absent. Keys match case-sensitively,
	 * as in any map.
	 */
	public String getHeader(String key) {
		return headers.get(key);
	}

	@Override
	public String toString() {
		// Decodes the body as UTF-8 and gives an empty string for a null or zero-length body.
		if ((data != null) && (data.length > 0)) {
			return new String(data, StandardCharsets.UTF_8);
		} else {
			return "";
		}
	}
}
