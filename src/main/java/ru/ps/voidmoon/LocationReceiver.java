/*
 * Callback through which a location source passes each new fix to its owner.
 */
package ru.ps.voidmoon;

import android.location.Location;

public interface LocationReceiver {
    void onLocationChanged(Location location);
}
