/*
 * Gives each test a fresh stub server and a client set up to talk to it, plus helpers for reading
 * results and waiting on callbacks. Before each test a new server starts, the client is
 * initialised against it, and the current installation and current user are cleared. After each
 * test the server stops. pointAt can move the client elsewhere mid-test, for example to deadUrl,
 * with no restore needed, because the next @Before initialises again.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.MobileBackendServer;

/** Starts the replacement server on a free port and points the client at it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class WithServer {

    MobileBackendServer server;

    @Before
    public void startServer() throws Exception {
        server = new MobileBackendServer(0, "appKey", "clientKey");
        pointAt(server.getBaseUrl());
        // Clearing these statics keeps one test's installation or user, saved on a server that is
        // now stopped, from leaking into the next test.
        NCMBInstallation.currentInstallation = null;
        NCMBUser.currentUser = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static void pointAt(String baseUrl) {
        NCMB.initialize(RuntimeEnvironment.getApplication(), "appKey", "clientKey", baseUrl);
    }

    /** The base URL of a server that has stopped: nothing answers there. */
    static String deadUrl() throws Exception {
        MobileBackendServer gone = new MobileBackendServer(0, "appKey", "clientKey");
        gone.stop();
        return gone.getBaseUrl();
    }

    static String names(List<? extends NCMBObject> objects) {
        StringBuilder sb = new StringBuilder();
        for (NCMBObject object : objects) {
            // Joins the name fields with commas in list order, for example tokyo then osaka gives
            // "tokyo,osaka"; an empty list gives nothing.
            sb.append(sb.length() > 0 ? "," : "").append(object.get("name"));
        }
        return sb.toString();
    }

    /** Catches one callback's answer; await idles the main looper, where AsyncTask results arrive. */
    static class Done {
        /**
         * Counts down once only; a second set overwrites value and error but has no further effect
         * on waiting.
         */
        private final CountDownLatch latch = new CountDownLatch(1);
        private volatile Object value;
        private volatile NCMBException error;

        void set(Object value, NCMBException error) {
            this.value = value;
            this.error = error;
            latch.countDown();
        }

        /**
         * Waits in 10 ms slices and fails once 10 s have passed; an error handed to the callback
         * is rethrown here, so the test fails at await.
         */
        Object await() throws Exception {
            long end = System.currentTimeMillis() + 10000;
            while (!latch.await(10, TimeUnit.MILLISECONDS)) {
                shadowOf(Looper.getMainLooper()).idle();
                assertTrue("no callback in 10 s", System.currentTimeMillis() < end);
            }
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Each adapter routes one callback kind into set; save and delete pass null as the value.
         */
        SaveCallback save() {
            return new SaveCallback() {
                @Override
                public void done(NCMBException e) {
                    set(null, e);
                }
            };
        }

        DeleteCallback delete() {
            return new DeleteCallback() {
                @Override
                public void done(NCMBException e) {
                    set(null, e);
                }
            };
        }

        LogInCallback logIn() {
            return new LogInCallback() {
                @Override
                public void done(NCMBUser user, NCMBException e) {
                    set(user, e);
                }
            };
        }
    }
}
