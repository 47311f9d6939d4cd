/*
 * The module's base class, as React Native's code generator makes it from the module's JavaScript
 * spec: the name "PlayStoreReferrer" and the method JavaScript calls.
 */
package com.taltedor.buchung;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.turbomodule.core.interfaces.TurboModule;

public abstract class NativePlayStoreReferrerSpec extends ReactContextBaseJavaModule implements TurboModule {
    public static final String NAME = "PlayStoreReferrer";

    public NativePlayStoreReferrerSpec(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public abstract void getReferrer(Promise promise);
}
