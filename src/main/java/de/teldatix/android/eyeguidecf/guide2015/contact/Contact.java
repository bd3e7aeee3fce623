/*
 * A Person usable as an Entity, adding ThemeValues keyed by string, favorite and hidden flags, and
 * a public setter for the inherited id.
 */
package de.teldatix.android.eyeguidecf.guide2015.contact;

import de.teldatix.android.eyeguidecf.guide2015.data.person.Person;
import de.teldatix.android.eyeguidecf.guide2015.model2.Entity;

import java.util.HashMap;

public class Contact extends Person implements Entity {
	
	public HashMap<String, ThemeValues> themes = new HashMap<String, ThemeValues>();
	public boolean favorite;
	public boolean hidden;

    public void setId(String id) {
        this.id = id;
    }
}
