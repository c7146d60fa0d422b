/*
 * Builds the main menu. onCreate makes one button per entry of the parallel screens and labels
 * arrays and tags each button with its activity class. onClick reads that tag back to start the
 * screen. AMoment is started through getMomentIntent, which copies the stored position, date,
 * timezone and display settings into extras. The settings and language screens are started for a
 * result under requestSettings, so onActivityResult can re-arm notifications and rebuild this
 * screen. onSizeChanged sizes all button texts from the screen height.
 */
package ru.ps.voidmoon;

import static ru.ps.voidmoon.VoidMoonApplication.*;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Main screen. It opens every other screen, and a SENDER extra (from a notification, the widget
 * or another app) opens AMoment for that sender.
 */
public class ASummary extends BaseActivity implements View.OnClickListener {

    // request code of the settings and language screens; their results restart this screen
    public static final int requestSettings = 8787975;

    /**
     * Index i of screens pairs with labels[i]; onCreate reads labels by the screens index, so both
     * arrays must keep the same length and order.
     */
    private static final Class<?>[] screens = new Class<?>[] {AMoonInZodiacList.class, AMoonPhase.class, ANakshatras.class,
            APlanetHours.class, ASunday.class, ATattva.class, AMoment.class, APreferences.class, ALanguages.class};
    private static final String[] labels = new String[] {"Mooninzodiac", "Phases", "Nakshatra", "planethours", "sundayday",
            "tattva", "AMomentclass", "APreferencesclass", "ALanguagesclass"};

    /**
     * One slot per screen, all filled by the loop in onCreate.
     */
    private Button[] buttons = new Button[screens.length];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.asummary);
        super.onCreate(savedInstanceState);
        LinearLayout list = (LinearLayout)findViewById(R.id.llsummary);
        for (int i = 0; i < screens.length; i++) {
            buttons[i] = new Button(this);
            buttons[i].setText(getLocalized(this, labels[i]));
            buttons[i].setTextColor(Color.WHITE);
            buttons[i].setBackgroundColor(0x40ffffff);
            // The tag carries the target class, so one listener serves every button.
            buttons[i].setTag(screens[i]);
            buttons[i].setOnClickListener(this);
            list.addView(buttons[i]);
        }
        // the notification switches take effect now, as they do at boot
        if (!isFinishing()) BRAutoStart.armNotifications(this, prefs);
        Intent in = getIntent();
        // The null check on savedInstanceState keeps a recreated screen, after rotation or
        // recreate(), from opening AMoment a second time for the same SENDER.
        if (savedInstanceState == null && !isFinishing() && in.getStringExtra("SENDER") != null) {
            startActivity(getMomentIntent().putExtra("SENDER", in.getStringExtra("SENDER")));
        }
    }

    /**
     * AMoment gets the stored position and settings under the preference keys. Positions are kept
     * as degrees times 10^7 and passed as degrees.
     */
    private Intent getMomentIntent() {
        Intent intent = new Intent(this, AMoment.class);
        // Example: a stored 557558260 becomes 55.755826 degrees; with no stored position the value
        // is 0.0.
        intent.putExtra("latitude_", prefs.getLong("latitude_", 0) / 10000000.);
        intent.putExtra("longitude_", prefs.getLong("longitude_", 0) / 10000000.);
        intent.putExtra("haspositionini", prefs.getBoolean("haspositionini", false));
        intent.putExtra("NOTislocman", prefs.getBoolean("NOTislocman", true));
        intent.putExtra("NOTisdateman", prefs.getBoolean("NOTisdateman", true));
        intent.putExtra("NOTistzman", prefs.getBoolean("NOTistzman", true));
        // Without a stored date, the current time is passed.
        intent.putExtra("MANUALMS", prefs.getLong("date_", System.currentTimeMillis()));
        // 15 is the same default timezone index that BaseJobService uses for this key.
        intent.putExtra("MANUALTIMEZONE", prefs.getInt("timezone", 15));
        intent.putExtra("apasbefprit", prefs.getBoolean("apasbefprit", true));
        intent.putExtra("showjustseptenerplanets", prefs.getBoolean("showjustseptenerplanets", true));
        intent.putExtra("USEINDIA", prefs.getBoolean("USEINDIA", false));
        intent.putExtra("SUNDEGBASE", sunDegreeBase);
        return intent;
    }

    @Override
    public void onClick(View v) {
        Class<?> screen = (Class<?>)v.getTag();
        if (screen == AMoment.class) {
            startActivity(getMomentIntent());
        } else if (screen == APreferences.class || screen == ALanguages.class) {
            // Both screens share requestSettings, so onActivityResult handles them the same way.
            startActivityForResult(new Intent(this, screen), requestSettings);
        } else {
            startActivity(new Intent(this, screen));
        }
    }

    /**
     * A changed language (FORCERESTART) or text scale (SCALEFACTOR) is shown by building the
     * screen again.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Notifications are re-armed whenever either screen returns, whatever its result, because
        // its switches may have changed there.
        if (requestCode == requestSettings) BRAutoStart.armNotifications(this, prefs);
        // The screen is rebuilt only when the result carries one of the two markers; a cancelled
        // or empty result leaves it as it is.
        if (requestCode == requestSettings && resultCode == RESULT_OK && data != null
                && (data.getIntExtra("FORCERESTART", 0) == 1 || data.getBooleanExtra("SCALEFACTOR", false))) {
            recreate();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h) {
        // the button text takes the header height of the other screens, scaled by the text scale
        float size = (float)(h * Math.pow(goldenRatioInverse, 5) * 0.5 * scaleFactor);
        for (Button b : buttons) {
            b.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
        }
    }

    /**
     * Both overrides are empty, so this screen does nothing when BaseActivity calls them.
     */
    @Override
    protected void startAlphaAnim() {
    }

    @Override
    protected void stopAlphaAnim() {
    }
}
