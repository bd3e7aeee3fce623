/*
 * AppCompatButton subclass that adds no behaviour; its three constructors only forward to the
 * matching superclass ones, the two-argument one being what XML layout inflation uses.
 */
package de.teldatix.android.eyeguidecf.util.fbwrapper;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

public class FBWrapperLoginButton extends AppCompatButton {

    public FBWrapperLoginButton(Context context) {
        super(context);
    }

    public FBWrapperLoginButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FBWrapperLoginButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
