/*
 * Member-less subtype of GuideItem, implemented by brands and companies.
 */
package de.teldatix.android.eyeguidecf.data.model;

public interface Exhibitor extends GuideItem {

}
