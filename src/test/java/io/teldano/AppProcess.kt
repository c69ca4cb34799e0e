package io.teldano

import android.app.Application
import android.content.pm.PackageManager

/**
 * What Android does when it starts the app's process, and Robolectric leaves until a provider is
 * first asked for: it creates each content provider that the manifest declares (here the
 * initialisers of WorkManager and Firebase), highest initOrder first.
 */
object AppProcess {
    /**
     * sortedByDescending is stable, so providers of equal initOrder keep the manifest's order. The
     * !! fails when an authority resolves to no provider.
     */
    fun installProviders(app: Application) {
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers
            .sortedByDescending { it.initOrder }
            .forEach { app.contentResolver.acquireContentProviderClient(it.authority)!!.close() }
    }
}
