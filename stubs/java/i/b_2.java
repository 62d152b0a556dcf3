// Stand-in for androidx.collection.ArrayMap (an AAR) under its obfuscated name, on java.util.HashMap.
package i;

import java.util.HashMap;

public class b_2<K, V> extends HashMap<K, V> {
}
