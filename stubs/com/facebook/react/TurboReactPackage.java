/*
 * Stand-in for React Native's bridge (the served package needs Android-only native libraries that
 * can't load on this JVM): only the members that the project's modules and packages call.
 */
package com.facebook.react;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.module.model.ReactModuleInfoProvider;

/** A package that creates its modules when React Native first asks for them by name. */
public abstract class TurboReactPackage {
    /** The module with this name, or null when the package has none. */
    public abstract NativeModule getModule(String name, ReactApplicationContext reactContext);

    public abstract ReactModuleInfoProvider getReactModuleInfoProvider();
}
