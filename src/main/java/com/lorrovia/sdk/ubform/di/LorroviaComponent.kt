/*
 * Supplies the Component, using mock when assigned and otherwise the LorroviaInternal singleton's
 * component.
 */
package com.lorrovia.sdk.ubform.di

import com.lorrovia.sdk.ubform.LorroviaInternal

object LorroviaComponent {

    var mock: Component? = null

    operator fun invoke(): Component {
        return mock ?: LorroviaInternal.getInstance().component
    }
}
