/*
 * Tests the app object's song list by writing songs, rankings, requests and playing marks under
 * party code abc12, joining as a guest and comparing the ids in list order. The two upload tests
 * join no party: each writes an earlier profile entry, calls the upload and checks that the entry
 * now sits under archive with a Long timestamp. The Facebook test answers the Graph request from a
 * local HTTP server that it starts and stops itself.
 */
package com.welvivio.main;

import com.facebook.AccessToken;
import com.sun.net.httpserver.HttpServer;
import com.welvivio.main.application.PhonoApplication;
import com.welvivio.main.application.PhonoApplicationFactory;
import com.welvivio.main.userinterface.partylogin.PartyLoginActivity;
import com.welvivio.main.util.Utilities;
import com.welvivio.main.util.datastorage.PhonoSong;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PhonoApplicationTest extends PartyTestBase {

    private static PhonoApplication app() {
        return PhonoApplicationFactory.getInstance();
    }

    private static List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (PhonoSong song : app().getSongList()) {
            ids.add(song.getId());
        }
        return ids;
    }

    /**
     * The ranking is an Object so a test can store a value that is not a number.
     */
    private static void song(String id, String title, String artist, Object ranking, long lastPlayed) {
        deezerSong("abc12", id, title, artist, lastPlayed);
        put("ranking/0/abc12/" + id, ranking);
    }

    @Test
    public void orderingsBreakTiesAsEachOrderingSays() {
        deezerParty("abc12");
        song("s1", "Alpha", "Zed", 5, 10);
        song("s2", "Alpha", "Amy", 5, 20);
        song("s3", "Beta", "Amy", 5, 10);
        song("s4", "Alpha", "Amy", 7, 20);
        joinParty("abc12");

        // s4 leads with rank 7; the other three rank 5, and s2, with lastPlayed 20, comes after s1
        // and s3, which both have 10.
        assertEquals(List.of("s4", "s1", "s3", "s2"), ids());
        app().sortBy(PhonoApplication.Ordering.ALPHABETICAL);
        // Alphabetical puts the three Alpha songs before Beta, and among them the two by Amy ahead
        // of Zed, s4 before s2.
        assertEquals(List.of("s4", "s2", "s1", "s3"), ids());
        app().sortBy(PhonoApplication.Ordering.TIMESTAMP);
        // Timestamp puts the two songs with lastPlayed 20 (s2, s4) ahead of the two with 10 (s1,
        // s3).
        assertEquals(List.of("s2", "s4", "s1", "s3"), ids());
    }

    @Test
    public void oncePlayingThePlayingSongAndSongsRankedMinusOneAreDropped() {
        deezerParty("abc12");
        song("d1", "Copper Sky", "Mira Vale", 3, 10);
        deezerSong("abc12", "d2", "Neon Rain", "Night Drive Club", 20);
        // d3's ranking is a string and d2 has no ranking entry at all, yet all three are listed
        // while nothing plays.
        song("d3", "Run the Tide", "Okafor Brothers", "not a number", 30);
        joinParty("abc12");
        assertEquals(List.of("d1", "d2", "d3"), ids());

        // After d1 is marked playing only d3 remains: d1 goes as the playing song and d2, which
        // has no ranking, goes too, while d3's non-numeric ranking does not remove it.
        put("event/0/abc12/playing/d1", true);
        idle();
        assertEquals(List.of("d3"), ids());
    }

    @Test
    public void requestsAndRankingsBeforeTheSongDataAreKept() {
        deezerParty("abc12");
        joinParty("abc12");
        // The request and the ranking for song 7 arrive before its data; userId() needs the guest
        // sign-in that joinParty made.
        put("requests/0/abc12/7/" + userId(), true);
        put("ranking/0/abc12/7", 4);
        idle();
        deezerSong("abc12", "7", "Glass Garden", "Lena Ostrova", 10);
        idle();

        PhonoSong song = app().getSongFromId("7");
        assertEquals("Glass Garden", song.getTitle());
        // Compared as a double, with zero tolerance, although 4 was written as an integer.
        assertEquals(4.0, song.getRanking(), 0);
        assertTrue(song.isAlreadyVoted());
    }

    @Test
    public void facebookUploadArchivesEarlierPagesAndWritesTheGraphAnswer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getAddress for the
        // property.
        HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        graph.createContext("/me/music", exchange -> {
            // Answers 401 unless the query is exactly access_token=token, so a request with a
            // missing or different token fails.
            boolean tokenSent = "access_token=token".equals(exchange.getRequestURI().getQuery());
            byte[] body = ("{\"data\":[{\"id\":\"11\",\"name\":\"Page One\",\"created_time\":\"2016-01-01\"},"
                    + "{\"id\":\"12\",\"name\":\"Page Two\",\"created_time\":\"2016-02-01\"}]}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(tokenSent ? 200 : 401, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        graph.start();
        // Upload requests go to this server only while the property is set; the finally block
        // clears it and stops the server even when an assertion fails.
        System.setProperty("facebook.graph.url", "http://127.0.0.1:" + graph.getAddress().getPort());
        try {
            PartyLoginActivity login = Robolectric.buildActivity(PartyLoginActivity.class).setup().get();
            // The profile and archive paths are keyed by this device id, taken with the login
            // activity as context.
            String user = Utilities.getUniquePsuedoID(login);
            put("profile/" + user + "/facebook/0", map("id", "10", "name", "Old Page", "created_time", "2015-01-01"));
            AccessToken.setCurrentAccessToken(new AccessToken("token"));

            app().doFacebookMusicUpload();

            Map<?, ?> archive = (Map<?, ?>) read("archive/" + user + "/facebook");
            assertEquals("Old Page", ((Map<?, ?>) archive.get("0")).get("name"));
            assertTrue(archive.get("timestamp") instanceof Long);
            // Entry 0 now holds the first page of the answer in place of Old Page, which was
            // archived.
            assertEquals(map("id", "11", "name", "Page One", "created_time", "2016-01-01"), read("profile/" + user + "/facebook/0"));
            assertEquals(map("id", "12", "name", "Page Two", "created_time", "2016-02-01"), read("profile/" + user + "/facebook/1"));
        } finally {
            System.clearProperty("facebook.graph.url");
            graph.stop(0);
        }
    }

    @Test
    public void localUploadArchivesEarlierEntries() {
        PartyLoginActivity login = Robolectric.buildActivity(PartyLoginActivity.class).setup().get();
        String user = Utilities.getUniquePsuedoID(login);
        put("profile/" + user + "/locallib/0", "Midnight Harbor");

        app().doLocalMusicUpload(login);

        Map<?, ?> archive = (Map<?, ?>) read("archive/" + user + "/locallib");
        // The old entry keeps its key 0 inside the archive, next to the timestamp.
        assertEquals("Midnight Harbor", archive.get("0"));
        assertTrue(archive.get("timestamp") instanceof Long);
    }
}
