/*
 * Main screen where the user types a license plate, picks car or motorbike and starts a lookup in
 * PlateData. onCreate sets up ads, analytics, the layout, a share button and the AppRater prompt;
 * the proceed button routes to onClick, which passes the cleaned plate and the vehicle type as
 * intent extras. The typed plate survives recreation: onSaveInstanceState stores it under
 * "licensePlate", and preloadLicensePlate writes it back from both onCreate and
 * onRestoreInstanceState.
 */
package com.dorneno.android.bam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.BannerView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorneno.android.bolloauto.R;

public class Bam extends Activity implements View.OnClickListener {
    Button btn;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AdinCube
        AdinCube.setAppKey("YOUR_ADINCUBE_APP_KEY");
        // Consent and interstitial setup happen here, before PlateData calls
        // AdinCube.Interstitial.show when it is created.
        AdinCube.UserConsent.ask(this);
        AdinCube.Interstitial.init(this);


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        setContentView(R.layout.main);

        // Must follow setContentView, since the banner view is looked up in the inflated layout.
        AdinCube.Banner.load((BannerView) findViewById(R.id.bannerView));

        RadioButton rb = (RadioButton) findViewById(R.id.radio_auto);
        // Flips the car option's checked state when the screen is built; onClick reads this same
        // radio to set the AUTO extra.
        rb.toggle();

        btn = (Button) findViewById(R.id.proceed);
        btn.setOnClickListener(this);

        ImageButton sb = (ImageButton) findViewById(R.id.share);
        sb.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // share button analytics tracker
                Bundle params = new Bundle();
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "Share-Button");
                params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "Share-Button");
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);

                Intent sharingIntent = new Intent(
                        android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
                        "BolloAuto per android");
                sharingIntent
                        .putExtra(
                                android.content.Intent.EXTRA_TEXT,
                                "Tieni sotto controllo i costi e le scadenze della tassa di proprietà della tua autovettura con BolloAuto. http://www.app-developer.example/bolloauto-android/");
                // The chooser lets the user pick the target app on every share.
                startActivity(Intent.createChooser(sharingIntent, "Condividi"));
            }
        });

        // The bundle is null on a fresh start, so nothing is filled in; after recreation
        // onRestoreInstanceState sets the same saved text again.
        preloadLicensePlate(savedInstanceState);

        // show the rate dialog
        AppRater.app_launched(this);

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        preloadLicensePlate(savedInstanceState);
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        EditText et = (EditText) findViewById(R.id.plate);
        // The key must match the one read in preloadLicensePlate.
        savedInstanceState.putString("licensePlate", et.getText().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void preloadLicensePlate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            String licensePlate = savedInstanceState.getString("licensePlate");
            EditText et = (EditText) findViewById(R.id.plate);
            et.setText(licensePlate);
        }
    }

    public void onClick(View v) {
        EditText et = (EditText) findViewById(R.id.plate);
        // Every space is removed, so "AB 123 CD" is sent as "AB123CD"; PlateData upper-cases it
        // before posting.
        String plate = et.getText().toString().replaceAll(" ", "");
        RadioButton rb = (RadioButton) findViewById(R.id.radio_auto);
        Intent intent = new Intent(this, PlateData.class);
        intent.putExtra(PlateData.PLATE, plate);
        // True selects the car category in PlateData's request, false the motorbike one.
        intent.putExtra(PlateData.AUTO, rb.isChecked());
        startActivity(intent);
    }
}
