/*
 * Stand-in for React Native's bridge (the served package needs Android-only native libraries that
 * can't load on this JVM): only the members that the project's modules and packages call.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

/** A map JavaScript passes in. */
public interface ReadableMap {
    boolean hasKey(String name);

    boolean isNull(String name);

    boolean getBoolean(String name);

    double getDouble(String name);

    int getInt(String name);

    String getString(String name);

    HashMap<String, Object> toHashMap();
}
