/*
 * Stand-in for React Native's bridge (the served package needs Android-only native libraries that
 * can't load on this JVM): only the members that the project's modules and packages call.
 */
package com.facebook.react.turbomodule.core.interfaces;

/** Marks a module that React Native loads as a TurboModule. */
public interface TurboModule {
}
