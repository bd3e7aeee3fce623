/*
 * Holds configuration values in a HashMap of string keys to objects and exposes them through the
 * raw Map interface and typed getters. load fills it from property-list XML: parseXml builds a
 * DOM, load finds the root dict (directly or inside plist), and parseDict walks its key/value
 * pairs, with parseValue turning each value element into a String, Integer, Double, Boolean, date,
 * array or nested map by recursing through parseArray and parseDict. The typed getters return a
 * value only when its runtime type matches, otherwise a default or null.
 */
package de.teldatix.android.eyeguidecf.util;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class Config implements Map {
    /**
     * Backing store for every Map method; keys are Strings, and values are whatever parseValue
     * produced or a caller stored.
     */
    private final HashMap<String, Object> values;

    public Config() {
        this.values = new HashMap<String, Object>();
    }

    /**
     * The raw Map signature accepts any key, but the cast makes a non-String key throw
     * ClassCastException; a null key passes the cast and is stored under null.
     */
    @Override
    public Object put(Object key, Object value) {
        return store((String) key, value);
    }

    /**
     * Reads the XML from the string through a StringReader, so the input is never read as bytes or
     * from a file; parse errors surface as SAXException.
     */
    private Document parseXml(String xml) throws IOException, ParserConfigurationException, SAXException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // keep external entities from being resolved where the parser supports it
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // feature not supported by this parser
        }
        DocumentBuilder db = dbf.newDocumentBuilder();
        InputSource is = new InputSource();
        is.setCharacterStream(new StringReader(xml));
        return db.parse(is);
    }

    /**
     * Maps a plist element name to a Java value by exact name match; array and dict recurse into
     * their children, so nesting depth follows the document.
     */
    private Object parseValue(Node node) throws Exception {
        String name = node.getNodeName();
        if (0 == name.compareTo("string")) {
            return node.getTextContent();
        } else if (0 == name.compareTo("integer")) {
            // Only int range is accepted; an integer element outside it, or with non-numeric text,
            // throws NumberFormatException and aborts the whole load.
            return Integer.parseInt(node.getTextContent());
        } else if (0 == name.compareTo("real")) {
            return Double.parseDouble(node.getTextContent());
        } else if (0 == name.compareTo("false")) {
            return false;
        } else if (0 == name.compareTo("true")) {
            return true;
        } else if (0 == name.compareTo("array")) {
            return parseArray(node.getChildNodes());
        } else if (0 == name.compareTo("dict")) {
            return parseDict(node.getChildNodes());
        } else if (0 == name.compareTo("date")) {
            return AppUtils.parseUtcIsoDate(node.getTextContent());
        }
        // Unknown element names yield null, which parseDict drops and which parseArray keeps as a
        // null element.
        return null;
    }

    /**
     * Builds a typed String[] only when the list is non-empty and every element is a String;
     * otherwise an Object[]. Example: two string elements give String[]{"a","b"}; a string
     * followed by an integer gives Object[]; no elements gives an empty Object[].
     */
    private Object[] parseArray(NodeList nl) throws Exception {
        ArrayList<Object> list = new ArrayList<Object>();
        for (int i = 0; i < nl.getLength(); ++i) {
            Node node = nl.item(i);
            // Skips whitespace text and comments between elements so only real values are counted.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                list.add(parseValue(node));
            }
        }
        // Stays true for a one-element list, so a single string still yields String[].
        boolean matching = true;
        if (list.size() > 0) {
            Object obj = list.get(0);
            for (int i = 1; i < list.size(); ++i) {
                Object tobj = list.get(i);
                // Compares each element's class with the first; any null element or class change
                // ends the scan with matching false.
                if ((matching = (obj != null && tobj != null && obj.getClass() == tobj.getClass()))) {
                    continue;
                }
                break;
            }
            if (!matching || obj == null || obj.getClass() != String.class) {
                return list.toArray();
            }
            return list.toArray(new String[list.size()]);
        }
        return list.toArray();
    }

    /**
     * Expects strictly alternating key and value elements; a duplicate key keeps the later value,
     * and a trailing key with no value is ignored.
     */
    private Map<String, Object> parseDict(NodeList nl) throws Exception {
        HashMap<String, Object> dict = new HashMap<String, Object>();
        String key = null;
        for (int i = 0; i < nl.getLength(); ++i) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (null == key) {
                    if (0 != node.getNodeName().compareTo("key")) {
                        // A value element where a key is expected (for example two values in a
                        // row) fails the whole parse.
                        throw new Exception("Invalid plist Data, key Tag awaited but not found");
                    }
                    key = node.getTextContent();
                } else {
                    Object val = parseValue(node);
                    // A null value, from an unrecognised element, leaves the key absent.
                    if (val != null) {
                        dict.put(key, val);
                    }
                    // Reset even when the value was dropped, so the next element must again be a
                    // key.
                    key = null;
                }
            }
        }

        return dict;
    }

    /**
     * Merges the root dict of a plist document into this map; with clear false, existing keys not
     * in the document survive and matching keys are overwritten.
     */
    public void load(String xml, boolean clear) throws Exception {
        // Parsing happens before clearing, so malformed XML throws with the current values still
        // intact.
        Document doc = parseXml(xml);
        if (clear) {
            values.clear();
        }
        NodeList nl = doc.getChildNodes();
        for (int i = 0; i < nl.getLength(); ++i) {
            Node node = nl.item(i);
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                if (0 == node.getNodeName().compareTo("plist")) {
                    // Descends into plist and restarts the scan over its children; setting i to -1
                    // makes the loop's increment start at index 0.
                    nl = node.getChildNodes();
                    i = -1;
                } else if (0 == node.getNodeName().compareTo("dict")) {
                    nl = node.getChildNodes();
                    break;
                }
            }
            // Reached the last node without finding a dict, so nothing is merged; an empty plist
            // gives -1 here and returns too.
            if (i == nl.getLength() - 1) {
                return;
            }
        }
        // parseDict returns a fresh HashMap, so nested maps stored here are HashMap instances,
        // which getMap relies on.
        values.putAll(parseDict(nl));
    }

    @Override
    public void clear() {
        values.clear();
    }

    @Override
    public boolean containsKey(Object key) {
        return values.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value) {
        return values.containsValue(value);
    }

    /**
     * The returned set, like keySet and values, is a live view of the backing HashMap, so removing
     * through it removes from this config.
     */
    @Override
    public Set<Entry<String, Object>> entrySet() {
        return values.entrySet();
    }

    @Override
    public Object get(Object key) {
        return values.get(key);
    }

    /**
     * Uses containsKey, so a key explicitly stored with null returns null rather than def.
     */
    public Object getOrDefault(String key, Object def) {
        if (containsKey(key)) {
            return get(key);
        }
        return def;
    }

    /**
     * Returns null both for a missing key and for a value of another type, such as an Integer.
     */
    public String getString(String key) {
        Object obj = get(key);
        if (null != obj && obj instanceof String) {
            return (String) obj;
        }
        return null;
    }

    public String getStringOrDefault(String key, String def) {
        String str = getString(key);
        if (null == str) {
            return def;
        }
        return str;
    }

    /**
     * Returns -1 for a missing or non-Integer value, so a stored -1 cannot be told apart; a real
     * (Double) value also gives -1.
     */
    public int getInt(String key) {
        Object obj = get(key);
        if (null != obj && obj instanceof Integer) {
            return (Integer) obj;
        }
        return -1;
    }

    public int getInt(String key, int def) {
        Object obj = get(key);
        if (null != obj && obj instanceof Integer) {
            return (Integer) obj;
        }
        return def;
    }

    /**
     * Only a Boolean qualifies; a string "true" returns def.
     */
    public boolean getBoolean(String key, boolean def) {
        Object obj = get(key);
        if (null != obj && obj instanceof Boolean) {
            return (boolean) obj;
        }
        return def;
    }

    public boolean isTrue(String key) {
        return getBoolean(key, false);
    }

    /**
     * Any object array qualifies, including the String[] that parseArray builds for all-string
     * arrays.
     */
    public Object[] getArray(String key, Object[] def) {
        Object obj = get(key);
        if (null != obj && obj instanceof Object[]) {
            return (Object[]) obj;
        }
        return def;
    }

    public Object[] getArray(String key) {
        return getArray(key, null);
    }

    /**
     * Only a String[] qualifies, which parseArray gives for a non-empty array of strings only; an
     * empty or mixed array returns def.
     */
    public String[] getStringArray(String key, String[] def) {
        Object obj = get(key);
        if (null != obj && obj instanceof String[]) {
            return (String[]) obj;
        }
        return def;
    }

    /**
     * Copies the stored array's elements into a list and converts it with dummy's runtime type;
     * returns null when the key is missing or not an array.
     */
    public <T> T[] getTypedArray(String key, T[] dummy) {
        Object[] array;
        if (null != (array = getArray(key, null))) {
            ArrayList<T> list = new ArrayList<T>();
            for (Object obj : array) {
                try {
                    list.add((T) obj);
                } catch (ClassCastException cce) {
                    return null;
                }
            }
            // Passing an empty array such as new String[0] makes toArray allocate one of the right
            // size; a large enough dummy is filled in place.
            return list.toArray(dummy);
        }
        return null;
    }

    /**
     * Neither this nor getIntegerMap checks the map's value types; they return the same map getMap
     * finds.
     */
    public Map<String, String> getStringMap(String key) {
        return getMap(key);
    }

    public Map<String, Integer> getIntegerMap(String key) {
        return getMap(key);
    }

    /**
     * Only a HashMap instance qualifies, which is what parseDict produces; a Map of another class
     * stored through store returns null.
     */
    private Map getMap(String key) {
        Object obj = get(key);
        if (null != obj && obj instanceof HashMap) {
            return (Map) obj;
        }
        return null;
    }

    @Override
    public boolean isEmpty() {
        return values.isEmpty();
    }

    @Override
    public Set<String> keySet() {
        return values.keySet();
    }

    /**
     * Returns the previous value for the key, or null if there was none.
     */
    public Object store(String key, Object value) {
        return values.put(key, value);
    }

    @Override
    public void putAll(Map map) {
        values.putAll(map);
    }

    @Override
    public Object remove(Object key) {
        return values.remove(key);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public Collection<Object> values() {
        return values.values();
    }

}
