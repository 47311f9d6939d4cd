package reacthost

import com.facebook.react.bridge.Callback
import com.facebook.react.bridge.Promise

/** Plays the JavaScript side of a promise: records how a module settled it; as in React Native, only the first settling counts. */
class RecordingPromise : Promise {
    var settled = false
    var value: Any? = null
    var rejectCode: String? = null

    override fun resolve(value: Any?) {
        if (settled) return
        settled = true
        this.value = value
    }

    override fun reject(code: String, message: String?) {
        if (settled) return
        settled = true
        rejectCode = code
    }

    override fun reject(code: String, message: String?, throwable: Throwable?) = reject(code, message)
}

/** Plays a JavaScript callback: keeps the arguments it was invoked with. */
class RecordingCallback : Callback {
    var args: List<Any?>? = null

    override fun invoke(vararg args: Any?) {
        this.args = args.toList()
    }
}
