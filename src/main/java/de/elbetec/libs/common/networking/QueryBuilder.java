/*
 * Collects query parameters into a map through chained param calls and returns it with build.
 */
package de.elbetec.libs.common.networking;

import java.util.HashMap;
import java.util.Map;

public class QueryBuilder {

	private final Map<String, String> params = new HashMap<>();

	public Map<String, String> build() {
		// Returns the same map that param fills, not a copy, so later param calls also change the
		// result.
		return params;
	}

	public QueryBuilder param(String name, String value) {
		// A null value is stored as an empty string. A repeated name replaces the earlier value.
		params.put(name, value != null ? value : "");
		return this;
	}
}
