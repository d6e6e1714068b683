// Stand-in for Google Play services: the sign-in button, a plain button that the layout labels.
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A plain Button here, whereas Play services' SignInButton is a FrameLayout that draws its own
 * label.
 */
public final class SignInButton extends Button {
    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
