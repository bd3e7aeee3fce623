/*
 * Web screen for voting that hides the bookmark, browser and settings options and blanks every
 * page title. Navigation that only changes the query or fragment stays in the page, and the back
 * key is kept from the base class handling. On each ready page it runs the local voting.js, when
 * that file exists, before the base class's own page-ready step.
 */
package de.teldatix.android.eyeguidecf.webview;

import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;

import de.teldatix.android.eyeguidecf.StorageManager;
import de.teldatix.android.eyeguidecf.fragment.WebFragment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class VotingWebViewFragment extends WebFragment {

    @Override
    protected boolean isBookmarkAllowed() {
        return false;
    }

    @Override
    protected boolean shouldShowBrowserOption() {
        return false;
    }

    @Override
    protected boolean shouldShowSettings() {
        return false;
    }

    @Override
    protected void setTitle(String title) {
        // Whatever title the page has, an empty one is passed on.
        super.setTitle("");
    }

    @Override
    protected boolean shouldOverrideUri(WebView view, Uri uri) {
        // Returns true only when the target path differs from the current page's path; a link such
        // as the same path with a different query yields false.
        Uri currentUri = Uri.parse(view.getUrl());
        return !uri.getPath().equals(currentUri.getPath());
    }

    @Override
    public boolean handleKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back is reported as not handled here and never reaches the base class handling.
            return false;
        }
        return super.handleKeyDown(keyCode, event);
    }

    @Override
    protected void onPageReady(WebView webView) {

        // inject the local voting script into the page
        File webRoot = StorageManager.INSTANCE.getWebDir(false);
        File script = new File(webRoot, "javascript/voting.js");
        // Without the file nothing is injected and only the base page-ready step runs.
        if (script.exists()) {
            String javascript = null;
            try {
                FileInputStream stream = new FileInputStream(script);
                BufferedReader in = new BufferedReader(new InputStreamReader(stream));
                StringBuilder sb = new StringBuilder();

                boolean eof = false;
                // Reads until readLine returns null; the lines are appended without separators
                // between them.
                while (!eof) {
                    String line = in.readLine();
                    eof = (line == null);
                    if (line != null) {
                        sb.append(line);
                    }
                }

                in.close();
                stream.close();
                javascript = sb.toString();
            } catch (IOException ignore) {
            }

            // The script runs in the current page through a javascript: URL.
            webView.loadUrl("javascript: " + javascript);
        }

        // The base class's page-ready handling runs only after the injection.
        super.onPageReady(webView);
    }
}
