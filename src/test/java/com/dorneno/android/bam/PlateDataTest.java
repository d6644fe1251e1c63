/*
 * Robolectric tests that run whole lookups against a BolloService, which is started before each
 * test and stopped after it. lookUp drives Bam to start PlateData. The test then waits for the
 * captcha dialog, answers it with service.lastCode() or a wrong value, and checks what PlateData
 * shows. The lookup completes asynchronously, so every wait goes through waitFor, which idles the
 * main looper between polls.
 */
package com.dorneno.android.bam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import agenziaentrate.BolloService;

import com.dorneno.android.bolloauto.R;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Each lookup runs from Bam's proceed button through PlateData against the stand-in service. */
@RunWith(RobolectricTestRunner.class)
public class PlateDataTest {

    private BolloService service;

    @Before
    public void startService() throws Exception {
        // A new service per test gives each test its own sessions and codes.
        service = new BolloService();
    }

    @After
    public void stopService() {
        // Stopping the server frees its port, so the next test's service can bind it again.
        service.stop();
    }

    @Test
    public void carPlateFoundShowsPanelAndFormattedPlate() {
        PlateData plateData = lookUp("AB 123 CD", R.id.radio_auto);
        Dialog captcha = captchaDialog();
        // The captcha image must already be fetched and decoded into a bitmap before the code is
        // answered.
        assertNotNull(((BitmapDrawable) ((ImageView) captcha.findViewById(R.id.captcha_img)).getDrawable()).getBitmap());

        // lastCode is the code drawn for the latest captcha image, which is the one this dialog
        // shows.
        answer(captcha, service.lastCode());

        // Bam sends "AB123CD", and PlateData shows it spaced again as "AB 123 CD".
        assertEquals("AB 123 CD", ((TextView) plateData.findViewById(R.id.tvPlate)).getText().toString());
        // The result panel the service returns is loaded into the WebView, so its expiry and
        // amount appear in the loaded data.
        String panel = shadowOf((WebView) plateData.findViewById(R.id.webview)).getLastLoadData().data;
        assertTrue(panel.contains("<td class=\"scaddx\">04/2027</td>"));
        assertTrue(panel.contains("245,60"));
    }

    @Test
    public void motorcyclePlateFoundSendsMotorcycleCategory() {
        PlateData plateData = lookUp("XY1234", R.id.radio_moto);
        answer(captchaDialog(), service.lastCode());

        // The service matches plate and category together, so this plate is found only if the
        // motorcycle category was sent. It is formatted as "XY 1234".
        assertEquals("XY 1234", ((TextView) plateData.findViewById(R.id.tvPlate)).getText().toString());
    }

    @Test
    public void unknownPlateShowsNotFound() {
        PlateData plateData = lookUp("ZZ999ZZ", R.id.radio_auto);
        answer(captchaDialog(), service.lastCode());

        // The message replaces PlateData's whole content view with a single TextView.
        assertEquals("Targa non trovata", ((TextView) shadowOf(plateData).getContentView()).getText().toString());
    }

    @Test
    public void pageWithoutPanelShowsNotFound() {
        // An empty plate makes the service answer without a result panel, and PlateData reports
        // that the same way as an unknown plate.
        PlateData plateData = lookUp("", R.id.radio_auto);
        answer(captchaDialog(), service.lastCode());

        assertEquals("Targa non trovata", ((TextView) shadowOf(plateData).getContentView()).getText().toString());
    }

    @Test
    public void wrongCodeShowsWrongCaptcha() {
        PlateData plateData = lookUp("AB123CD", R.id.radio_auto);
        answer(captchaDialog(), "wrong");

        assertEquals("Codice di verifica errato. Riprovare.",
                ((TextView) shadowOf(plateData).getContentView()).getText().toString());
    }

    @Test
    public void unreachableServiceShowsErrorToast() {
        // With the service stopped the request fails, so PlateData reports it in a toast; the
        // captcha dialog still appears, and the typed code is never checked.
        service.stop();
        lookUp("AB123CD", R.id.radio_auto);
        answer(captchaDialog(), "ABCDE");

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Impossibile contattare il server"));
    }

    @Test
    public void cancelClosesTheScreen() {
        PlateData plateData = lookUp("AB123CD", R.id.radio_auto);

        captchaDialog().findViewById(R.id.cancel_button).performClick();

        assertTrue(plateData.isFinishing());
    }

    /** Types the plate in Bam, picks the vehicle, presses proceed and starts the PlateData asked for. */
    private static PlateData lookUp(String plate, int vehicle) {
        Bam bam = Robolectric.setupActivity(Bam.class);
        ((EditText) bam.findViewById(R.id.plate)).setText(plate);
        bam.findViewById(vehicle).performClick();
        bam.findViewById(R.id.proceed).performClick();
        // The shadow only records the start and launches nothing, so the recorded intent is fed
        // into a PlateData built here.
        return Robolectric.buildActivity(PlateData.class, shadowOf(bam).getNextStartedActivity()).setup().get();
    }

    private static Dialog captchaDialog() {
        // A dialog without captcha_img, or one not yet showing, doesn't count.
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.captcha_img) != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Types the code, presses OK and waits until the lookup's progress dialog is gone. */
    private static void answer(Dialog captcha, String code) {
        ((EditText) captcha.findViewById(R.id.captcha_text)).setText(code);
        captcha.findViewById(R.id.ok_button).performClick();
        // Taken right after the click, the latest dialog is the lookup's progress dialog, so
        // waiting for it to close waits for the lookup to end.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitFor(() -> !progress.isShowing());
    }

    private static void waitFor(BooleanSupplier condition) {
        // Polls for at most 20 seconds of wall time, then fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling runs the work posted to the main looper, such as results handed back by the
            // lookup; the 20 ms sleep lets other threads move on between polls.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }
}
