/*
 * Lets the pager adapter hand each page its action listener.
 */
package de.teldatix.android.eyeguidecf.guide2015.settings;

interface SettingsPage {
    void setListener(PageActionListener listener);
}
