/*
 * Content kinds; UNDEFINED marks unrecognized package names and has no directory.
 */
package de.teldatix.android.eyeguidecf.content;

public enum ContentType {
	UNDEFINED, DATABASE, PICTURES, WEB
}
