/*
 * Drives Google sign-in end to end against the stub server. The account chooser is answered by
 * hand, and the signed-in user becomes the current user with a session token. The user is then
 * unlinked, linked again with an account id and token, and finally logged in with that id and
 * token to reach the same user. The steps must run in this order, because each one depends on the
 * link state the previous one left.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class NCMBGoogleUtilsTest extends WithServer {

    @Test
    public void logsInThroughTheSignInFlowThenUnlinksLinksAndLogsInWithIdAndToken() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(AccountManager.get(activity)).addAccount(new Account("taro@example.com", "com.google"));
        NCMBGoogleUtils.initialize(activity);
        Done loggedIn = new Done();
        NCMBGoogleUtils.loginWithGoogleAccount(loggedIn.logIn());
        ShadowActivity.IntentForResult chooser;
        // Polls up to 1000 times at 10 ms, about ten seconds, idling the main looper each time so
        // the background sign-in work can post the chooser; if none appears, chooser stays null
        // and the next call fails.
        for (int i = 0; (chooser = shadowOf(activity).getNextStartedActivityForResult()) == null && i < 1000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Passes back the chooser's own request code and the name of the account added above, as
        // if the user had picked that account.
        NCMBGoogleUtils.onActivityResult(chooser.requestCode, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "taro@example.com"));
        NCMBUser user = (NCMBUser)loggedIn.await();
        assertTrue(NCMBGoogleUtils.isLinked(user));
        assertEquals(user.get("sessionToken"), NCMBUser.getCurrentSessionToken());

        Done unlinked = new Done();
        NCMBGoogleUtils.unlink(user, unlinked.save());
        unlinked.await();
        assertFalse(NCMBGoogleUtils.isLinked(user));
        Done linked = new Done();
        NCMBGoogleUtils.linkWithGoogleAccount(user, "taro@example.com", "token", linked.save());
        linked.await();
        assertTrue(NCMBGoogleUtils.isLinked(user));

        Done again = new Done();
        NCMBGoogleUtils.loginWithGoogleAccount("taro@example.com", "token", again.logIn());
        assertEquals(user.getObjectId(), ((NCMBUser)again.await()).getObjectId());
        NCMBGoogleUtils.disconnectGooglePlayServices();
    }
}
