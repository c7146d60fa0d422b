/*
 * Checks that the map screen's Save button returns, with RESULT_OK, the centre of the map: first
 * the position the screen opened on, then the spot the camera was moved to. The save helper reads
 * the two doubles back from the result intent, where -1 marks an extra that is missing.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The map screen: Save returns the centre of the map, where the camera was moved to.
 */
@RunWith(RobolectricTestRunner.class)
public class MapTest {

    private static double[] save(AGMap map) {
        map.findViewById(R.id.btnsave).performClick();
        Intent result = shadowOf(map).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(map).getResultCode());
        return new double[] {result.getDoubleExtra("latitudegooglemap", -1), result.getDoubleExtra("longitudegooglemap", -1)};
    }

    @Test
    public void saveReturnsTheCentreOfTheMap() {
        Intent in = new Intent(RuntimeEnvironment.getApplication(), AGMap.class)
                .putExtra("latitudegooglemap", 10.0).putExtra("longitudegooglemap", 20.0)
                .putExtra("latitudegooglemapcur", 48.8566).putExtra("longitudegooglemapcur", 2.3522);
        // Without currentpositionormanual, the map opens on the latitudegooglemapcur and
        // longitudegooglemapcur coordinates, which is the 48.8566 latitude checked below.
        AGMap map = Robolectric.buildActivity(AGMap.class, in).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // the map opens on the current position
        assertEquals(48.8566, save(map)[0], 0);

        // the user moves the map to Tokyo
        map = Robolectric.buildActivity(AGMap.class, in.putExtra("currentpositionormanual", false)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20.0, save(map)[1], 0);
        SupportMapFragment fragment = (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapContainer);
        // getMapAsync hands over the map once it is ready. Idling the main looper afterwards runs
        // the callback and the camera move before Save reads the centre.
        fragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(35.6762, 139.6503), 12));
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        double[] centre = save(map);
        // The comparison is exact: the returned centre must be the camera target as it was set.
        assertEquals(35.6762, centre[0], 0);
        assertEquals(139.6503, centre[1], 0);
    }
}
