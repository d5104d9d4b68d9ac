// Stand-in for Google sign-in's account (Play services are not served): the signed-in Google
// account's id and the access token that GoogleSignIn made for it.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String id;
    private final String token;

    GoogleSignInAccount(String id, String token) {
        this.id = id;
        this.token = token;
    }

    public String getId() {
        return id;
    }

    public String getToken() {
        return token;
    }
}
