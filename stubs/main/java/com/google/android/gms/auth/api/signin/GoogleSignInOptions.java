// Stand-in for the Google sign-in service (Play services), which is not rebuilt here: the sign-in
// intent reaches nothing on this machine, and whoever answers it hands back the id token.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInOptions {
    public String serverClientId;

    public static class Builder {
        private final GoogleSignInOptions options = new GoogleSignInOptions();

        public Builder requestIdToken(String serverClientId) {
            options.serverClientId = serverClientId;
            return this;
        }

        public GoogleSignInOptions build() {
            return options;
        }
    }
}
