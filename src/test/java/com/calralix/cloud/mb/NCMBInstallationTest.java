/*
 * Checks the device installation record against the stub server: getting a device token, saving,
 * reading the current installation back, querying it and deleting it while the server is
 * unreachable. It also checks three more cases. An E404001 on save resets only the current
 * installation. Read-only fields refuse put and remove, while save keeps them up to date. Play
 * services reported as outdated leave the token unset. Each test starts from a fresh server with
 * no current installation, as WithServer arranges.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubserver.MobileBackendServer;

public class NCMBInstallationTest extends WithServer {

    @Test
    public void registersSavesReloadsAndDeletesEventuallyTheCurrentInstallation() throws Exception {
        NCMBInstallation installation = NCMBInstallation.getCurrentInstallation();
        final Done registered = new Done();
        installation.getRegistrationIdInBackground("1234", new RegistrationCallback() {
            @Override
            public void done(NCMBException e) {
                registered.set(null, e);
            }
        });
        registered.await();
        String token = (String)installation.get("deviceToken");
        assertNotNull(token);
        Done saved = new Done();
        installation.saveInBackground(saved.save());
        saved.await();

        // Dropping the static makes getCurrentInstallation build the installation again, so the
        // matching object id shows the saved one comes back after the in-memory copy is gone.
        NCMBInstallation.currentInstallation = null;
        NCMBInstallation reloaded = NCMBInstallation.getCurrentInstallation();
        assertEquals(installation.getObjectId(), reloaded.getObjectId());
        List<NCMBInstallation> found = NCMBInstallation.getQuery().whereEqualTo("deviceToken", token).find();
        assertEquals("android", found.get(0).get("deviceType"));
        assertEquals(reloaded.getObjectId(), found.get(0).getInstallationId());

        String live = server.getBaseUrl();
        // At a dead URL the delete cannot reach the server at once; the count of 0 after switching
        // back shows the delete still reached the live server.
        pointAt(deadUrl());
        Done deleted = new Done();
        reloaded.deleteEventually(deleted.delete());
        deleted.await();
        pointAt(live);
        assertEquals(0, NCMBInstallation.getQuery().count());
    }

    @Test
    public void e404001ClearsTheCurrentInstallationOnly() throws Exception {
        NCMBInstallation current = NCMBInstallation.getCurrentInstallation();
        current.save();
        // The id was never stored on the server, so saving the change is an update of a missing
        // record, answered with E404001; the failing object is not the current installation, which
        // must stay the same instance.
        NCMBInstallation other = (NCMBInstallation)NCMBObject.createWithoutData("installation", "gone");
        other.put("badge", 1);
        assertEquals("E404001", assertThrows(NCMBException.class, other::save).getCode());
        assertSame(current, NCMBInstallation.getCurrentInstallation());

        // A second, empty server has never seen the current installation's id, so the current
        // installation's own save gets E404001, which clears the static and makes the next
        // getCurrentInstallation start without an object id.
        MobileBackendServer empty = new MobileBackendServer(0, "appKey", "clientKey");
        try {
            pointAt(empty.getBaseUrl());
            assertEquals("E404001", assertThrows(NCMBException.class, current::save).getCode());
            assertNull(NCMBInstallation.currentInstallation);
            assertNull(NCMBInstallation.getCurrentInstallation().getObjectId());
        } finally {
            empty.stop();
        }
    }

    @Test
    public void readOnlyFieldsAreRefusedAndKeptUpToDateBySave() throws Exception {
        NCMBInstallation installation = NCMBInstallation.getCurrentInstallation();
        // timeZone and sdkVersion refuse both put and remove from the caller; only save fills them
        // in.
        assertThrows(IllegalArgumentException.class, () -> installation.put("timeZone", "Asia/Tokyo"));
        assertThrows(IllegalArgumentException.class, () -> installation.remove("sdkVersion"));
        TimeZone zone = TimeZone.getDefault();
        // The default zone is changed and then restored in finally so later tests see the
        // original; after the second save under an offset-style zone ID, the stored timeZone is
        // still the first zone's name, as asserted below.
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            installation.save();
            TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
            installation.save();
        } finally {
            TimeZone.setDefault(zone);
        }
        NCMBInstallation stored = NCMBInstallation.getQuery().get(installation.getObjectId());
        assertEquals("Asia/Tokyo", stored.get("timeZone"));
        assertEquals("1.5.5", stored.get("sdkVersion"));
        assertTrue(stored.has("appVersion"));
    }

    /** Play services that answer "out of date", an error the user can mend. */
    @Implements(GooglePlayServicesUtil.class)
    public static class OutdatedPlayServices {
        /**
         * Answers every availability check in the instrumented package with the update-required
         * code, whatever context is passed.
         */
        @Implementation
        protected static int isGooglePlayServicesAvailable(Context context) {
            return ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED;
        }
    }

    /**
     * instrumentedPackages lets Robolectric apply the shadow to a Play services class, which it
     * does not instrument by default.
     */
    @Test
    @Config(shadows = OutdatedPlayServices.class, instrumentedPackages = "com.google.android.gms.common")
    public void outdatedPlayServicesRegisterNothing() throws Exception {
        NCMBInstallation installation = NCMBInstallation.getCurrentInstallation();
        // No callback is passed and nothing is awaited: the assertion reads the installation
        // straight after the call.
        installation.getRegistrationIdInBackground("1234", null);
        assertFalse(installation.has("deviceToken"));
    }
}
