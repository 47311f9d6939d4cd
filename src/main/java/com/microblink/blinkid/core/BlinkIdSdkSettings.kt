/*
 * Holds the SDK's license and resource-download settings, and lets them travel through an Android
 * Parcel. writeToParcel and Creator.createFromParcel must handle the fields in the same order,
 * with the same encodings. The static CREATOR field is how the platform finds the creator when it
 * rebuilds an instance.
 */
package com.microblink.blinkid.core

import android.os.Parcel
import android.os.Parcelable
import com.microblink.core.network.RequestTimeout

data class BlinkIdSdkSettings @JvmOverloads constructor(
    /**
     * License key for sdk to work.
     */
    val licenseKey: String,

    /**
     * Licensee.
     */
    val licensee: String? = null,

    /**
     * Indicates whether resources are downloaded to internal storage. The default value is true.
     */
    val downloadResources: Boolean = true,

    /**
     * Url to the storage on server where necessary data for processing is located.
     */
    val resourceDownloadUrl: String = "https://models.cdn.microblink.com/resources",

    /**
     * Folder where resources will be downloaded on the device.
     */
    val resourceLocalFolder: String = "microblink/blinkid",

    /**
     * Sets a value indicating how much time will be given for resource download request to complete.
     */
    val resourceRequestTimeout: RequestTimeout = RequestTimeout.DEFAULT,

    /**
     * Proxy URL for requests to Microblink.
     */
    val microblinkProxyUrl: String? = null
) : Parcelable {

    /**
     * Returns 0 because none of the fields is a file descriptor.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order written here is the exact order createFromParcel reads back. Reordering or
     * adding a field on only one side corrupts every value after it.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) = with(parcel) {
        writeString(licenseKey)
        writeString(licensee)
        // The Boolean is stored as an int, 1 for true and 0 for false, and read back as true for
        // any nonzero value.
        writeInt(if (downloadResources) 1 else 0)
        writeString(resourceDownloadUrl)
        writeString(resourceLocalFolder)
        // The timeout writes its own data inline, at this position, and RequestTimeout.CREATOR
        // reads it back from the same position.
        resourceRequestTimeout.writeToParcel(parcel, flags)
        writeString(microblinkProxyUrl)
    }

    class Creator : Parcelable.Creator<BlinkIdSdkSettings> {
        /**
         * The license key, URL and folder are asserted non-null on read, so a parcel carrying null
         * there throws. Licensee and proxy URL may stay null.
         */
        override fun createFromParcel(parcel: Parcel): BlinkIdSdkSettings {
            return BlinkIdSdkSettings(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readString()!!,
                parcel.readString()!!,
                RequestTimeout.CREATOR.createFromParcel(parcel),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<BlinkIdSdkSettings?> {
            return arrayOfNulls(size)
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<BlinkIdSdkSettings> = Creator()
    }
}
