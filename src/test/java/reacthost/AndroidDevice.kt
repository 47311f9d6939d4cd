package reacthost

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.ResolveInfo
import android.os.Bundle
import android.provider.CalendarContract
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService
import org.robolectric.Shadows.shadowOf

/** Plays the device's part on Robolectric: the apps and services the modules look for. */
fun Application.installPackage(packageName: String, version: Int = 1) {
    @Suppress("DEPRECATION")
    shadowOf(packageManager).installPackage(PackageInfo().apply {
        this.packageName = packageName
        versionCode = version
    })
}

/** A Play Store at the version the install referrer library needs, whose referrer service answers [referrer]. */
fun Application.installPlayStore(referrer: String) {
    installPackage("com.android.vending", 80837300)
    val service = ComponentName("com.android.vending",
        "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
    shadowOf(packageManager).addServiceIfNotPresent(service)
    shadowOf(packageManager).addIntentFilterForService(service,
        IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
    shadowOf(this).setComponentNameAndServiceForBindService(service, object : IGetInstallReferrerService.Stub() {
        override fun c(request: Bundle): Bundle = Bundle().apply { putString("install_referrer", referrer) }
    })
}

/** A calendar app that opens the insert-event screen. */
fun Application.installCalendarApp() {
    val calendar = ResolveInfo().apply {
        activityInfo = ActivityInfo().apply { packageName = "com.example.calendar"; name = "EditEvent" }
    }
    val insert = Intent(Intent.ACTION_INSERT).setData(CalendarContract.Events.CONTENT_URI)
    shadowOf(packageManager).addResolveInfoForIntent(insert, calendar)
}
