/*
 * Wraps a parsed JSON tree as nodes, each tagged with one Type: OBJECT nodes keep children in the
 * map, ARRAY nodes in the list, and VALUE nodes hold a single scalar in value, while a fresh node
 * is NULL. parse and the Object constructor build the tree recursively from org.json objects, Maps
 * or Lists. The q lookups and the typed getters return empty nodes or null instead of throwing, so
 * calls can be chained safely. rawValue and toJSONObject convert the tree back into plain
 * collections or org.json objects.
 */
package de.elbetec.libs.common.json;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JSON {

    public enum Type {
        ARRAY, OBJECT, NULL, VALUE
    }

    /**
     * Children of an OBJECT node. Only read or written while type is OBJECT; the Map branch of the
     * constructor replaces it with a freshly converted map.
     */
    private Map<String, JSON> map = new HashMap<>();
    private List<JSON> array = new ArrayList<>();

    public Boolean booleanValue() {
        if (type == Type.VALUE && value instanceof Boolean) {
            return (Boolean) value;
        }
        return null;
    }

    public Long longValue() {
        // An Integer is widened, so a value stored as 5 (Integer) gives 5L here, while doubleValue
        // returns null for it.
        if (type == Type.VALUE && value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (type == Type.VALUE && value instanceof Long) {
            return ((Long) value);
        }
        return null;
    }

    public JSON q(String key) {
        if (type != Type.OBJECT) {
            // A missing child yields a new, detached NULL node instead of null, so
            // q("a").q("b").stringValue() simply gives null; anything put into that node is not
            // linked back into this tree.
            return new JSON(); // empty
        } else if (map.containsKey(key)) {
            return map.get(key);
        } else {
            return new JSON(); // empty
        }
    }

    public JSON getChild(String key) {
        return q(key);
    }

    public String stringValue() {
        if (type == Type.VALUE && value instanceof String) {
            return (String) value;
        }
        return null;
    }

    /**
     * Täückschöneralias für:
     * Boolean i = booleanValue()
     * return i != null ? i : b
     * @param b default value
     * @return the boolean value, or b if there is none
     */
    public boolean booleanValue(boolean b) {
        Boolean bool = booleanValue();
        return bool != null ? bool.booleanValue() : b;
    }

    public String stringValue(String s) {
        String value = stringValue();
        return value == null ? s : value;
    }

    /**
     * Public and mutable so JSONBuilder can turn a plain node into an ARRAY or OBJECT node after
     * it is constructed.
     */
    public Type type = Type.NULL;
    private Object value;

    public JSON(){

    }

    public JSON(Object value) {
        if (value == null) {
            type = Type.NULL;
        } else if (value instanceof JSONObject) {
            type = Type.OBJECT;
            try {
                JSONObject obj = (JSONObject) value;
                Iterator<?> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object innerObject = obj.get(key);
                    map.put(key, new JSON(innerObject));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (value instanceof JSONArray) {
            type = Type.ARRAY;
            try {
                JSONArray arr = (JSONArray) value;
                for (int i = 0; i < arr.length(); i++) {
                    // opt is checked first because get throws for a null element; such an element
                    // becomes a NULL node.
                    this.array.add(new JSON(arr.opt(i) == null ? null : arr.get(i)));
                }
            } catch (JSONException e) {
            }
        } else if (value instanceof Map) {
            // The local map shadows the field; only its converted copy is stored into this.map.
            @SuppressWarnings("unchecked") Map<Object, Object> map = (Map<Object, Object>) value;
            type = Type.OBJECT;
            this.map = convertMap(map).map;
        } else if (value instanceof List) {
            @SuppressWarnings("unchecked") List<Object> list = (List<Object>) value;
            type = Type.ARRAY;
            this.array = convertList(list).array;
        } else {
            type = Type.VALUE;
            this.value = value;
        }
    }

    /**
     * Täückschöneralias für:
     * Long value = longValue()
     * return value != null ? value : l
     * @param l default value
     * @return the long value, or l if there is none
     */
    public long longValue(long l) {
        Long long_ = longValue();
        return long_ == null ? l : long_;
    }

    public JSON q(int index) {
        if (type != Type.ARRAY) {
            return new JSON(); // empty
        } else if (index >= 0 && array.size() > index) {
            return array.get(index);
        } else {
            return new JSON(); // empty
        }
    }

    private JSON convertList(List<Object> list) {
        JSON result = new JSON();
        result.type = Type.ARRAY;
        for (Object e : list) {
            result.array.add(new JSON(e));
        }
        return result;
    }

    private JSON convertMap(Map<Object, Object> map) {
        JSON result = new JSON();
        result.type = Type.OBJECT;
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            // Keys are stringified, so the Integer key 1 becomes the key "1".
            String key = entry.getKey().toString();
            JSON value = new JSON(entry.getValue());
            result.map.put(key, value);
        }
        return result;
    }

    public static JSON parse(String input) {
        JSON result = new JSON();
        if (input == null) {
            return result;
        }
        try {
            JSONTokener tokener = new JSONTokener(input);
            Object object = tokener.nextValue();
            // Only a top-level object or array fills the result; input such as "42" or "\"x\""
            // yields a non-container from nextValue and returns an empty NULL node.
            if (object instanceof JSONObject) {
                JSONObject obj = (JSONObject) object;
                result.type = Type.OBJECT;
                Iterator<?> keys = obj.keys();
                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    Object innerObject = obj.get(key);
                    result.map.put(key, new JSON(innerObject));
                }
            } else if (object instanceof JSONArray) {
                JSONArray arr = (JSONArray) object;
                result.type = Type.ARRAY;
                for (int i = 0; i < arr.length(); i++) {
                    result.array.add(new JSON(arr.get(i)));
                }
            }
            return result;
        } catch (Exception e) {
            Log.e("json:", "canot parse with jtokener: " + e.getMessage());
            // Any parse failure also yields an empty NULL node, so callers can't tell bad input
            // apart from a JSON null.
            return new JSON();
        }
    }

    public void add(Object e) {
        // Silently does nothing unless this node is an ARRAY, for example on a node made by new
        // JSON().
        if (type == Type.ARRAY) {
            if (e instanceof JSON) {
                array.add((JSON) e);
            } else {
                array.add(new JSON(e));
            }
        }
    }

    public List<JSON> array() {
        if (type == Type.ARRAY) {
            // Returns the live internal list, so changes to it alter this node.
            return array;
        } else {
            return new ArrayList<>();
        }
    }

    public List<Object> arrayValue() {
        List<Object> result = new ArrayList<>();
        if (type == Type.ARRAY) {
            for (JSON e : array) {
                result.add(e.rawValue());
            }
        }
        return result;
    }

    public Double doubleValue() {
        if (type == Type.VALUE && value instanceof Double) {
            return (Double) value;
        }
        return null;
    }

    public Integer integerValue() {
        if (type == Type.VALUE && value instanceof Integer) {
            return (Integer) value;
        }
        return null;
    }

    public Set<String> keys() {
        if (type == Type.OBJECT) {
            // A live view of the internal map's keys: removing a key here also removes that child.
            return map.keySet();
        } else {
            return new HashSet<>();
        }
    }

    public Map<String, Object> objectValue() {
        Map<String, Object> result = new HashMap<>();
        if (type == Type.OBJECT) {
            for (Map.Entry<String, JSON> entry : map.entrySet()) {
                Object value = entry.getValue().rawValue();
                result.put(entry.getKey(), value);
            }
        }
        return result;
    }

    public void put(String key, Object value) {
        // Ignored unless this node is an OBJECT; a JSON value is stored as-is and shared, not
        // copied.
        if (type == Type.OBJECT) {
            if (value instanceof JSON) {
                map.put(key, (JSON) value);
            } else {
                map.put(key, new JSON(value));
            }
        }
    }

    /**
     * Recursively unwraps OBJECT nodes to HashMaps and ARRAY nodes to ArrayLists; VALUE and NULL
     * nodes return the stored value, which is null for NULL nodes.
     */
    public Object rawValue() {
        if (type == Type.OBJECT) {
            return objectValue();
        } else if (type == Type.ARRAY) {
            return arrayValue();
        } else {
            return value;
        }
    }

    public Object toJSONObject() {
        if (type == Type.OBJECT) {
            JSONObject result = new JSONObject();
            for (String key : map.keySet()) {
                try {
                    result.put(key, map.get(key).toJSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result;
        } else if (type == Type.ARRAY) {
            JSONArray result = new JSONArray();
            for (JSON element : array) {
                result.put(element.toJSONObject());
            }
            return result;
        } else {
            // VALUE nodes return their Java object unchanged, and NULL nodes return null.
            return value;
        }
    }

    @Override
    public String toString() {
        if (type == Type.OBJECT) {
            JSONObject result = new JSONObject();
            for (String key : map.keySet()) {
                try {
                    result.put(key, map.get(key).toJSONObject());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return result.toString();
        } else if (type == Type.ARRAY) {
            JSONArray result = new JSONArray();
            for (JSON element : array) {
                result.put(element.toJSONObject());
            }
            return result.toString();
        } else if (type == Type.NULL) {
            // A NULL node gives Java null rather than the text "null", and a VALUE string is
            // returned without JSON quotes.
            return null;
        } else {
            return value == null ? null : value.toString();
        }
    }
}
