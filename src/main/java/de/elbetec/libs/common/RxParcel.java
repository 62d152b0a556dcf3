/*
 * Message with a status type and a mutable metadata map whose setters return this for chaining;
 * the shorter constructors default to SUCCESS and to an empty HashMap.
 */
package de.elbetec.libs.common;

import java.util.HashMap;
import java.util.Map;

public class RxParcel {


    public String message = null;
    public Type type = Type.SUCCESS;
    public Map<String, Object> meta;


    public RxParcel(String message) {
        this(message, Type.SUCCESS);
    }

    public enum Type {
        ERROR, WAIT, SUCCESS, LOCK;
    }


    public RxParcel(String message, Type type) {
        this(message, type, new HashMap<>());

    }

    public RxParcel(String message, Type type, Map<String, Object> meta) {

        this.message = message;
        this.type = type;
        this.meta = meta;

    }

    public Object getMeta(String key) {
        return meta.get(key);
    }

    public RxParcel setMeta(String key, Object item) {
        meta.put(key, item);
        return this;
    }

    /**
     * Returns null both when the key is absent and when the stored value is not an instance of
     * clz.
     */
    public <T> T getMeta(String key, Class<T> clz) {
        Object item = getMeta(key);
        if (clz.isInstance(item)) {
            return (T) item;
        }
        return null;
    }

    public RxParcel setMeta(Map<String, Object> meta) {
        this.meta = meta;
        return this;
    }


    /**
     * Casts without checking the type, so a mismatch surfaces later as a ClassCastException where
     * the caller assigns the result.
     */
    public <T> T gettMeta(String key) {
        Object item = getMeta(key);
        if (item != null) {
            return (T) item;
        }
        return null;
    }
}
