// Stand-in for androidx.collection.ArrayMap (an AAR) under the name app/version/TaskAdapter uses, on
// java.util.HashMap.
package collection;

import java.util.HashMap;

public class KeyedMap<K, V> extends HashMap<K, V> {
}
