/*
 * Exposes ID capture configuration as Kotlin properties over a native settings object, converting
 * document, scanner and duration types between public and native forms on each get and set. The
 * class keeps no setting values of its own. Every getter reads the native object afresh through
 * _impl, and every setter writes to it at once. Extra untyped options travel through setProperty
 * and getProperty, which route by key and by value type to typed native storage. Equality and
 * hashing are computed from these live reads, including every image type flag.
 */
package com.belritra.datacapture.id.capture

import com.belritra.datacapture.id.data.Duration
import com.belritra.datacapture.id.data.IdAnonymizationMode
import com.belritra.datacapture.id.data.IdFieldType
import com.belritra.datacapture.id.data.IdImageType
import com.belritra.datacapture.id.internal.module.settings.NativeIdCaptureSettings
import com.belritra.datacapture.tools.internal.sdk.NativeImpl
import com.belritra.datacapture.tools.internal.sdk.ProxyFunction

/**
 * Wraps the given native settings; all state lives in that object, reached through the adapter.
 */
class IdCaptureSettings(impl: NativeIdCaptureSettings) : IdCaptureSettingsProxy {

    companion object {
        private const val KEY_LICENSE_KEY = "licenseKey"
        private const val KEY_LICENSEE = "licensee"
        private const val KEY_LEGACY_VIEWFINDER = "legacyIDCaptureViewfinderStyle"
        private const val KEY_OVERLAY_ANIMATIONS = "overlayAnimationsEnabled"
    }

    /**
     * Sole holder of the native object; _impl and the image type flag accessors both go through
     * this adapter.
     */
    private val adapter = IdCaptureSettingsProxyAdapter(impl)

    /**
     * Builds settings on a freshly created native object, so a new instance starts from whatever
     * values that object carries.
     */
    constructor() : this(
        NativeIdCaptureSettings.create()
    )

    /**
     * A null native list reads back as an empty list, so callers never see null; the setter
     * converts the whole list and replaces the native one.
     */
    var acceptedDocuments: List<IdCaptureDocument>
        get() = _impl().acceptedDocuments?.let { toPublicImpl(it) } ?: emptyList()
        set(value) {
            _impl().setAcceptedDocuments(toNativeImpl(value))
        }

    var rejectedDocuments: List<IdCaptureDocument>
        get() = _impl().rejectedDocuments?.let { toPublicImpl(it) } ?: emptyList()
        set(value) {
            _impl().setRejectedDocuments(toNativeImpl(value))
        }

    var scanner: IdCaptureScanner
        get() = toPublicImpl(_impl().scannerType)
        set(value) {
            _impl().setScannerType(toNativeImpl(value))
        }

    var anonymizationMode: IdAnonymizationMode
        get() = _impl().anonymizationMode
        set(value) {
            _impl().setAnonymizationMode(value)
        }

    var rejectVoidedIds: Boolean
        get() = _impl().shouldRejectVoidedIds()
        set(value) {
            _impl().setRejectVoidedIds(value)
        }

    var decodeBackOfEuropeanDrivingLicense: Boolean
        get() = _impl().shouldDecodeEuropeanDlBack()
        set(value) {
            _impl().setDecodeEuropeanDlBack(value)
        }

    var rejectExpiredIds: Boolean
        get() = _impl().shouldRejectExpiredIds()
        set(value) {
            _impl().setRejectExpiredIds(value)
        }

    var rejectForgedAamvaBarcodes: Boolean
        get() = _impl().shouldRejectForgedAamvaBarcodes()
        set(value) {
            _impl().setRejectForgedAamvaBarcodes(value)
        }

    var rejectNotRealIdCompliant: Boolean
        get() = _impl().shouldRejectNotRealIdCompliant()
        set(value) {
            _impl().setRejectNotRealIdCompliant(value)
        }

    var rejectInconsistentData: Boolean
        get() = _impl().shouldRejectInconsistentData()
        set(value) {
            _impl().setRejectInconsistentData(value)
        }

    /**
     * Null passes straight through in both directions.
     */
    var rejectHolderBelowAge: Int?
        get() = _impl().shouldRejectHolderBelowAge()
        set(value) {
            _impl().setRejectHolderBelowAge(value)
        }

    /**
     * Null passes through in both directions, and a non-null native value is wrapped in a new
     * Duration on every read.
     */
    var rejectIdsExpiringIn: Duration?
        get() = _impl().shouldRejectIdsExpiringIn()?.let { Duration.forNativeImpl(it) }
        set(value) {
            _impl().setRejectIdsExpiringIn(value?.nativeImpl)
        }

    /**
     * Hands over the document's region together with its native form; the field type goes through
     * unchanged.
     */
    fun addAnonymizedField(document: IdCaptureDocument, fieldType: IdFieldType) {
        _impl().addAnonymizedField(document.region, document.toNativeDocument(), fieldType)
    }

    fun removeAnonymizedField(document: IdCaptureDocument, fieldType: IdFieldType) {
        _impl().removeAnonymizedField(document.region, document.toNativeDocument(), fieldType)
    }

    fun clearAnonymizedFields() {
        _impl().clearAnonymizedFields()
    }

    @ProxyFunction
    override fun getShouldPassImageTypeToResult(type: IdImageType): Boolean {
        return adapter.getShouldPassImageTypeToResult(type)
    }

