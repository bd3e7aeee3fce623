package de.teldatix.android.eyeguidecf.data.model.types;

/**
 * Kind of entry whose banner text the host activity gives (BaseFragment.EgcfFragmentListener).
 * No caller names a kind yet.
 */
public enum TypeEnum {
}
