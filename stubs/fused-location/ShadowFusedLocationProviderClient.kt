package standin.location

import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the fused location provider that the Google Play services app runs on a device and a
 * Robolectric device lacks: there the real client (play-services-location 21.3.0, which has no fallback)
 * fails its task at the Play services availability check (no signed com.google.android.gms package, no
 * service to bind) and never calls back. Used through @Config(shadows = …) in tests, it replaces only the
 * client's two location-update calls (on its internal class zzbi, the one LocationServices
 * .getFusedLocationProviderClient returns) and serves them from the platform LocationManager, as the
 * device service does: each fix of an enabled GPS or network provider (Robolectric's
 * ShadowLocationManager.simulateLocation) reaches the LocationCallback as a LocationResult on its looper.
 */
@Implements(className = "com.google.android.gms.internal.location.zzbi", isInAndroidSdk = false)
class ShadowFusedLocationProviderClient {
    private val manager get() = RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java)
    private val listeners = HashMap<LocationCallback, LocationListener>()

    @Implementation
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        listeners[callback] = listener
        for (provider in manager.getProviders(true).filter { it == LocationManager.GPS_PROVIDER || it == LocationManager.NETWORK_PROVIDER })
            manager.requestLocationUpdates(provider, request.intervalMillis, 0f, listener, looper ?: Looper.myLooper()!!)
        return Tasks.forResult(null)
    }

    @Implementation
    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
