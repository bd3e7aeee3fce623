/*
 * Callback pair reporting a failure with its exception and response code, or completion.
 */
package de.teldatix.android.eyeguidecf.guide2015.manager;

public interface ErrorListener {
    public void onFailure(Exception exception, int responseCode);

    public void onDone();
}
