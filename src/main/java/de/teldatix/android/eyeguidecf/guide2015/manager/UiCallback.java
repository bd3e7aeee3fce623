/*
 * Callbacks through which a task reports progress size, retry delays, string-resource messages and
 * an integer result.
 */
package de.teldatix.android.eyeguidecf.guide2015.manager;

import android.support.annotation.StringRes;

public interface UiCallback {

    void onProgress(int currentSize);

    void onRetry(int delay);

    void showMessage(@StringRes int messageRes);

    void onComplete(int result);
}
