/*
 * Registers AlnotorModule with React Native under the name "Alnotor", as PlayStoreReferrerPackage
 * registers its module.
 */
package com.alnotor

import com.facebook.react.TurboReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class AlnotorPackage : TurboReactPackage() {
  /**
   * Only the name AlnotorModule.NAME yields a new module; any other name answers null.
   */
  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == AlnotorModule.NAME) AlnotorModule(reactContext) else null
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {
      // One entry keyed by the module's name: the flags mark a legacy bridge module created on
      // first use that may not replace another module of the same name.
      mapOf(
        AlnotorModule.NAME to ReactModuleInfo(
          AlnotorModule.NAME,
          AlnotorModule::class.java.name,
          false, // canOverrideExistingModule
          false, // needsEagerInit
          false, // isCxxModule
          false // isTurboModule
        )
      )
    }
  }
}
