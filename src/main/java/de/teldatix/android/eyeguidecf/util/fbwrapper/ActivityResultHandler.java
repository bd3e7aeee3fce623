/*
 * One callback taking an activity result's codes and Intent, returning a boolean.
 */
package de.teldatix.android.eyeguidecf.util.fbwrapper;

import android.content.Intent;

public interface ActivityResultHandler {
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);
}
