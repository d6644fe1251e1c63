/*
 * Looks up a vehicle's tax data on a remote service for the plate and vehicle type passed by Bam,
 * with the user solving the site's captcha. onCreate installs a TLSSocketFactory as the HTTPS
 * default and a process-wide cookie manager, then runs Connection: its background step loads the
 * form page for a session cookie and fetches the captcha image, and its UI step shows the image in
 * a dialog. Confirming the dialog calls loadData, which posts the form on a plain thread and hands
 * the page back to the UI thread through mHandler. There setupView picks a layout: not found,
 * wrong captcha, or the result panel in a WebView beside the formatted plate. The progressDialog
 * field is shared: startProgressDialog replaces it, and onPostExecute and the runnables dismiss
 * whichever one is current.
 */
package com.dorneno.android.bam;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.adincube.sdk.AdinCube;
import com.adincube.sdk.BannerView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.dorneno.android.bolloauto.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.client.ClientProtocolException;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PlateData extends Activity {

	public static final String PLATE = "plate";
	public static final String AUTO = "auto";
	private static final String CAPTCHA_URL = 
			"https://www1.agenziaentrate.gov.it/servizi/bollo/calcolo/captcha.php?type=i";
    private static final String SUBMIT_URL = 
			"https://www1.agenziaentrate.gov.it/servizi/bollo/calcolo/propostapagamentosemplice.htm";
    private static final String CAPTCHA_PAGE_URL = 
    		"https://www1.agenziaentrate.gov.it/servizi/bollo/calcolo/RichiestaPagamentoSemplice.htm";
    private static final String TAG = PlateData.class.getName();
    private FirebaseAnalytics mFirebaseAnalytics;

	private ProgressDialog progressDialog;
	/**
	 * Created while the activity is built on the main thread, so the runnables posted to it run on
	 * the UI thread, where dialogs and views may be touched.
	 */
	final Handler mHandler = new Handler();
	/**
	 * Written by the loadData worker thread and read by mUpdateResults; it stays null when the
	 * server answers with a non-200 code.
	 */
	private String page;
	private Exception exception;
	private volatile boolean dontshowadsanymore = false;
	private boolean showAdMob = false;
	
	/**
	 * setupView treats a null page as not found, so a failed status code still dismisses the
	 * progress dialog and shows a layout.
	 */
	final Runnable mUpdateResults = new Runnable() {
		public void run() {
			progressDialog.dismiss();
			setupView(page);		
		}
	};
	
	final Runnable mShowException = new Runnable() {

		@Override
		public void run() {
			progressDialog.dismiss();
			showErrorMessage();
		}		
    };
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

		setContentView(R.layout.view_info);

		BannerView banner = (BannerView) findViewById(R.id.bannerView);
        AdinCube.Interstitial.show(this);

		Bundle extras = getIntent().getExtras();
	    String licensePlate = extras.getString(PlateData.PLATE);
	    boolean isAuto = extras.getBoolean(PlateData.AUTO);

	    // use TLSSocketFactory for all HTTPS connections
        try {
            // Installed globally before any request; if building the factory fails, the error is
            // only logged and connections keep the platform default.
            HttpsURLConnection.setDefaultSSLSocketFactory(
                    new TLSSocketFactory());
        } catch (Exception exc) {
            Log.e(TAG, "", exc);
        }
	    
	    CookieManager cookieManager = new CookieManager();
    	cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);
        // HttpURLConnection consults the default CookieHandler, so the session cookie set by the
        // form page goes out with the captcha and submit requests.
        CookieHandler.setDefault(cookieManager);

        // getCaptcha runs off the UI thread; the rest of the lookup only starts from the dialog's
        // OK button.
        new Connection(licensePlate, isAuto).execute();
    }

	@Override
	public void onStart() {
        super.onStart();
    }

	@Override
    public void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
    	super.onResume();
    }

	private Bitmap getCaptcha(String licensePlate, boolean auto) {
		try {
			// load the form page first so the session cookie is set
			HttpsURLConnection urlConnection = (HttpsURLConnection) new URL(CAPTCHA_PAGE_URL).openConnection();
			urlConnection.getContent();
			urlConnection.disconnect();
			
			// then fetch the captcha image
			urlConnection = (HttpsURLConnection) new URL(CAPTCHA_URL).openConnection();
			InputStream in = new BufferedInputStream(urlConnection.getInputStream());
			// decodeStream gives null for data it cannot decode, and any exception also returns
			// null; onPostExecute then shows the dialog with no image.
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			urlConnection.disconnect();
			return bitmap;
		} catch (Exception exception) {
	    	Log.e(TAG, "", exception);
		}
		return null;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private boolean isNotFound(String content) {
    	if (content == null || content.equals("")) {
    		return true;
    	} else {
    		return (content.contains("operazione non effettuabile") | 
    				content.contains("Targa non trovata"));
    	}    	
    }

	private static String returnMatch(String content, String regex) {
		final Pattern pattern = Pattern.compile(regex);
		final Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {
			try {
				// group(1) throws when the regex has no capture group; that case ends as "", the
				// same as a failed match.
				return matcher.group(1);
			} catch (Exception exception) {
				Log.e(TAG, "", exception);
				return "";
			}
		} else {
			return "";
		}
	}
	
	private void setupView(String content) {
		
		// Checked first, so a null page from getHtmlPage never reaches Jsoup or the contains calls
		// below.
		if (isNotFound(content)) {
			setContentView(R.layout.not_found);
			return;
		}
		
		Document doc = Jsoup.parse(content);
		Element form = doc.getElementsByClass("panel-body").first();
			    
	    String plateCode = returnMatch(content, "Targa del veicolo: <strong>([\\w|\\d]*)</strong>");
	    returnMatch(content, "<th class=\"scadsin\">Scadenza:</th>[\\s]*<td class=\"scaddx\">([0-9]{2}/[0-9]{4})</td>");

	    // Tested before the missing-panel check so that a rejected captcha shows the retry layout
	    // rather than not found.
	    if (content.contains("Il campo Codice di sicurezza")) {
	    	Log.e(TAG, "WRONG CAPTCHA");
        	setContentView(R.layout.wrong_captcha);
	    	return;
	    }

	    // A page without the result panel has nothing to show either.
	    if (form == null) {
	    	setContentView(R.layout.not_found);
	    	return;
	    }
	    
	    // Seven characters split 2-3-2, so "AB123CD" becomes "AB 123 CD"; 3 to 6 or more than 7
	    // get one space after two, so "AB1234" becomes "AB 1234"; two or fewer, including "" when
	    // the regex found nothing, stay as they are.
	    if (plateCode.length() == 7) {
	    	plateCode = plateCode.substring(0, 2) + " " + 
	    			plateCode.substring(2, 5) + " " + plateCode.substring(5, 7);
	    } else if (plateCode.length() > 2) {
	    	plateCode = plateCode.substring(0, 2) + " " + 
	    			plateCode.substring(2, plateCode.length());    	
	    }
	    
	    WebView webView = (WebView) findViewById(R.id.webview);
        // Only the inner HTML of the first "panel-body" element is shown, not the whole page.
        webView.loadData(form.html(), "text/html", null);
        
        TextView textView = (TextView) findViewById(R.id.tvPlate);
        textView.setText(plateCode);	    

	}
	
	private void loadData(final String licensePlate, final boolean auto, final String captchaSolution) {
		startProgressDialog();
		// Results go back through mHandler because this thread must not touch views or dialogs.
		Thread thread = new Thread() {
		    @Override
		    public void run() {
		    	try {
		    		page = getHtmlPage(licensePlate, auto, captchaSolution);
		    	} catch (Exception exception) {
		    		PlateData.this.exception = exception;
		    		mHandler.post(mShowException);
		    		return;
		    	}
		        mHandler.post(mUpdateResults);
		    }
		};

		thread.start();  
	}

	private void showErrorMessage() {
		Toast.makeText(this, "Impossibile contattare il server dell'Agenzia delle Entrate. Riprovare pi\u00F9 tardi...",
		        Toast.LENGTH_LONG).show();
	}
	
	private class Connection extends AsyncTask<Void, Void, Bitmap> {
		Dialog dialog;
		String licensePlate;
		boolean auto;

		public Connection(String licensePlate, boolean auto) {
			this.licensePlate = licensePlate;
			this.auto = auto;
		}

		@Override
		protected void onPreExecute() {
			dialog = new Dialog(PlateData.this);
			dialog.setTitle("Codice di verifica");
			dialog.setContentView(R.layout.captcha);
			dialog.setCancelable(false);
			dialog.setCanceledOnTouchOutside(false);
			// The progress dialog covers the captcha fetch and is dismissed in onPostExecute.
			startProgressDialog();
			Button ok = (Button) dialog.findViewById(R.id.ok_button);
			Button cancel = (Button) dialog.findViewById(R.id.cancel_button);
			final EditText et = (EditText) dialog.findViewById(R.id.captcha_text);
			ok.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                     // Sent as typed, without trimming or checks; setupView later recognises the
                     // server's wrong-captcha reply.
                     final String captchaSolution = et.getText().toString();
                     dialog.dismiss();
                     loadData(licensePlate, auto, captchaSolution);
                }
            });
			
			cancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                	finish();
                }
            });			
		}

		@Override
		protected void onPostExecute(final Bitmap bitmap) {
			ImageView image = (ImageView) dialog.findViewById(R.id.captcha_img);
			image.setImageBitmap(bitmap);
			// Dismissed before the captcha dialog shows; on OK, loadData starts a fresh progress
			// dialog.
			progressDialog.dismiss();
			dialog.show();
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			return getCaptcha(licensePlate, auto);
		}
	}

	private void startProgressDialog() {
		progressDialog = new ProgressDialog(PlateData.this);
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.setMessage("Caricamento dati dal server. Attendere...");
		progressDialog.show();
	}
	
	private String getHtmlPage(String licensePlate, boolean isAuto, String captcha)
			throws ClientProtocolException, IOException {
		HttpsURLConnection connection = (HttpsURLConnection) (new URL(SUBMIT_URL)).openConnection();
		connection.setDoOutput(true);  
		connection.setRequestMethod("POST");  
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");  
		
		// HashMap has no fixed order, so the body reads like
		// targa=AB123CD&categoria=01-autoveicolo&inCaptchaChars=x7k with its fields in any order;
		// only the values are URL-encoded.
		Map<String, String> fields = new HashMap<String, String>();
	    fields.put("targa", licensePlate.toUpperCase());
	    fields.put("categoria", (isAuto)?"01-autoveicolo":"02-motoveicolo");
	    fields.put("inCaptchaChars", captcha);
	    String data = "";
	    int count = 0;
	    // Opening the output stream sends the request setup, so setDoOutput and the POST method
	    // must already be set.
	    DataOutputStream dos = new DataOutputStream(connection.getOutputStream());  
	    
	    for (Object key : fields.keySet()) {
	        if (count != 0) {
	            data += "&";
	        }
	        data += key + "=" + URLEncoder.encode(fields.get(key), "UTF-8");
	        count++;
	    }
	    	   
	    // write params
	    dos.writeBytes(data);  
	    dos.flush();
	    dos.close();

	    int response = connection.getResponseCode(); 
	    String page = null;
	    
	    try {
		    // Any other status leaves page null, which setupView shows as not found.
		    if (response == HttpURLConnection.HTTP_OK) {
			    BufferedReader in = new BufferedReader(
			                        new InputStreamReader(connection.getInputStream()));
			    String buffer = null;
			    StringBuilder content = new StringBuilder();
			    while ((buffer = in.readLine()) != null) {
			    	content.append(buffer + "\n");
			    } 
			    in.close();
			    page = content.toString();
		    }
	    } finally {
	    	// Runs even when reading throws; that exception still reaches loadData's catch.
	    	connection.disconnect();
	    }
        
		return page;
	}
	
    static final String COOKIES_HEADER = "Set-Cookie";

    static CookieManager msCookieManager = new CookieManager();
}
