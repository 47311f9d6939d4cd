/*
 * Exposes the result of an AAMVA barcode verification held in native memory. CppProxy keeps only a
 * native handle and forwards each getter to a matching native method with that handle, so every
 * call crosses into native code. Instances are obtained through the native create factory from a
 * verification status.
 */
package com.belritra.datacapture.id.internal.module.verification;

import com.belritra.datacapture.id.verification.aamvabarcode.AamvaBarcodeVerificationStatus;
import com.belritra.djinni.NativeObjectManager;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NativeAamvaBarcodeVerifierResult {
    public abstract boolean allChecksPassed();

    public abstract AamvaBarcodeVerificationStatus getVerificationStatus();

    public abstract String getServerResponseJson();

    public abstract String toJson();

    public static native NativeAamvaBarcodeVerifierResult create(AamvaBarcodeVerificationStatus serverResult);

    public static final class CppProxy extends NativeAamvaBarcodeVerifierResult
    {
        private final long nativeRef;
        private final AtomicBoolean destroyed = new AtomicBoolean(false);
        
        private CppProxy(long nativeRef)
        {
            // Rejects a zero handle up front, so no proxy exists without a native object behind
            // it.
            if (nativeRef == 0) throw new RuntimeException("nativeRef is zero");
            this.nativeRef = nativeRef;
            // The constructor is private, so no Java code outside this class can create a proxy.
            NativeObjectManager.register(this, nativeRef);
        }
        
        private native boolean native_allChecksPassed(long _nativeRef);
        @Override
        public boolean allChecksPassed()
        {
            // The result is computed natively on each call, not cached in Java.
            return native_allChecksPassed(this.nativeRef);
        }

        private native AamvaBarcodeVerificationStatus native_getVerificationStatus(long _nativeRef);
        @Override
        public AamvaBarcodeVerificationStatus getVerificationStatus()
        {
            return native_getVerificationStatus(this.nativeRef);
        }

        private native String native_getServerResponseJson(long _nativeRef);
        @Override
        public String getServerResponseJson()
        {
            return native_getServerResponseJson(this.nativeRef);
        }

        private native String native_toJson(long _nativeRef);
        @Override
        public String toJson()
        {
            return native_toJson(this.nativeRef);
        }

        /**
         * Being static and taking the raw handle, this needs no live proxy instance.
         */
        public static native void nativeDestroy(long nativeRef);
    }
}
