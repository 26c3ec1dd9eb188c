/*
 * Drives the pairing screen that MainActivity brings up when no account is paired. One path signs
 * in through the web page and then fills the device form, whose field checks are exercised here.
 * The other path goes through Google sign-in, where the stub's result intent hands back the
 * account string as the id token. openPairing keeps the launched MainActivity in the main field,
 * so tests can check it after PairingActivity closes.
 */
package im.tny.segvault.clouttery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import com.google.android.gms.auth.api.signin.GoogleSignInApi;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.server.ApiServer;

public class PairingTest extends AppTest {
    private MainActivity main;

    private PairingActivity openPairing() throws Exception {
        main = host.launch(MainActivity.class);
        // Launching the main screen with no pairing must bring PairingActivity to the top; the
        // wait covers that asynchronous hand-over.
        host.await(() -> host.top() instanceof PairingActivity);
        return (PairingActivity) host.top();
    }

    @Test
    public void pairsThroughThePageAndTheForm() throws Exception {
        String account = newAccount();
        PairingActivity pairing = openPairing();
        String code = signIn(pairing.getIntent().getStringExtra("url"), account);
        // Appending a digit turns the sign-in code into one the server refuses. The page still
        // reveals the form, and the refusal only shows once the form is sent.
        pageScript(pairing, code + "0", false);
        assertEquals(View.VISIBLE, pairing.findViewById(R.id.infoScroll).getVisibility());

        Button finish = (Button) pairing.findViewById(R.id.button3);
        finish.performClick();
        // A missing name is caught on the device: the error shows and no device reaches the
        // server.
        assertEquals(View.VISIBLE, pairing.findViewById(R.id.nameError).getVisibility());
        assertTrue(server.account(account).devices.isEmpty());

        ((EditText) pairing.findViewById(R.id.nameText)).setText("Pixel");
        EditText chargedAbove = (EditText) pairing.findViewById(R.id.chargedAboveText);
        chargedAbove.setText("");
        finish.performClick();
        assertEquals(View.VISIBLE, pairing.findViewById(R.id.chargedAboveError).getVisibility());
        chargedAbove.setText("150");
        // Typed values over 100 are rewritten to "100" as soon as the text changes, before any
        // submit.
        assertEquals("100", chargedAbove.getText().toString());
        chargedAbove.setText("90");
        ((EditText) pairing.findViewById(R.id.lowBelowText)).setText("20");
        // a wrong code: the server refuses and the form can be sent again
        finish.performClick();
        // The refused request re-enables the button once the answer arrives, then shows the error
        // toast and restores the button's normal label so the form can be sent again.
        host.await(finish::isEnabled);
        assertEquals(pairing.getString(R.string.pairing_finish_error), ShadowToast.getTextOfLatestToast());
        assertEquals(pairing.getString(R.string.pairing_finish), finish.getText().toString());
        // Running the page script again with the correct code lets the same form succeed. The test
        // then waits for the screen to close and for the first sync to end in SUCCESS, which hides
        // the main screen's warning.
        pageScript(pairing, code, false);
        finish.performClick();
        host.await(() -> pairing.isDestroyed() && main.syncCore.status == SyncCore.SyncState.SUCCESS);
        host.await(() -> main.findViewById(R.id.warningFrame).getVisibility() == View.GONE);

        ApiServer.Device pixel = device(account, "Pixel");
        // The server stores the form's charged-above and low-below values, and notifications start
        // switched on.
        assertEquals(90, pixel.chargedOver);
        assertEquals(20, pixel.criticalBelow);
        assertTrue(pixel.notifsEnabled);
    }

    @Test
    public void googleSignInReachesTheContinuePage() throws Exception {
        String account = newAccount();
        PairingActivity pairing = openPairing();
        WebView web = (WebView) pairing.findViewById(R.id.webView);
        ((PairingActivity.JsBridge) shadowOf(web).getJavascriptInterface("HtmlViewer"))
                .googleAuthButtonPressed(pairing.getIntent().getStringExtra("url"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btnGoogleSignIn).performClick();
        // The sign-in intent leaves the app, so the test waits until one appears among the intents
        // the host recorded as going outside.
        host.await(() -> !host.outside.isEmpty());
        assertEquals(GoogleSignInApi.ACTION_SIGN_IN, host.outside.get(0).getAction());

        // the sign-in service answers with the account's id token
        pairing.onActivityResult(Program.RC_SIGN_IN, Activity.RESULT_OK, new Intent().putExtra("idToken", account));
        // Success reloads the web view with a URL containing google=1; signing in on that page
        // gives the code for the page script.
        host.await(() -> String.valueOf(shadowOf(web).getLastLoadedUrl()).contains("google=1"));
        pageScript(pairing, signIn(shadowOf(web).getLastLoadedUrl(), account), true);
        host.await(() -> pairing.isDestroyed());
        assertEquals(1, server.account(account).devices.size());
        assertTrue(CloutteryApi.getInstance().isPaired());
    }

    @Test
    public void aSignInWithoutTokenFails() throws Exception {
        PairingActivity pairing = openPairing();
        // A cancelled answer with no token gives a failed sign-in result, so the screen shows the
        // failure toast, finishes, and stays unpaired.
        pairing.onActivityResult(Program.RC_SIGN_IN, Activity.RESULT_CANCELED, new Intent());
        assertEquals(pairing.getString(R.string.pairing_google_auth_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(pairing.isFinishing());
        assertFalse(CloutteryApi.getInstance().isPaired());
    }
}
