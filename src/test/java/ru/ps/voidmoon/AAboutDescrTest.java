/*
 * Drives the description screen through SyncTest's shared helpers, with a temporary folder as the
 * Drive root. The first test pages through signs 3, 4 and 2 and saves an edited text for sign 2.
 * The second stops the sync service while the editor is open and checks that the screen still
 * responds to each sync answer. The rule gives each test a fresh folder, and both install into it
 * first, so nothing one test writes is seen by the next.
 */
package ru.ps.voidmoon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ru.ps.voidmoon.SyncTest.click;
import static ru.ps.voidmoon.SyncTest.text;

import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The description screen: stepping through the moon signs and saving an edited text (signed out,
 * so the text stays on this device).
 */
@RunWith(RobolectricTestRunner.class)
public class AAboutDescrTest {

    @Rule
    public TemporaryFolder drive = new TemporaryFolder();

    @Test
    public void stepsThroughTheSignsAndKeepsAnEditedText() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SyncTest.install(drive.getRoot());
        AAboutDescr a = SyncTest.open(3);
        VView head = (VView) a.findViewById(R.id.head);
        // Heading and body are compared with the localized resource strings for index 3, so the
        // test holds in whatever language the app resolves.
        assertEquals(VoidMoonApplication.getLocalized(app, "miz_3_t"), head.getText());
        assertEquals(VoidMoonApplication.getLocalized(app, "descr_miz_3"), text(a));
        click(a, R.id.btnf);
        assertEquals(VoidMoonApplication.getLocalized(app, "descr_miz_4"), text(a));
        click(a, R.id.btnb);
        click(a, R.id.btnb);
        // Two steps back from 4 land on 2, so btnf and btnb each move by exactly one sign.
        assertEquals(VoidMoonApplication.getLocalized(app, "miz_2_t"), head.getText());

        // not signed in: "edit anyway", then save
        click(a, R.id.btnimprovetranslation);
        SyncTest.answer(AlertDialog.BUTTON_POSITIVE);
        // The editor opens with the current text for sign 2, not a blank field, so a save replaces
        // that text.
        assertEquals(VoidMoonApplication.getLocalized(app, "descr_miz_2"), ((EditText) a.findViewById(R.id.edittext)).getText().toString());
        SyncTest.save(a, "Virgo, my way");
        assertEquals("Virgo, my way", text(a));
        // The edit is stored in preferences under a key built from the descriptions name, the sign
        // and the language; the test only requires that the stored JSON contains it.
        assertTrue(VoidMoonApplication.getPrefs(a).getString("PREFIX_DATA_descr.miz_2.en__.json", "").contains("Virgo, my way"));

        // away and back: the edited text is shown again, the others come from the database
        click(a, R.id.btnf);
        assertEquals(VoidMoonApplication.getLocalized(app, "descr_miz_3"), text(a));
        click(a, R.id.btnb);
        // Returning to sign 2 shows the edit again, so the stored override outlives leaving the
        // page, while sign 3 still shows the database text.
        assertEquals("Virgo, my way", text(a));
        SyncTest.close();
    }

    @Test
    public void syncAfterTheSyncServiceStoppedLeavesTheScreenWorking() throws Exception {
        SyncTest.install(drive.getRoot());
        AAboutDescr a = SyncTest.open(3);
        click(a, R.id.btnimprovetranslation);
        SyncTest.answer(AlertDialog.BUTTON_POSITIVE);
        // the system stops the sync service while the editor is open
        SyncTest.service.destroy();
        // Runs the sync dialog once for each answer button after the service is gone; every round
        // interrupts and then expects lineView to be visible still.
        for (int button : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL}) {
            click(a, R.id.btnimprovetranslationsyncgoogledrive);
            SyncTest.answer(button);
            click(a, R.id.btninterrupt);
            assertEquals(View.VISIBLE, a.findViewById(R.id.lineView).getVisibility());
        }
        // This test tears the screen down through SyncTest.screen directly, while the first uses
        // SyncTest.close.
        SyncTest.screen.pause().stop().destroy();
    }
}
