/*
 * Uses the web view fragment's behaviour unchanged, adding no overrides.
 */
package de.teldatix.android.eyeguidecf.fragment;

public class PlainWebFragment extends WebFragment {
}
