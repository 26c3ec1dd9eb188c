/*
 * Runs device pairing inside a WebView that opens the URL from the "url" extra, after clearing
 * WebView cookies. After each page finishes, it injects a script resource and exposes JsBridge to
 * page scripts. When the page reports a Google button, a dialog offers either a normal sign-in in
 * the WebView or a native Google sign-in. The native path fetches an auth config (cookies,
 * postURL, CSRF token, client ID), launches the sign-in activity, posts the returned ID token, and
 * loads the server's continue URL. When the page sends a pair code, either the device form is
 * shown and its validated values are submitted, or pairing completes at once with no device
 * details. pairCode, postUrl, csrfToken, cookieManager and signInDialog are shared between these
 * steps, and each step relies on the one before it having filled them.
 */
package im.tny.segvault.clouttery;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.JsonWriter;
import android.view.Menu;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.json.JSONObject;

public class PairingActivity extends ServiceBoundActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * startGoogleSignIn may perform the network fetch in fetchAuthConfig, so it runs from
     * doInBackground and not from the click handler.
     */
    private class GoogleSignInTask extends BackgroundTask<Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {
            return startGoogleSignIn();
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Only failure closes the dialog. On success the dialog keeps its loading frame until
            // GoogleAuthTask finishes and dismisses it.
            if(!success && signInDialog != null)
                signInDialog.dismiss();
        }

        public GoogleSignInTask() {
            super();
        }
    }

    /**
     * Posts the Google ID token as JSON of the form {"idToken": ...} to postUrl. It sends the CSRF
     * token and the cookies saved by fetchAuthConfig, and keeps the server's continueURL for the
     * WebView.
     */
    private class GoogleAuthTask extends BackgroundTask<Boolean> {
        String continueUrl;
        String idToken;

        @Override
        protected Boolean doInBackground(Void... params) {
            // postUrl stays empty until fetchAuthConfig succeeds, so a failed config fetch ends up
            // here as a failure.
            if(postUrl.isEmpty()) // can't do the authorization because we have no URL
                return false;
            HttpURLConnection conn = null;
            try {
                // Create connection
                conn = (HttpURLConnection) new URL(postUrl).openConnection();
                // Connection timeout is 10 s on a constrained network and 5 s otherwise.
                if (NetworkUtils.isConstrained(Program.getAppContext()))
                    conn.setConnectTimeout(10000);
                else
                    conn.setConnectTimeout(5000);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("X-CSRF-Token", csrfToken);
                // Only cookies from the last fetchAuthConfig response are present, because that
                // method empties the store before adding them.
                if(cookieManager.getCookieStore().getCookies().size() > 0) {
                    // Send the stored cookies, joined with ';'
                    conn.setRequestProperty("Cookie", TextUtils.join(";",  cookieManager.getCookieStore().getCookies()));
                }

                conn.setDoOutput(true);
                conn.setDoInput(true);

                // Send the request body
                StringWriter swriter = new StringWriter();
                BufferedWriter bwriter = new BufferedWriter(swriter);
                JsonWriter jwriter = new JsonWriter(bwriter);
                jwriter.beginObject();
                jwriter.name("idToken").value(idToken);
                jwriter.endObject();
                jwriter.close();
                byte[] content = swriter.toString().getBytes("UTF-8");

                // The chunk length equals the whole body, so the request goes out as a single
                // chunk.
                conn.setChunkedStreamingMode(content.length);

                OutputStream output = new BufferedOutputStream(conn.getOutputStream());

                output.write(content);

                output.close();

                // A first IOException triggers one more attempt; if that also fails, the exception
                // reaches the outer catch and the task reports false.
                int responseCode;
                try {
                    responseCode = conn.getResponseCode();
                } catch (IOException e) {
                    // retry once
                    responseCode = conn.getResponseCode();
                }

                // A non-200 response is read from the error stream and parsed the same way. A body
                // that is not JSON or has no continueURL throws, which is caught below as a
                // failure.
                InputStream responseStream = responseCode == HttpURLConnection.HTTP_OK ? conn.getInputStream() :
                        conn.getErrorStream();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(responseStream));
                String inputLine;
                StringBuffer response = new StringBuffer();

                try {
                    while ((inputLine = in.readLine()) != null) {
                        response.append(inputLine);
                    }
                } finally {
                    in.close();
                }

                // Check result value
                if(response.toString().equals("err")) return false;

                JSONObject responseJson = new JSONObject(response.toString());
                continueUrl = responseJson.getString("continueURL");
                return true;
            } catch (Exception e) {
                return false;
            } finally {
                // Runs on every path, including the early false returns after the connection is
                // opened.
                if(conn != null)
                    conn.disconnect();
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The dialog is closed whatever the outcome, since its loading frame is no longer
            // needed.
            if(signInDialog != null)
                signInDialog.dismiss();
            if(success) {
                // Navigating here fires onPageFinished again, so the injected script also runs on
                // the continue page.
                webView.loadUrl(continueUrl);
            } else {
                Toast.makeText(getApplicationContext(), R.string.pairing_google_auth_error, Toast.LENGTH_LONG).show();
                finish();
            }
        }

        public GoogleAuthTask(String idToken) {
            super();
            this.idToken = idToken;
        }
    }

    /**
     * Completes pairing with the current pairCode and a DeviceItem. The request is null when the
     * page reports Google-integrated pairing, and holds the form's values otherwise.
     */
    private class PairingTask extends AsyncTask<Void, Void, Boolean> {

        private Context context;
        private DeviceItem request;

        public PairingTask(Context context, DeviceItem request) {
            this.context = context;
            this.request = request;
        }

        protected Boolean doInBackground(Void... params) {
            try {
                return CloutteryApi.getInstance().completePairing(pairCode, request);
            } catch (Exception e) {
                e.printStackTrace();
                // Returning null instead of false still counts as failure in onPostExecute,
                // through the null check.
                return null;
            }
        }

        protected void onPostExecute(Boolean success) {
            // On failure the finish button is relabelled and re-enabled, undoing what
            // onPairFinishButton did, so the user can submit again.
            if (success != null && success)
                finish();
            else {
                ((Button)findViewById(R.id.button3)).setText(getResources().getString(R.string.pairing_finish));
                ((Button)findViewById(R.id.button3)).setEnabled(true);
                Toast.makeText(getApplicationContext(), R.string.pairing_finish_error, Toast.LENGTH_LONG).show();
            }
        }
    }

    class JsBridge {

        private Context context;
        JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void googleAuthButtonPressed(final String url) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showSignInDialog(url);
                }
            });
        }

        @JavascriptInterface
        public void sendPaircode(String code, boolean googleIntegrated) {
            // Stored before either branch, so PairingTask, whether started here or from the form,
            // reads the code the page just sent.
            pairCode = code;
            if(!googleIntegrated) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showPairingForm();
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        FrameLayout overlay = (FrameLayout) findViewById(R.id.progress_overlay);
                        overlay.setVisibility(View.VISIBLE);
                    }
                });
                // Google-integrated pairing skips the form and completes with a null DeviceItem,
                // while the progress overlay stays shown.
                final PairingTask task = new PairingTask(PairingActivity.this, null);
                task.execute();
            }
        }
    }

    /**
     * Empty until the page calls sendPaircode.
     */
    private String pairCode = "";
    private WebView webView;
    private GoogleApiClient googleClient = null;
    Dialog signInDialog = null;
    /**
     * postUrl and csrfToken stay empty until fetchAuthConfig succeeds, and they are read only by
     * GoogleAuthTask.
     */
    private String postUrl = "";
    private String csrfToken = "";
    /**
     * A java.net cookie store for the direct HTTP calls, kept apart from the WebView's own cookie
     * manager that onCreate clears.
     */
    CookieManager cookieManager = new CookieManager();

    /**
     * Caps the numeric percentage fields at 100 while the user types. For example, typing "150"
     * becomes "100". The replacement fires afterTextChanged again with "100", which is not above
     * 100, so it stops there.
     */
    private class MaxValueWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try {
                int val = Integer.parseInt(s.toString());
                // Empty, non-numeric and negative input is left alone here; onPairFinishButton
                // rejects it later.
                if(val > 100) s.replace(0, s.length(), "100");
            } catch (NumberFormatException e) {}
        }
    }

    /**
     * Reveals the device form hidden in onCreate; it is reached only when the page reports
     * non-Google pairing.
     */
    private void showPairingForm() {
        ScrollView pairingView = (ScrollView) findViewById(R.id.infoScroll);
        pairingView.setVisibility(View.VISIBLE);
    }

    /**
     * A successful sign-in hands the account's ID token to GoogleAuthTask. A failed one ends the
     * whole pairing activity.
     */
    private void handleSignInResult(GoogleSignInResult result) {
        if (result.isSuccess()) {
            // Signed in successfully, send the ID token to the server.
            GoogleSignInAccount acct = result.getSignInAccount();

            GoogleAuthTask task = new GoogleAuthTask(acct.getIdToken());
            task.start();
        } else {
            // Sign-in failed.
            Toast.makeText(getApplicationContext(), R.string.pairing_google_auth_failed, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /**
     * url comes from the page script. The normal option simply loads it in the WebView.
     * signInDialog is kept in a field so the background tasks can dismiss it later.
     */
    private void showSignInDialog(final String url) {
        // custom dialog
        signInDialog = new Dialog(PairingActivity.this);
        signInDialog.setContentView(R.layout.google_signin_dialog);
        signInDialog.setTitle(R.string.pairing_google_dialog_title);

        signInDialog.findViewById(R.id.btnNormalSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.loadUrl(url);
                signInDialog.dismiss();
            }
        });

        signInDialog.findViewById(R.id.btnGoogleSignIn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog switches to its loading frame at once, while the task fetches config
                // and launches the sign-in screen.
                GoogleSignInTask task = new GoogleSignInTask();
                task.start();
                signInDialog.findViewById(R.id.mainFrame).setVisibility(View.GONE);
                signInDialog.findViewById(R.id.loadingFrame).setVisibility(View.VISIBLE);
            }
        });

        signInDialog.show();
    }

    /**
     * The GoogleApiClient is built once, on first use, from the client ID in the fetched config.
     * Later calls reuse it and do not fetch again, so postUrl and csrfToken from the first fetch
     * stay in use. Returns false only when no client ID could be obtained.
     */
    private boolean startGoogleSignIn() {
        if(googleClient == null) {
            String clientID = fetchAuthConfig();
            if(clientID.isEmpty()) return false;

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder()
                    .requestIdToken(clientID)
                    .build();

            googleClient = new GoogleApiClient.Builder(this)
                    .enableAutoManage(this, this)
                    .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                    .build();
        }

        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleClient);
        // The result comes back through onActivityResult under the same RC_SIGN_IN code.
        startActivityForResult(signInIntent, Program.RC_SIGN_IN);

        return true;
    }

    /**
     * Performs a GET on the detached auth URL for "goog", saves its cookies, postURL and
     * csrfToken, and returns oauth2clientID. It returns "" when there is no URL or on any error.
     */
    private String fetchAuthConfig() {
        String url = CloutteryApi.getInstance().getDetachedAuthUrl("goog");
        if(url.isEmpty())
            return "";
        HttpURLConnection conn = null;
        try {
            StringBuilder result = new StringBuilder();
            // Create connection
            conn = (HttpURLConnection) new URL(url).openConnection();
            if(NetworkUtils.isConstrained(Program.getAppContext()))
                conn.setConnectTimeout(10000);
            else
                conn.setConnectTimeout(5000);
            conn.setRequestMethod("GET");

            // Read response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line;
            try {
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
            } finally {
                rd.close();
            }
            JSONObject response = new JSONObject(result.toString());

            // Save cookies and csrf token
            List<String> cookies = conn.getHeaderFields().get("Set-Cookie");
            // The store is emptied first, so the later POST carries only this response's cookies.
            // Each Set-Cookie header adds just the first cookie that HttpCookie.parse returns.
            cookieManager.getCookieStore().removeAll();
            if(cookies != null) {
                for (String cookie : cookies) {
                    cookieManager.getCookieStore().add(null, HttpCookie.parse(cookie).get(0));
                }
            }
            // These are stored before the client ID is read, so a response that lacks
            // oauth2clientID still returns "" but leaves postUrl and csrfToken set.
            postUrl = response.getString("postURL");
            csrfToken = response.getString("csrfToken");

            // Return oauth2clientID
            return response.getString("oauth2clientID");
        } catch (Exception e) {
            return "";
        } finally {
            if(conn != null)
                conn.disconnect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Toast.makeText(getApplicationContext(), R.string.pairing_google_connection_failed, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInApi.getSignInIntent(...);
        if (requestCode == Program.RC_SIGN_IN) {
            // Only results tagged with RC_SIGN_IN are treated as sign-in results.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pairing);

        // Kept hidden until the page sends a pair code without Google integration.
        ScrollView pairingView = (ScrollView) findViewById(R.id.infoScroll);
        pairingView.setVisibility(View.GONE);

        ((EditText)findViewById(R.id.chargedAboveText)).addTextChangedListener(new MaxValueWatcher());

        ((EditText)findViewById(R.id.lowBelowText)).addTextChangedListener(new MaxValueWatcher());

        // Use pairing URL obtained at intent
        String authorizeURL = getIntent().getStringExtra("url");

        // Remove cookies so we always start with a log out
        android.webkit.CookieManager cookieManager = android.webkit.CookieManager.getInstance();
        // API 21 and later use removeAllCookies with no callback; older versions fall back to
        // removeAllCookie.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeAllCookies(null);
        } else {
            cookieManager.removeAllCookie();
        }

        // Display the pairing page in a WebView
        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        // Scripts on the page reach JsBridge through the global object named HtmlViewer.
        webView.addJavascriptInterface(new JsBridge(this), "HtmlViewer");

        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Re-shows the bar when a new load starts, since it was hidden when the previous
                // page reached 100.
                if(newProgress < 100 && progressBar.getVisibility() == View.GONE){
                    progressBar.setVisibility(View.VISIBLE);
                }

                progressBar.setProgress(newProgress);

                // The bar disappears when a load completes and comes back on the next load below
                // 100.
                if(newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                }
            }
        });
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Inject our JS payload that will capture the pairing code
                webView.loadUrl(getResources().getString(R.string.pairing_javascript_payload));
            }
        });
        // A missing "url" extra makes authorizeURL null.
        webView.loadUrl(authorizeURL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pairing, menu);
        // Returning true makes the inflated menu show.
        return true;
    }

    /** Called when the finish button is pressed */
    public void onPairFinishButton(View view) {
        // Create a DeviceItem with the data from the form
        DeviceItem device = new DeviceItem();
        device.name = ((EditText)findViewById(R.id.nameText)).getText().toString();
        if(device.name.isEmpty()) {
            ((EditText) findViewById(R.id.nameText)).requestFocus();
            ((TextView) findViewById(R.id.nameError)).setVisibility(View.VISIBLE);
            return;
        }
        // Every device paired through this form is given the type "native".
        device.type = "native";
        // Non-numeric input counts as out of range
        try {
            device.chargedOver = Integer.parseInt(((EditText)findViewById(R.id.chargedAboveText)).getText().toString());
        } catch (NumberFormatException e) {
            device.chargedOver = -1;
        }
        if(device.chargedOver < 0 || device.chargedOver > 100) {
            ((EditText) findViewById(R.id.chargedAboveText)).requestFocus();
            ((TextView) findViewById(R.id.chargedAboveError)).setVisibility(View.VISIBLE);
            return;
        }
        try {
            device.criticalBelow = Integer.parseInt(((EditText)findViewById(R.id.lowBelowText)).getText().toString());
        } catch (NumberFormatException e) {
            device.criticalBelow = -1;
        }
        if(device.criticalBelow < 0 || device.criticalBelow > 100) {
            ((EditText) findViewById(R.id.lowBelowText)).requestFocus();
            ((TextView) findViewById(R.id.lowBelowError)).setVisibility(View.VISIBLE);
            return;
        }
        // After all checks pass, the button is disabled and relabelled so that it cannot submit
        // twice, until PairingTask re-enables it on failure or the activity finishes.
        device.notifsEnabled = ((CheckBox)findViewById(R.id.notificationCheck)).isChecked();

        ((Button)findViewById(R.id.button3)).setText(getResources().getString(R.string.please_wait));
        ((Button)findViewById(R.id.button3)).setEnabled(false);

        // Submit the device details to the Clouttery API. If successful,
        // this activity will finish.
        final PairingTask task = new PairingTask(this, device);
        task.execute();
    }

    /**
     * Sync completion has no effect on this screen.
     */
    @Override
    protected void onSyncFinished() {

    }
}
