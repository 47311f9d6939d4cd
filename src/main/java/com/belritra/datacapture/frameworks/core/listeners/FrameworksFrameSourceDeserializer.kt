/*
 * Relays the core deserializer's completion callback to the frameworks layer, passing each newly
 * deserialized frame source to the shared handler.
 */
package com.belritra.datacapture.frameworks.core.listeners

import com.belritra.datacapture.core.json.JsonValue
import com.belritra.datacapture.core.source.FrameSource
import com.belritra.datacapture.core.source.serialization.FrameSourceDeserializer
import com.belritra.datacapture.core.source.serialization.FrameSourceDeserializerListener
import com.belritra.datacapture.frameworks.core.source.FrameSourceHandler

class FrameworksFrameSourceDeserializer(
    private val frameSourceHandler: FrameSourceHandler,
) : FrameSourceDeserializerListener {
    override fun onFrameSourceDeserializationFinished(
        deserializer: FrameSourceDeserializer,
        frameSource: FrameSource,
        json: JsonValue
    ) {
        // Forwards the frame source together with the JSON it was built from, unchanged; the
        // deserializer argument is ignored.
        frameSourceHandler.onNewFrameSourceDeserialized(frameSource, json)
    }
}
