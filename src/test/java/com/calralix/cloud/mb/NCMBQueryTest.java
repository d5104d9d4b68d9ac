/*
 * Exercises queries on the stub server: conditions, ordering, paging, geo filters, or-queries,
 * matching sub-queries, background finds and the network-else-cache policy. It also covers the
 * rules or places on its sub-queries, and the server's refusal of a wrong client key or an unknown
 * application key. Test data come from spot, which saves each object before returning, so every
 * later query sees all earlier spots.
 */
package com.calralix.cloud.mb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class NCMBQueryTest extends WithServer {

    /**
     * Saves a Spot with a name, a score and a geo point; tags is stored only when at least one is
     * given, so whereExists("tags") can tell untagged spots apart.
     */
    private NCMBObject spot(String name, int score, double latitude, double longitude, String... tags) throws Exception {
        NCMBObject spot = NCMBObject.create("Spot");
        spot.put("name", name);
        spot.put("score", score);
        spot.put("place", new NCMBGeoPoint(latitude, longitude));
        if (tags.length > 0) {
            spot.put("tags", Arrays.asList(tags));
        }
        spot.save();
        return spot;
    }

    private static NCMBQuery<NCMBObject> spots() {
        return new NCMBQuery<>("Spot");
    }

    @Test
    public void findsGetsAndCountsWhatTheServerHolds() throws Exception {
        NCMBObject tokyo = spot("tokyo", 30, 35.68, 139.76, "a", "b");
        spot("osaka", 20, 34.69, 135.50, "b");
        spot("sapporo", 10, 43.06, 141.35);
        // Score at least 15 plus a tags field keeps tokyo (30) and osaka (20) but drops sapporo
        // (10, no tags); descending score puts tokyo first, so getFirst returns it.
        NCMBQuery<NCMBObject> query = spots().whereGreaterThanOrEqualTo("score", 15).whereExists("tags");
        query.orderByDescending("score");
        assertEquals("tokyo,osaka", names(query.find()));
        assertEquals(2, query.count());
        assertEquals("tokyo", query.getFirst().get("name"));
        assertEquals("tokyo", spots().get(tokyo.getObjectId()).get("name"));

        // Only osaka and tokyo lie within 400 km of (35, 137); the box from (40, 140) to (44, 142)
        // holds only sapporo at (43.06, 141.35).
        assertEquals("osaka,tokyo", names(spots().whereWithinKilometers("place", new NCMBGeoPoint(35, 137), 400).find()));
        assertEquals("sapporo", names(spots().whereWithinGeoBox("place", new NCMBGeoPoint(40, 140), new NCMBGeoPoint(44, 142)).find()));
        // Both tokyo and osaka carry tag b; the not-equal condition then drops tokyo.
        assertEquals("osaka", names(spots().whereContainedInArray("tags", Arrays.asList("b")).whereNotEqualTo("name", "tokyo").find()));
        // Ascending score gives sapporo, osaka, tokyo; skip 1 and limit 1 leave osaka alone.
        NCMBQuery<NCMBObject> paged = spots().addAscendingOrder("score");
        paged.setSkip(1);
        paged.setLimit(1);
        assertEquals("osaka", names(paged.find()));
        // score below 15 matches sapporo and the name list matches tokyo; or returns both, ordered
        // by ascending score.
        assertEquals("sapporo,tokyo", names(NCMBQuery.or(Arrays.asList(spots().whereLessThan("score", 15),
                spots().whereContainedIn("name", Arrays.asList("tokyo")))).addAscendingOrder("score").find()));

        NCMBObject visit = NCMBObject.create("Visit");
        visit.put("spot", tokyo);
        visit.save();
        NCMBQuery<NCMBObject> visited = spots().whereEqualTo("name", "tokyo");
        NCMBQuery<NCMBObject> visits = new NCMBQuery<NCMBObject>("Visit").whereMatchesQuery("spot", visited);
        // The one saved Visit points at tokyo, the only spot named tokyo.
        assertEquals(1, visits.count());
        visited.whereEqualTo("name", "osaka"); // a later change to the sub query counts
        assertEquals(0, visits.count());

        final Done found = new Done();
        // tokyo scores 30, so only osaka (20) and sapporo (10) match.
        spots().whereLessThanOrEqualTo("score", 20).findInBackground(new FindCallback<NCMBObject>() {
            @Override
            public void done(List<NCMBObject> results, NCMBException e) {
                found.set(results, e);
            }
        });
        assertEquals(2, ((List<?>)found.await()).size());
    }

    @Test
    public void networkElseCacheFallsBackToTheCachedAnswerOnly() throws Exception {
        spot("tokyo", 30, 35.68, 139.76);
        NCMBQuery<NCMBObject> query = spots();
        // With NETWORK_ELSE_CACHE a successful answer is kept, so a later network failure can
        // return it instead.
        query.setCachePolicy(NCMBQuery.CachePolicy.NETWORK_ELSE_CACHE);
        assertEquals("tokyo", names(query.find()));
        assertEquals(true, query.hasCachedResult());
        NCMBQuery<NCMBObject> none = spots().whereEqualTo("name", "kyoto");
        none.setCachePolicy(NCMBQuery.CachePolicy.NETWORK_ELSE_CACHE);
        assertNull(none.getFirst());

        // With nothing answering, find and getFirst give back their earlier answers, including the
        // empty result of none.
        pointAt(deadUrl());
        assertEquals("tokyo", names(query.find()));
        assertNull("the cached answer: no match", none.getFirst());
        // The added condition makes a different query, so no cached answer exists for it and find
        // fails with the message checked below.
        query.whereEqualTo("name", "osaka");
        assertEquals("results not cached", assertThrows(NCMBException.class, query::find).getMessage());
        // IGNORE_CACHE skips the cache, so the connection failure itself is thrown.
        query.setCachePolicy(NCMBQuery.CachePolicy.IGNORE_CACHE);
        assertEquals("", assertThrows(NCMBException.class, query::find).getCode());
    }

    @Test
    public void orRejectsMixedClassesAndSubQueriesWithLimitSkipOrderOrInclude() throws Exception {
        // or needs at least one sub-query, and all of them must be of the same class.
        assertThrows(IllegalArgumentException.class, () -> NCMBQuery.or(Arrays.asList(spots(), new NCMBQuery<>("Visit"))));
        assertThrows(IllegalArgumentException.class, () -> NCMBQuery.or(new ArrayList<NCMBQuery<NCMBObject>>()));
        NCMBQuery<NCMBObject> sub = spots();
        // or keeps the sub-query objects, so settings made on sub afterwards are checked only when
        // the combined query runs: a limit, then a skip, then an order each make find or count
        // throw.
        NCMBQuery<NCMBObject> or = NCMBQuery.or(Arrays.asList(spots().whereEqualTo("name", "x"), sub));
        sub.setLimit(1);
        assertThrows(IllegalArgumentException.class, or::find);
        // -1 clears the limit again, so the next throw comes from the skip alone.
        sub.setLimit(-1);
        sub.setSkip(1);
        assertThrows(IllegalArgumentException.class, or::find);
        sub.setSkip(0);
        sub.orderByAscending("name");
        assertThrows(IllegalArgumentException.class, or::count);
        // include on a sub-query is refused the same way.
        NCMBQuery<NCMBObject> included = spots();
        included.include("owner");
        assertThrows(IllegalArgumentException.class, NCMBQuery.or(Arrays.asList(included))::find);
    }

    @Test
    public void theServerRefusesAWrongSignatureAndAnUnknownApplicationKey() throws Exception {
        // A different client key makes the request signature wrong (E401002), and an unknown
        // application key gets E404005 on save; the @Before in WithServer initialises again with
        // the right keys, so other tests are not affected.
        NCMB.initialize(NCMB.applicationContext, "appKey", "otherClientKey", server.getBaseUrl());
        assertEquals("E401002", assertThrows(NCMBException.class, spots()::find).getCode());
        NCMB.initialize(NCMB.applicationContext, "otherAppKey", "clientKey", server.getBaseUrl());
        assertEquals("E404005", assertThrows(NCMBException.class, NCMBObject.create("Spot")::save).getCode());
    }
}
