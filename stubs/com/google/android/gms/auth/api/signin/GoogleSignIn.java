// Stand-in for Google sign-in (Play services are not served): it answers with a Google account on
// the device (AccountManager, type "com.google") and an access token that it makes, or reports an
// error when there is none.
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleSignIn {

    public static final String ACCOUNT_TYPE = "com.google";
    // Account name -> token made for it; signOut forgets them.
    private static final Map<String, String> tokens = new HashMap<>();

    /** The system's chooser of the Google accounts on the device; its result names the account. */
    @SuppressWarnings("deprecation")
    public static Intent getSignInIntent() {
        return AccountManager.newChooseAccountIntent(null, null, new String[] {ACCOUNT_TYPE}, false, null, null, null, null);
    }

    /**
     * The account named in the chooser's result data, or without data the first Google account on
     * the device, with its token.
     */
    public static synchronized GoogleSignInAccount getSignedInAccount(Context context, Intent data) throws IOException {
        String name = (data != null) ? data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME) : null;
        for (Account account : AccountManager.get(context).getAccountsByType(ACCOUNT_TYPE)) {
            if (name == null || name.equals(account.name)) {
                String token = tokens.get(account.name);
                if (token == null) {
                    token = "ya29." + UUID.randomUUID();
                    tokens.put(account.name, token);
                }
                return new GoogleSignInAccount(account.name, token);
            }
        }
        throw new IOException("no Google account on this device" + ((name != null) ? ": " + name : ""));
    }

    public static synchronized void signOut() {
        tokens.clear();
    }
}
