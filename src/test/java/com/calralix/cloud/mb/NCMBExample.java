/*
 * Starts a local stub server and points NCMB at its base URL. It then saves a Spot, queries spots
 * scoring over 15 and prints the first name and the count. Next it registers the current
 * installation with a token, waits up to 10 s for the callback, saves the installation and prints
 * its id and token. It stops the server at the end.
 */
package com.calralix.cloud.mb;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.MobileBackendServer;

/** The README's example (not part of the test suite): mvn -q -B -o test -Dtest=NCMBExample */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NCMBExample {

    @Test
    public void example() throws Exception {
        MobileBackendServer server = new MobileBackendServer(0, "appKey", "clientKey");
        // Must come before any object call so that requests go to the stub server's URL with the
        // same keys.
        NCMB.initialize(RuntimeEnvironment.getApplication(), "appKey", "clientKey", server.getBaseUrl());

        NCMBObject spot = NCMBObject.create("Spot");
        spot.put("name", "tokyo");
        spot.put("score", 30);
        spot.save();

        NCMBQuery<NCMBObject> query = new NCMBQuery<>("Spot");
        // The saved score 30 exceeds 15, so found.get(0) has the spot just saved.
        query.whereGreaterThan("score", 15);
        List<NCMBObject> found = query.find();
        System.out.println("found " + found.get(0).get("name") + ", count " + query.count());

        final NCMBInstallation installation = NCMBInstallation.getCurrentInstallation();
        final CountDownLatch registered = new CountDownLatch(1);
        installation.getRegistrationIdInBackground("1234", new RegistrationCallback() {
            @Override
            public void done(NCMBException e) {
                registered.countDown();
            }
        });
        // The await result is ignored; the example goes on after 10 s even if done never ran.
        registered.await(10, TimeUnit.SECONDS);
        installation.save();
        System.out.println("installation " + installation.getObjectId() + " token " + installation.get("deviceToken"));
        // Stops the stub server started at the top.
        server.stop();
    }
}
