/*
 * Registers PlayStoreReferrerModule with React Native as a TurboModule under the name
 * "PlayStoreReferrer". The name checked in getModule must match the key and name in the info map,
 * or the module is never created.
 */
package com.taltedor.buchung

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class PlayStoreReferrerPackage : TurboReactPackage() {
    /**
     * Any other requested name returns null, so this package supplies only that one module.
     */
    override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
        return if (name == "PlayStoreReferrer") {
            PlayStoreReferrerModule(reactContext)
        } else {
            null
        }
    }

    override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
        return ReactModuleInfoProvider {
            // The flags mark the module as a lazily created Kotlin TurboModule that cannot replace
            // an existing module of the same name.
            mapOf(
                "PlayStoreReferrer" to ReactModuleInfo(
                    "PlayStoreReferrer",
                    PlayStoreReferrerModule::class.java.name,
                    false, // canOverrideExistingModule
                    false, // needsEagerInit
                    false, // isCxxModule
                    true // isTurboModule
                )
            )
        }
    }
}
