// Stand-in for the separate locations app (package ru.ps.locations) that ACityList asks for places:
// it answers the broadcast "ru.ps.showmelocation" (extra string2search) with "ru.ps.showplace",
// whose "fulldata" is the list of the cities of its own file (cities.txt beside this class) whose
// name contains the search text, or "error"/"errorstring" when the file cannot be read.
package ru.ps.locations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

import ru.ps.data.model.CityItem;

public class LocationSearchReceiver extends BroadcastReceiver {

    /** The city file, relative to the project directory the build and the start run in. */
    public static final String CITY_FILE = "stubs/ru/ps/locations/cities.txt";

    /** Registers the receiver on the application, as the installed app would receive the search. */
    public static void register(Context context) {
        context.getApplicationContext().registerReceiver(new LocationSearchReceiver(),
                new IntentFilter("ru.ps.showmelocation"));
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String search = intent.getStringExtra("string2search");
        search = search == null ? "" : search.trim().toLowerCase(Locale.ROOT);
        Intent answer = new Intent("ru.ps.showplace");
        ArrayList<CityItem> found = new ArrayList<CityItem>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(CITY_FILE), "UTF-8"))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] f = line.split("\\|");
                if (line.startsWith("#") || f.length < 5 || !f[0].toLowerCase(Locale.ROOT).contains(search)) continue;
                found.add(new CityItem(f[0], f[1], Double.parseDouble(f[2]), Double.parseDouble(f[3]), f[4]));
            }
            answer.putParcelableArrayListExtra("fulldata", found);
        } catch (IOException e) {
            answer.putExtra("error", true);
            answer.putExtra("errorstring", e.getMessage());
        }
        context.sendBroadcast(answer);
    }
}
