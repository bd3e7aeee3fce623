/*
 * A WebView that forwards each scroll position change to a single optional callback, which is set
 * and read through the custom callback accessors.
 */
package de.teldatix.android.eyeguidecf.views;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class ObservableWebView extends WebView {

	private OnScrollChangedCallback callback;

	public ObservableWebView(Context context) {
        super(context);
    }

    public ObservableWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableWebView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onScrollChanged(int scrollX, int scrollY, int oldX, int oldY) {
        super.onScrollChanged(scrollX, scrollY, oldX, oldY);
        // Only the new offsets are passed on and the old ones are dropped; with no callback set,
        // scrolling behaves as in a plain WebView.
        if (callback != null)
            callback.onScrolled(scrollX, scrollY);
    }

    public interface OnScrollChangedCallback {
        public void onScrolled(int x, int y);
    }

    /**
     * @return the callback
     */
    public OnScrollChangedCallback getCustomOnScrollChangedCallback() {
        return callback;
    }

    /**
     * Replaces any earlier callback; null stops forwarding.
     */
    public void setCustomOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
        this.callback = onScrollChangedCallback;
    }

}
