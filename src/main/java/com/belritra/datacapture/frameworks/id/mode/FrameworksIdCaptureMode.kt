/*
 * Wraps one IdCapture instance for the framework layer and ties it to a mode id, an optional
 * parent id and the shared capture context. create builds the wrapper with a new listener and then
 * deserializes the mode. That step must come before any other call, because mode is lateinit and
 * reading it earlier throws. isListenerAdded tracks whether the listener is attached, so
 * addListener, removeListener and dispose never add or remove it twice.
 */
package com.belritra.datacapture.frameworks.id.mode

import com.belritra.datacapture.core.capture.DataCaptureContext
import com.belritra.datacapture.frameworks.core.context.FrameworksCaptureContext
import com.belritra.datacapture.frameworks.core.errors.DataCaptureContextNotInitialized
import com.belritra.datacapture.frameworks.core.events.Emitter
import com.belritra.datacapture.frameworks.core.mode.FrameworksBaseMode
import com.belritra.datacapture.frameworks.id.data.IdCaptureModeCreationData
import com.belritra.datacapture.frameworks.id.listeners.FrameworksIdCaptureListener
import com.belritra.datacapture.id.capture.IdCapture
import com.belritra.datacapture.id.capture.IdCaptureFeedback
import com.belritra.datacapture.id.capture.IdCaptureSettings
import com.belritra.datacapture.id.capture.serialization.IdCaptureDeserializer

internal class FrameworksIdCaptureMode(
    private val listener: FrameworksIdCaptureListener,
    private val captureContext: FrameworksCaptureContext,
    private val deserializer: IdCaptureDeserializer) :
    FrameworksBaseMode {
    override val modeId: Int
        get() = _modeId

    override val parentId: Int?
        get() = _parentId

    /**
     * This stays at -1 until deserializeMode copies the id from the creation data.
     */
    private var _modeId: Int = -1
    private var _parentId: Int? = null
    lateinit var mode: IdCapture
        private set
    private var isListenerAdded = false

    fun isEnabled() = mode.isEnabled

    fun setEnabled(value: Boolean) {
        mode.isEnabled = value
    }

    @Throws(DataCaptureContextNotInitialized::class)
    private fun deserializeMode(
        dataCaptureContext: DataCaptureContext,
        modeCreationData: IdCaptureModeCreationData
    ) {
        // Deserialization runs before the ids are set and the mode is added, so if it throws, the
        // context is unchanged and the ids keep their defaults.
        mode = deserializer.modeFromJson(
            dataCaptureContext,
            modeCreationData.modeJson
        )
        _modeId = modeCreationData.modeId
        _parentId = modeCreationData.parentId
        captureContext.addMode(mode)

        // Attempt to attach any included listeners to the new mode.
        if (modeCreationData.hasListener) {
            mode.addListener(listener)
            isListenerAdded = true
        }
        // Apply the enabled state after the listeners have been attached.
        mode.isEnabled = modeCreationData.isEnabled
    }

    override fun dispose() {
        // Pending events are cancelled first, so nothing is left waiting on results once the mode
        // is detached.
        listener.reset()

        if (isListenerAdded) {
            mode.removeListener(listener)
            isListenerAdded = false
        }

        // The mode leaves the capture context last, after its listener has been detached.
        captureContext.removeMode(mode)
    }

    fun addListener() {
        if (!isListenerAdded) {
            mode.addListener(listener)
            isListenerAdded = true
        }
    }

    fun removeListener() {
        if (isListenerAdded) {
            mode.removeListener(listener)
            isListenerAdded = false
        }
    }

    fun finishDidCaptureId(enabled: Boolean) {
        listener.finishDidCaptureId(enabled)
    }

    fun finishDidRejectId(enabled: Boolean) {
        listener.finishDidRejectId(enabled)
    }

    fun setModeEnabled(enabled: Boolean) {
        mode.isEnabled = enabled
    }

    /**
     * Replaces the settings as a whole from JSON, whereas updateModeFromJson has the deserializer
     * update the existing mode in place.
     */
    fun applySettings(modeSettingsJson: String) {
        val newSettings: IdCaptureSettings = deserializer.settingsFromJson(modeSettingsJson)
        mode.applySettings(newSettings)
    }

    fun updateModeFromJson(modeJson: String) {
        deserializer.updateModeFromJson(mode, modeJson)
    }

    fun updateFeedback(feedback: IdCaptureFeedback) {
        mode.feedback = feedback
    }

    fun reset() {
        mode.reset()
    }

    /**
     * Drops pending capture and rejection results without touching the mode or its listener
     * registration.
     */
    fun cancelPendingEvents() {
        listener.reset()
    }

    companion object {
        @Throws(DataCaptureContextNotInitialized::class)
        fun create(
            emitter: Emitter,
            captureContext: FrameworksCaptureContext,
            creationData: IdCaptureModeCreationData,
            dataCaptureContext: DataCaptureContext,
            deserializer: IdCaptureDeserializer
        ): FrameworksIdCaptureMode {
            // The listener gets the creation data's mode id, so its events carry the same id that
            // this wrapper reports.
            val mode = FrameworksIdCaptureMode(
                FrameworksIdCaptureListener(
                    emitter,
                    creationData.modeId
                ),
                captureContext,
                deserializer
            )
            mode.deserializeMode(dataCaptureContext, creationData)
            return mode
        }
    }
}
