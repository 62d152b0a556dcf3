/*
 * Holds one language's phrase table and fills it from XML text or from a map; a later entry for an
 * existing key overwrites the earlier one.
 */
package de.elbetec.libs.common.translations;

import android.util.Log;

import de.elbetec.libs.common.xml.Node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranslationsLangpack {
  private Map<String, String> translations;

  public TranslationsLangpack() {
    translations = new HashMap<>();
  }

  /**
   * Reads only the root's direct children, whatever their element names, and keeps those with both
   * key and val attributes; e.g. children with key="a" val="b" and key="c" alone store one entry
   * and log 1. Node.parse returns null when no element was read, so content must hold a root
   * element.
   */
  public void load(String content) {
    Node globals = Node.parse(content);
    List<Node> children = globals.getChildNodes();
    int i=0;
    for (Node child:children) {
      String key = child.getAttribute("key");
      String val = child.getAttribute("val");
      if (key != null && val != null) {
        translations.put(key, val);
        i++;
      }
    }
    Log.d("i18n", "loaded "+i+ " translations");
  }

  /**
   * A null value is stored as well; getPhraze then returns the id while hasPhraze reports true.
   */
  public void load(Map<String, String> phazes) {
    for(Map.Entry<String, String> e:phazes.entrySet()){
      translations.put(e.getKey(), e.getValue());
    }
  }

  public String getPhraze(String phrazeId) {
    String val= translations.get(phrazeId);
    if (val != null) {
      return val;
    }
    return phrazeId;
  }

  public boolean hasPhraze(String phrazeId) {
    return translations.containsKey(phrazeId);
  }
}
