/*
 * Keeps the logged-in user in a static field, and getCurrentSessionToken hands that user's session
 * token to requests. Providers registered by auth type start sign-in through logInAuthenticate.
 * logInAuthenticateEnd then POSTs the resulting authData to the users endpoint and makes the
 * returned user current. linkUser (blocking) and unlinkUserInBackground PUT authData to
 * users/<objectId> with the current session token. Only after the server accepts do they mirror
 * the change into the local "authData" under mutex, which getLinkedServiceNames reads. A user must
 * already have an objectId before either link call.
 */
package com.calralix.cloud.mb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 会員を表すNCMBObjectのサブクラスです。<br>
 * ログインしたユーザーのセッショントークンは以後のリクエストに付けられます。
 */
@NCMBClassName ("user")
public class NCMBUser extends NCMBObject {

    // The only type getBaseUrl(int) accepts.
    static final int URL_TYPE_USER = 0;

    // The logged-in user; its "sessionToken" goes with every request.
    static NCMBUser currentUser = null;
    // Keyed by the provider's getAuthType, so registering a second provider for the same type
    // replaces the first.
    private static final Map<String, NCMBAuthenticationProvider> authenticationProviders = new HashMap<>();

    public static String getCurrentSessionToken() {
        NCMBUser user = currentUser;
        // Null when nobody is logged in; otherwise whatever the user holds under "sessionToken",
        // cast to String.
        return (user != null) ? (String)user.get("sessionToken") : null;
    }

    @Override
    String getBaseUrl() {
        return getBaseUrl(URL_TYPE_USER);
    }

    String getBaseUrl(int type) {
        if (type != URL_TYPE_USER) {
            throw new IllegalArgumentException("unknown url type: " + type);
        }
        return NCMB.apiBaseUrl + "users";
    }

    static void registerAuthenticationProvider(NCMBAuthenticationProvider provider) {
        authenticationProviders.put(provider.getAuthType(), provider);
    }

    /** Starts the sign-in flow of the provider registered for authType. */
    static void logInAuthenticate(String authType, NCMBAuthenticationProvider.NCMBAuthenticationCallback callback) {
        NCMBAuthenticationProvider provider = authenticationProviders.get(authType);
        // An unregistered type is reported through the callback instead of thrown, so the caller
        // hears back either way.
        if (provider == null) {
            callback.onError(new IllegalStateException("no authentication provider for " + authType));
        } else {
            provider.authenticate(callback);
        }
    }

    private static JSONObject authDataBody(String authType, Object authData) throws JSONException {
        // For example, authType "google" with data {"id":"x"} gives
        // {"authData":{"google":{"id":"x"}}}.
        return new JSONObject().put("authData", new JSONObject().put(authType, authData));
    }

    /**
     * Logs in with a service's auth data, blocking: the server finds or creates the user linked to
     * it. The user becomes the current user.
     */
    static void logInAuthenticateEnd(String authType, JSONObject authData, LogInCallback callback) {
        NCMBUser user = null;
        NCMBException error;
        try {
            NCMB.checkContext();
            // A throwaway NCMBUser only supplies the URL; no session token is sent because this
            // request is the login itself.
            CommonConnection con = new CommonConnection(new NCMBUser().getBaseUrl(URL_TYPE_USER),
                    CommonConstant.ConnectType.POST, null, authDataBody(authType, authData));
            // connect blocks, and failures come back through getException rather than as a thrown
            // exception.
            con.connect(null);
            error = con.getException();
            if (error == null) {
                user = (NCMBUser)createWithoutData("user", null);
                // If parsing the response throws, user is already set, so the callback gets it
                // along with the error and currentUser stays as before.
                user.mergeAfterFetch(new JSONObject(con.getResult()), true);
                // Replaced only on success; a failed login keeps the previous current user.
                currentUser = user;
            }
        } catch (JSONException e) {
            error = new NCMBException(e);
        }
        if (callback != null) {
            callback.internalDone(user, error);
        }
    }

    private CommonConnection authDataConnection(String authType, Object authData) throws NCMBException {
        NCMB.checkContext();
        // The objectId is part of the URL path, so an unsaved user is rejected before any request
        // is made.
        if (getObjectId() == null) {
            throw new NCMBException("", "the user must be saved before linking");
        }
        try {
            // Authenticated with the current user's session token, which need not belong to this
            // user.
            return new CommonConnection(getBaseUrl() + "/" + getObjectId(), CommonConstant.ConnectType.PUT,
                    getCurrentSessionToken(), authDataBody(authType, authData));
        } catch (JSONException e) {
            throw new NCMBException(e);
        }
    }

    // Mirrors the server's authData after a link (data) or an unlink (null).
    private void updateAuthData(String authType, JSONObject authData) {
        // Takes the same lock as getLinkedServiceNames, so a reader never sees a half-made
        // authData object.
        synchronized (mutex) {
            try {
                JSONObject all = data.optJSONObject("authData");
                if (all == null) {
                    all = new JSONObject();
                    data.put("authData", all);
                }
                // A null authData makes org.json remove the key, so after an unlink the service
                // drops out of getLinkedServiceNames.
                all.put(authType, authData);
            } catch (JSONException e) {
                // Rethrown unchecked so the link and unlink paths need not handle it.
                throw new IllegalArgumentException(e.getMessage());
            }
        }
    }

    /** Links the user to a service's auth data, blocking. */
    static void linkUser(NCMBUser user, String authType, JSONObject authData, SaveCallback callback) {
        NCMBException error;
        try {
            CommonConnection con = user.authDataConnection(authType, authData);
            con.connect(null);
            error = con.getException();
            if (error == null) {
                // Local data changes only after the server accepted the link.
                user.updateAuthData(authType, authData);
            }
        } catch (NCMBException e) {
            error = e;
        }
        if (callback != null) {
            // Save callbacks carry no object, so null is passed as the result.
            callback.internalDone(null, error);
        }
    }

    static void unlinkUserInBackground(final NCMBUser user, final String authType, final SaveCallback callback) {
        CommonConnection con;
        try {
            // JSONObject.NULL sends an explicit JSON null for this service; the local mirror is
            // given Java null instead so the key is removed.
            con = user.authDataConnection(authType, JSONObject.NULL);
        } catch (NCMBException e) {
            // Precondition failures are reported at once and no task is started.
            if (callback != null) {
                callback.internalDone(null, e);
            }
            return;
        }
        new CommonConnectionTask(con, new CommonConnectionCallback() {
            @Override
            void done(int statusCode, String result, byte[] resultData, NCMBException e, CommonConnectionTask task) {
                if (e == null) {
                    // On failure the local authData is left untouched.
                    user.updateAuthData(authType, null);
                }
                if (callback != null) {
                    callback.internalDone(null, e);
                }
            }
        }, null).execute();
    }

    /** The names of the services the user is linked to, such as "google". */
    public List<String> getLinkedServiceNames() {
        // A fresh list, so changes by the caller do not reach data.
        List<String> names = new ArrayList<>();
        synchronized (mutex) {
            JSONObject authData = data.optJSONObject("authData");
            if (authData != null) {
                Iterator<String> keys = authData.keys();
                while (keys.hasNext()) {
                    names.add(keys.next());
                }
            }
        }
        return names;
    }
}
