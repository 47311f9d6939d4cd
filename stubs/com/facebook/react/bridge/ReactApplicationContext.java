/*
 * Stand-in for React Native's bridge (the served package needs Android-only native libraries that
 * can't load on this JVM): only the members that the project's modules and packages call.
 */
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

/** The application context React Native hands to each module. */
public class ReactApplicationContext extends ContextWrapper {
    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }
}
