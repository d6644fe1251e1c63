/*
 * Robolectric tests that drive the Bam activity through its views. setupActivity creates and
 * resumes a new instance, clicks go through performClick, and started activities are read back in
 * order from the shadow. Analytics events are counted as log lines under the FirebaseAnalytics
 * tag, which logEvent writes one per event. The rating test counts on each setupActivity call
 * within one test being a further launch of the app.
 */
package com.dorneno.android.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;

import com.dorneno.android.bolloauto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BamTest {

    @Test
    public void startScreenPreselectsCar() {
        Bam bam = Robolectric.setupActivity(Bam.class);

        assertTrue(((RadioButton) bam.findViewById(R.id.radio_auto)).isChecked());
        assertFalse(((RadioButton) bam.findViewById(R.id.radio_moto)).isChecked());
    }

    @Test
    public void proceedOpensPlateDataWithPlateAndVehicle() {
        Bam bam = Robolectric.setupActivity(Bam.class);
        ((EditText) bam.findViewById(R.id.plate)).setText("AB 123 CD");

        bam.findViewById(R.id.proceed).performClick();
        // getNextStartedActivity takes the intent off the queue, so the later call reads the
        // second start and not this one.
        Intent car = shadowOf(bam).getNextStartedActivity();
        assertEquals(PlateData.class.getName(), car.getComponent().getClassName());
        // The spaces typed in the plate are stripped: "AB 123 CD" arrives as "AB123CD".
        assertEquals("AB123CD", car.getStringExtra(PlateData.PLATE));
        assertTrue(car.getBooleanExtra(PlateData.AUTO, false));

        ((RadioButton) bam.findViewById(R.id.radio_moto)).performClick();
        bam.findViewById(R.id.proceed).performClick();
        // With the motorcycle chosen, AUTO must be false; the default of true makes a missing
        // extra fail the check.
        assertFalse(shadowOf(bam).getNextStartedActivity().getBooleanExtra(PlateData.AUTO, true));
    }

    @Test
    public void shareStartsChooserAroundText() {
        Bam bam = Robolectric.setupActivity(Bam.class);

        bam.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(bam).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual ACTION_SEND intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("BolloAuto"));
        // One share must log exactly one analytics event.
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }

    @Test
    public void ratingDialogFromSecondLaunchUntilDeclined() {
        Robolectric.setupActivity(Bam.class);
        // The first launch shows no rating dialog.
        assertNull(ShadowDialog.getLatestDialog());

        Robolectric.setupActivity(Bam.class);
        // From the second launch the dialog appears; asking to be reminded lets it come back on
        // the next launch.
        click(ShadowDialog.getLatestDialog(), "Ricordamelo in futuro");

        Bam bam = Robolectric.setupActivity(Bam.class);
        click(ShadowDialog.getLatestDialog(), "Recensisci Bollo Auto & Moto");
        // Choosing to review opens the app's store page through a market URI built from its
        // package name.
        assertEquals("market://details?id=com.dorneno.android.bolloauto",
                shadowOf(bam).getNextStartedActivity().getDataString());

        Robolectric.setupActivity(Bam.class);
        Dialog declined = ShadowDialog.getLatestDialog();
        click(declined, "No, grazie");

        Robolectric.setupActivity(Bam.class);
        // After "No, grazie" a launch shows no new dialog, so the latest dialog is still the
        // declined one.
        assertEquals(declined, ShadowDialog.getLatestDialog());
        // Three events are expected over the five launches and three dialog clicks.
        assertEquals(3, ShadowLog.getLogsForTag("FirebaseAnalytics").size());
    }

    @Test
    public void typedPlateSurvivesRecreation() {
        // Keeping the controller lets recreate() destroy and rebuild the activity while passing on
        // its saved instance state.
        ActivityController<Bam> controller = Robolectric.buildActivity(Bam.class).setup();
        ((EditText) controller.get().findViewById(R.id.plate)).setText("AB123CD");

        controller.recreate();

        assertEquals("AB123CD",
                ((EditText) controller.get().findViewById(R.id.plate)).getText().toString());
    }

    /** Clicks the button with the given text in the rating dialog, which is shown and not yet used. */
    private static void click(Dialog dialog, String text) {
        assertTrue(dialog.isShowing());
        // Only the direct children of the first view inside the content are searched, so a button
        // nested deeper is never found.
        ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < buttons.getChildCount(); i++) {
            if (buttons.getChildAt(i) instanceof Button
                    && text.equals(((Button) buttons.getChildAt(i)).getText().toString())) {
                buttons.getChildAt(i).performClick();
                return;
            }
        }
        // If no button has exactly this text, the test fails.
        throw new AssertionError("no button " + text);
    }
}
