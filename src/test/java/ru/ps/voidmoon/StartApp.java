/*
 * Walks the app under native graphics, starting from its launcher activity and building each
 * activity that the previous one started, up to 20 screens. For each screen it prints the class
 * and marks one that finished during setup. It renders the decor view into a PNG named by step
 * number and simple class name, then runs every service the screen started before moving on. The
 * walk ends when no activity was started or after the twentieth screen.
 */
package ru.ps.voidmoon;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): starts the launcher activity of the manifest the way Android
 * does, then each activity that it starts in turn, printing each screen's class and writing a PNG
 * of it into target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // the separate locations app, installed beside this one
        CityListTest.installLocationsApp(RuntimeEnvironment.getApplication());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        File dir = new File("target/screens");
        dir.mkdirs();
        // The bound of 20 stops the walk when screens keep starting one another.
        for (int n = 1; intent != null && n <= 20; n++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("screen " + n + ": " + type.getName() + (activity.isFinishing() ? " (finished)" : ""));
            View root = activity.getWindow().getDecorView();
            // A decor view that has not been laid out has zero size, which createBitmap rejects.
            // Such a screen is printed but not saved.
            if (root.getWidth() > 0 && root.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(bitmap));
                try (FileOutputStream out = new FileOutputStream(new File(dir, n + "-" + type.getSimpleName() + ".png"))) {
                    // The quality value of 100 has no effect on PNG, which is lossless.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
            }
            // the services that the screen started run as Android would run them
            for (Intent service; (service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                // Each recorded service is created and given one start command, and the looper is
                // idled so its posted work runs before the next is taken. Services that these
                // services start are picked up by the same loop.
                Robolectric.buildService(Class.forName(service.getComponent().getClassName()).asSubclass(Service.class), service)
                        .create().startCommand(0, 1);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Only the next started activity is followed. Any others the screen started stay
            // queued and are taken in later rounds.
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
    }
}
