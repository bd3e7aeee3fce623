/*
 * Holds a String key and a changeable String value as a raw Map.Entry; the Object-typed entry
 * methods delegate to the typed accessors, and setValue casts its argument to String, so any other
 * type throws a ClassCastException.
 */
package de.teldatix.android.eyeguidecf.util;

import java.util.Map;

public final class StringEntry implements Map.Entry {
	final String key;
	String value;
    
	@Override
	public Object getKey() {
		return stringKey();
	}

	@Override
	public Object getValue() {
		return stringValue();
	}

	@Override
	public Object setValue(Object object) {
		return replaceValue((String) object);
	}
	
    public StringEntry(String key, String value){
        this.key = key;
        this.value = value;
    }

    public String stringKey() {
        return key;
    }
    
    public String stringValue() {
    	return value;
    }
    
    public String replaceValue(String object) {
    	this.value = object;
    	return object;
    }

}