    @ProxyFunction
    override fun setShouldPassImageTypeToResult(type: IdImageType, value: Boolean) {
        adapter.setShouldPassImageTypeToResult(type, value)
    }

    /**
     * Keys for the license key and licensee are first assigned to their dedicated native fields,
     * which needs value to be a String or the as cast throws ClassCastException. The value is then
     * also stored by its type, so such a key is written twice. A value that is neither String, Int
     * nor Boolean reaches no typed setter.
     */
    fun setProperty(key: String, value: Any) {
        when (key) {
            KEY_LICENSE_KEY -> _impl().licenseKey = value as String
            KEY_LICENSEE -> _impl().licensee = value as String
        }
        when (value) {
            is String -> _impl().setStringProperty(key, value)
            is Int -> _impl().setIntProperty(key, value)
            is Boolean -> _impl().setBoolProperty(key, value)
        }
    }

    /**
     * The legacy viewfinder and overlay animation keys always read as Boolean. Any other key tries
     * string, then int, then bool storage and returns the first non-null result, or null if none
     * holds it. For example, a key stored only via setIntProperty returns its Int once the string
     * lookup yields null.
     */
    fun getProperty(key: String): Any? {
        return when (key) {
            KEY_LICENSE_KEY -> _impl().licenseKey
            KEY_LICENSEE -> _impl().licensee
            KEY_LEGACY_VIEWFINDER -> _impl().getBoolProperty(key)
            KEY_OVERLAY_ANIMATIONS -> _impl().getBoolProperty(key)
            else -> _impl().getStringProperty(key)
                ?: _impl().getIntProperty(key)
                ?: _impl().getBoolProperty(key)
        }
    }

    /**
     * Compares through the public getters, so each check reads the native objects of both sides.
     * Property keys are compared through getProperty, and image flags over every IdImageType
     * entry.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is IdCaptureSettings) return false

        return acceptedDocuments == other.acceptedDocuments
            && rejectedDocuments == other.rejectedDocuments
            && scanner == other.scanner
            && anonymizationMode == other.anonymizationMode
            && rejectVoidedIds == other.rejectVoidedIds
            && decodeBackOfEuropeanDrivingLicense == other.decodeBackOfEuropeanDrivingLicense
            && rejectExpiredIds == other.rejectExpiredIds
            && rejectNotRealIdCompliant == other.rejectNotRealIdCompliant
            && rejectForgedAamvaBarcodes == other.rejectForgedAamvaBarcodes
            && rejectInconsistentData == other.rejectInconsistentData
            && rejectHolderBelowAge == other.rejectHolderBelowAge
            && rejectIdsExpiringIn == other.rejectIdsExpiringIn
            && getProperty(KEY_LICENSE_KEY) == other.getProperty(KEY_LICENSE_KEY)
            && getProperty(KEY_LICENSEE) == other.getProperty(KEY_LICENSEE)
            && getProperty(KEY_LEGACY_VIEWFINDER) == other.getProperty(KEY_LEGACY_VIEWFINDER)
            && getProperty(KEY_OVERLAY_ANIMATIONS) == other.getProperty(KEY_OVERLAY_ANIMATIONS)
            && IdImageType.entries.all { type ->
                getShouldPassImageTypeToResult(type) == other.getShouldPassImageTypeToResult(type)
            }
    }

    /**
     * Folds the same values that equals compares, so equal settings give equal hashes; a field
     * added to one method must be added to the other. Starting at 17, each step computes 31 *
     * result + hash, giving 527 + the accepted documents hash after the first step.
     */
    override fun hashCode(): Int {
        var result = 17
        result = 31 * result + acceptedDocuments.hashCode()
        result = 31 * result + rejectedDocuments.hashCode()
        result = 31 * result + scanner.hashCode()
        result = 31 * result + anonymizationMode.hashCode()
        result = 31 * result + rejectVoidedIds.hashCode()
        result = 31 * result + decodeBackOfEuropeanDrivingLicense.hashCode()
        result = 31 * result + rejectExpiredIds.hashCode()
        result = 31 * result + rejectNotRealIdCompliant.hashCode()
        result = 31 * result + rejectForgedAamvaBarcodes.hashCode()
        result = 31 * result + rejectInconsistentData.hashCode()
        // Null values contribute 0, matching equals, where two nulls compare equal.
        result = 31 * result + (rejectHolderBelowAge?.hashCode() ?: 0)
        result = 31 * result + (rejectIdsExpiringIn?.hashCode() ?: 0)
        result = 31 * result + (getProperty(KEY_LICENSE_KEY)?.hashCode() ?: 0)
        result = 31 * result + (getProperty(KEY_LICENSEE)?.hashCode() ?: 0)
        result = 31 * result + (getProperty(KEY_LEGACY_VIEWFINDER)?.hashCode() ?: 0)
        result = 31 * result + (getProperty(KEY_OVERLAY_ANIMATIONS)?.hashCode() ?: 0)
        // Iterates entries in declaration order, so the hash depends on that order as well as on
        // the flags.
        IdImageType.entries.forEach { type ->
            result = 31 * result + getShouldPassImageTypeToResult(type).hashCode()
        }
        return result
    }

    /**
     * Delegates to the adapter, so the properties and the proxy functions act on the same native
     * object.
     */
    @NativeImpl
    override fun _impl(): NativeIdCaptureSettings {
        return adapter._impl()
    }
}
