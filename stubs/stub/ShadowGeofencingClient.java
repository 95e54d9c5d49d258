/*
 * Stand-in for Google Play services' geofencing, which these machines lack: a Robolectric shadow of
 * play-services-location's GeofencingClient, registered for the tests and the app's start in
 * src/test/resources/robolectric.properties. It keeps the request ids of the added geofences under
 * their pending intent, drops them when that intent is removed, and answers success.
 */
package stub;

import android.app.PendingIntent;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GeofencingClient.class)
public class ShadowGeofencingClient {
    private static final Map<PendingIntent, Set<String>> geofences = new HashMap<>();

    @Implementation
    protected Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        synchronized (geofences) {
            Set<String> ids = geofences.computeIfAbsent(pendingIntent, key -> new TreeSet<>());
            for (Geofence geofence : request.getGeofences()) {
                ids.add(geofence.getRequestId());
            }
        }
        // Completes at once and always succeeds, with no permission check; the Play services task
        // completes later and can fail.
        return Tasks.forResult(null);
    }

    @Implementation
    protected Task<Void> removeGeofences(PendingIntent pendingIntent) {
        synchronized (geofences) {
            geofences.remove(pendingIntent);
        }
        return Tasks.forResult(null);
    }

    /** The request ids of the geofences held under the pending intent. */
    public static Set<String> requestIds(PendingIntent pendingIntent) {
        synchronized (geofences) {
            return new TreeSet<>(geofences.getOrDefault(pendingIntent, new TreeSet<>()));
        }
    }
}
