// Stand-in for the XING API client's com.xing.api.oauth.XingOAuthActivity (not served by any
// registry): the XING sign-in screen. No XING sign-in is possible here, so it ends at once as
// cancelled and returns no token.
package com.xing.api.oauth;

import android.app.Activity;
import android.os.Bundle;

public class XingOAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
