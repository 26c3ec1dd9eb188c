// Stand-in for the Google sign-in service (Play services), which is not rebuilt here: the sign-in
// intent reaches nothing on this machine, and whoever answers it hands back the id token.
package com.google.android.gms.common;

public class ConnectionResult {
}
