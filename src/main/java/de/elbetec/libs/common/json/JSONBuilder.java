/*
 * Builds a single JSON node with chained v calls: array() or object() sets the node's type first,
 * and build returns that same node instance, so later v calls still change it.
 */
package de.elbetec.libs.common.json;

public class JSONBuilder {

    private JSON json = new JSON();

    public JSONBuilder v(String key, Object value) {
        // Only has an effect on an object builder; on an array builder the put is ignored.
        json.put(key, value);
        return this;
    }

    public JSONBuilder v(Object value) {
        json.add(value);
        return this;
    }

    public static JSONBuilder array() {
        JSONBuilder builder = new JSONBuilder();
        builder.json.type = JSON.Type.ARRAY;
        return builder;
    }

    public static JSONBuilder object() {
        JSONBuilder builder = new JSONBuilder();
        builder.json.type = JSON.Type.OBJECT;
        return builder;
    }

    public JSON build() {
        return json;
    }

}
