/*
 * Builds a small in-memory XML tree from text or a stream with Android's pull parser and
 * serialises it back with toString. Each node carries its tag name, a text value, an attribute map
 * and an ordered child list, plus a weak back link to its parent that parse uses to climb on end
 * tags. The query helpers search only direct children, and q with exists forms a null-free chain
 * by returning and recognising an empty-named placeholder node.
 */
package de.elbetec.libs.common.xml;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.xmlpull.v1.XmlPullParser;

public class Node {
  private final static String TAG = "xml:: parser";
  public Map<String, String> attributes;
  public List<Node> children;
  public String name;
  public String value;
  /**
   * Weak so a child does not keep its parent alive; the tree is held from the root down.
   */
  private WeakReference<Node> parent;

  public Node(String name) {
    this.name = "";
    this.value = "";
    this.attributes = new HashMap<String, String>();
    this.children = new ArrayList<Node>();
    this.name = name;
  }

  /**
   * Escapes & first so the entities added after it are not escaped a second time; > is written as
   * is.
   */
  private String escapeAttribute(String value) {
    return value.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  /**
   * Only & is escaped, so a < inside a text value is written unchanged.
   */
  private String escapeText(String value) {
    return value.replace("&", "&amp;");
  }

  public void appendChild(Node node) {
    this.children.add(node);
  }

  /**
   * False only for an empty name, such as the placeholder q returns when a child is missing.
   */
  public boolean exists() {
    return this.name.equals("") ? false : true;
  }

  /**
   * Returns the first direct child with this name in insertion order, or null if none matches.
   */
  public Node getFirstChild(String name) {
    Iterator i = this.children.iterator();

    Node node;
    do {
      if (!i.hasNext()) {
        return null;
      }

      node = (Node) i.next();
    } while (!node.name.equals(name));

    return node;
  }

  public String getFirstChildValue(String name) {
    Node n = getFirstChild(name);
    if (n != null) {
      return n.value;
    }
    return "";
  }

  /**
   * Example: root.q("a").q("b").exists() is false when either level is missing, with no null
   * checks needed.
   */
  public Node q(String name) {
    Node n = getFirstChild(name);
    if (n != null) {
      return n;
    }
    return new Node("");
  }

  public String getAttribute(String name) {
    return this.attributes.get(name);
  }

  public String getAttribute(String name, String dflt) {
    String ret = this.attributes.get(name);
    if (ret == null) {
      return dflt;
    }
    return ret;
  }

  public boolean hasAttribute(String name) {
    return this.attributes.containsKey(name);
  }

  /**
   * Builds a new list of the matching direct children; it is empty when none match.
   */
  public List<Node> getChildNodes(String name) {
    List ret = new ArrayList();
    Iterator i = this.children.iterator();

    while (i.hasNext()) {
      Node node = (Node) i.next();
      if (node.name.equals(name)) {
        ret.add(node);
      }
    }

    return ret;
  }

  /**
   * Returns the node's own list, so changes to it change this node's children.
   */
  public List<Node> getChildNodes() {
    return children;
  }

  public void setAttribute(String name, String vlue) {
    this.attributes.put(name, vlue);
  }

  public void setParent(Node node) {
    this.parent = new WeakReference(node);
  }

  /**
   * Null when no parent was set or the parent has been garbage-collected.
   */
  public Node getParent() {
    Node ret = this.parent != null ? (Node) this.parent.get() : null;
    return ret;
  }

  /**
   * Attributes come out in HashMap iteration order, so their order is not stable. An empty value
   * with no children gives <a/>; a whitespace-only value is written only when there are no
   * children, e.g. value " " gives <a> </a>, while next to children it is dropped.
   */
  public String toString() {
    StringBuffer res = new StringBuffer("<");
    res.append(this.name);
    if (this.attributes.size() > 0) {
      Iterator i = this.attributes.entrySet().iterator();

      while (i.hasNext()) {
        Map.Entry entry = (Entry) i.next();
        res.append(' ');
        res.append((String) entry.getKey());
        res.append("=\"");
        String v = (String) entry.getValue();
        res.append(escapeAttribute(v));
        res.append("\"");
      }
    }

    if (this.value.equals("") && this.children.size() == 0) {
      res.append("/>");
    } else {
      res.append('>');
      if (this.value.trim().equals("")) {
        if (this.children.size() == 0) {
          res.append(escapeText(this.value));
        }
      } else {
        res.append(escapeText(this.value));
      }

      Iterator childIterator = this.children.iterator();

      while (childIterator.hasNext()) {
        res.append(((Node) childIterator.next()).toString());
      }

      res.append("</");
      res.append(this.name);
      res.append('>');
    }

    return res.toString();
  }

  /**
   * Uses utf8
   *
   * @param xmlData xml as string
   * @return Node representing root node
   * @see Node#parse(String, String) For encoding
   */
  public static Node parse(String xmlData) {
    return parse(xmlData, "UTF-8");
  }

  /**
   * Takes a string and encoding transforms it into a tree
   *
   * @param xmlData  xml as string
   * @param encoding encoding
   * @return Node representing root node
   */
  public static Node parse(String xmlData, String encoding) {
    // The string is encoded in the given charset and the parser decodes with the same name, so the
    // text round-trips; an unknown charset name makes Charset.forName throw.
    ByteArrayInputStream inr = new ByteArrayInputStream(xmlData.getBytes(Charset.forName(encoding)));
    return parse(inr, encoding);

  }

  /**
   * Returns the root, or after a logged parser or I/O error the node that was open when it failed
   * (null if none); the finally block closes the stream whether or not parsing succeeded.
   */
  public static Node parse(InputStream xmlData, String encoding) {
    Node currentNode = null;
    // the root, held here while the parser walks below it: the children only keep it weakly
    Node root = null;
    XmlPullParser parser = Xml.newPullParser();

    try {
      parser.setInput(xmlData, encoding);
      int e = parser.getEventType();

      while (true) {
        // Event codes follow XmlPullParser: 1 END_DOCUMENT, 2 START_TAG, 3 END_TAG, 4 TEXT; any
        // other event is skipped.
        while (e != 1) {
          if (e == 2) {
            String newNode = parser.getName();
            Node node = new Node(newNode);
            if (root == null) root = node;
            int attributeCount = parser.getAttributeCount();

            int i = 0;

            while (i < attributeCount) {
              String attributeName = parser.getAttributeName(i);
              String attributeValue = parser.getAttributeValue(i);
              // turn escaped "\n" sequences into real line breaks
              attributeValue = attributeValue.replace("\\n", System.getProperty("line.separator"));
              node.attributes.put(attributeName, attributeValue);
              ++i;
            }

            if (currentNode != null) {
              currentNode.children.add(node);
              node.setParent(currentNode);
            }

            currentNode = node;
            e = parser.next();
          } else if (e == 4) {
            // Each text event replaces the value, so with mixed content only the last text run is
            // kept; whitespace after a child's end tag lands on the parent and overwrites its
            // earlier text.
            String text = parser.getText();
            if (currentNode != null) {
              currentNode.value = text;
            }

            e = parser.next();
          } else {
            // The root has no parent, so its end tag leaves currentNode on the root rather than
            // null.
            if (e == 3 && currentNode != null && currentNode.getParent() != null) {
              currentNode = currentNode.getParent();
            }

            e = parser.next();
          }
        }

        // The outer loop never repeats: reaching END_DOCUMENT returns the root.
        return root;
      }
    } catch (org.xmlpull.v1.XmlPullParserException parserException) {
      Log.e(TAG, "got exception #1: " + parserException.getMessage());
      parserException.printStackTrace();
    } catch (IOException ioException) {
      Log.e(TAG, "got exception #2: " + ioException.getMessage());
      ioException.printStackTrace();
    } finally {
      try {
        xmlData.close();
      } catch (IOException closeError) {
        closeError.printStackTrace();
      }
    }

    return currentNode;
  }
}
