package ru.ps.voidmoon;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AAboutDescrTest {
    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName("ru.ps.vm", "");
        Intent in = new Intent(app, AAboutDescr.class).putExtra("miz", 3);
        ActivityController<AAboutDescr> c = Robolectric.buildActivity(AAboutDescr.class, in).setup();
        AAboutDescr a = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("finishing=" + a.isFinishing() + " reward=" + VoidMoonApplication.rewardHelper + " ad=" + VoidMoonApplication.adHelper);
        Robolectric.buildService(SGoogle.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(java.util.Arrays.toString(VoidMoonApplication.adHelper.getNames()) + " " + VoidMoonApplication.getLocalized(a, "miz_3_t") + "|" + VoidMoonApplication.getLocalized(a, "descr_miz_3"));
        System.out.println("head=" + ((VView) a.findViewById(R.id.head)).getText() + " text=" + ((TextView) a.findViewById(R.id.text)).getText());
    }
}
