// Stand-in for the Google sign-in service (Play services), which is not rebuilt here: the sign-in
// intent reaches nothing on this machine, and whoever answers it hands back the id token.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String idToken;

    GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    public String getIdToken() {
        return idToken;
    }
}
