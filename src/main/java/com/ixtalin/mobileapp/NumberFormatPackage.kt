/*
 * Registers NumberFormatModule with React Native under the name "NumberFormatModule", as
 * PlayStoreReferrerPackage registers its module.
 */
package com.ixtalin.mobileapp

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class NumberFormatPackage : TurboReactPackage() {
  /**
   * The name is written out here and twice in the info map below; all three must change together,
   * or lookup under the registered name answers null.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == "NumberFormatModule") NumberFormatModule(reactContext) else null
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      // The flags mark a legacy bridge module, created when first requested, that may not override
      // another module with this name.
      mapOf(
        "NumberFormatModule" to ReactModuleInfo(
          "NumberFormatModule",
          NumberFormatModule::class.java.name,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          false, // isCxxModule
          false // isTurboModule
        )
      )
    }
  }
}
