// Stand-in for the Google sign-in service (Play services), which is not rebuilt here: the sign-in
// intent reaches nothing on this machine, and whoever answers it hands back the id token.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {
    public static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";
    /** The extra of the result intent that carries the id token. */
    public static final String EXTRA_ID_TOKEN = "idToken";

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(ACTION_SIGN_IN).putExtra("serverClientId", client.options.serverClientId);
    }

    /** Succeeds only when the answer carries an id token. */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        // The id token is read as a plain string extra in this stub, unlike Play services'
        // parcelled account.
        String token = data == null ? null : data.getStringExtra(EXTRA_ID_TOKEN);
        return new GoogleSignInResult(token == null || token.isEmpty() ? null : new GoogleSignInAccount(token));
    }
}
