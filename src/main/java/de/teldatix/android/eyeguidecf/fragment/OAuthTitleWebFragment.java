/*
 * Rewrites page titles ending in " - oauth2" to end in " - Login" before display; the 9 is the
 * suffix length, so "Account - oauth2" becomes "Account - Login".
 */
package de.teldatix.android.eyeguidecf.fragment;

public abstract class OAuthTitleWebFragment extends ReturnWebFragment {

    @Override
    protected void setPageTitle(String text) {
        if ((text != null) && (text.endsWith(" - oauth2"))) {
            text = text.substring(0, text.length() - 9) + " - Login";
        }
        super.setPageTitle(text);
    }
}
