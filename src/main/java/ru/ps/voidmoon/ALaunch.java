/*
 * Routing screen that starts the next activity and closes itself at once. With no language set it
 * opens ALanguages with langStartedFromMain set to 1. Otherwise it opens ASummary and forwards a
 * non-null SENDER extra.
 */
package ru.ps.voidmoon;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ALaunch extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        launchTarget();
        // Finishing right after startActivity keeps this screen out of the back stack.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void launchTarget() {
        Intent intent = new Intent();
        if (VoidMoonApplication.noDataFound.equals(VoidMoonApplication.currentLangName)) {
            intent = new Intent(this, ALanguages.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(VoidMoonApplication.langStartedFromMain, 1);
        } else {
            Intent current = this.getIntent();
            intent = new Intent(this, ASummary.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            if (current.hasExtra("SENDER")) {
                String sender =  current.getStringExtra("SENDER");
                if (sender != null)
                    intent.putExtra("SENDER", sender);
            }
        }
        startActivity(intent);
    }

}
