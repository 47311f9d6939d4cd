/*
 * Stand-in for React Native's bridge (the served package needs Android-only native libraries that
 * can't load on this JVM): only the members that the project's modules and packages call.
 */
package com.facebook.react.bridge;

/** A module that React Native looks up by its name. */
public interface NativeModule {
    String getName();
}
