/*
 * Drives the Spotify host flow from the launcher: openSpotifyLogin presses start party, logIn
 * presses the login button and answers the sign-in with a token, and hostParty, with the account
 * set to premium, builds the party screen from the Intent that follows. The tests then check the
 * dialogs, whether Host is active, the party code and type written to the database, and, through
 * the Host's private player field, which track the player was given and whether it still plays
 * once the screen is destroyed.
 */
package com.welvivio.main;

import android.app.Activity;
import android.content.Intent;

import com.spotify.sdk.android.player.Player;
import com.welvivio.main.application.PhonoApplicationFactory;
import com.welvivio.main.userinterface.mainusage.ClientActivity;
import com.welvivio.main.userinterface.partylogin.PartyLoginActivity;
import com.welvivio.main.userinterface.partylogin.SpotifyLoginActivity;
import com.welvivio.main.util.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import kaaes.spotify.webapi.android.SpotifyService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SpotifyLoginActivityTest extends PartyTestBase {

    /** The start-party button of the launcher opens the Spotify login screen. */
    private static SpotifyLoginActivity openSpotifyLogin() {
        PartyLoginActivity partyLogin = Robolectric.buildActivity(PartyLoginActivity.class).setup().get();
        partyLogin.findViewById(R.id.barinfoactivity_start_party).performClick();
        Intent started = shadowOf(partyLogin).getNextStartedActivity();
        // Fails at once if start party opens any other screen.
        assertEquals(SpotifyLoginActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(SpotifyLoginActivity.class, started).setup().get();
    }

    /** Logs in with the login button; the sign-in hands back a token. */
    private static SpotifyLoginActivity logIn() {
        SpotifyLoginActivity login = openSpotifyLogin();
        login.findViewById(R.id.activity_spotifylogin_login_spotify).performClick();
        Intent signIn = shadowOf(login).getNextStartedActivity();
        // The plain queue gives the Intent to answer, and the for-result queue gives the request
        // code the login screen used for the same start.
        assertEquals(40600, shadowOf(login).getNextStartedActivityForResult().requestCode);
        // Hands back RESULT_OK with an access_token extra, as a successful sign-in would.
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, new Intent().putExtra("access_token", "token"));
        return login;
    }

    private static ActivityController<ClientActivity> hostParty() {
        // Set before logging in, since the reset before each test sets it back to false.
        SpotifyService.setPremium(true);
        Intent started = nextStartedActivity(logIn());
        ActivityController<ClientActivity> client = Robolectric.buildActivity(ClientActivity.class, started).setup();
        idle();
        return client;
    }

    private static Player player() throws Exception {
        // Read by reflection so tests can see which track Host gave its player.
        Field player = Host.class.getDeclaredField("player");
        player.setAccessible(true);
        return (Player) player.get(Host.getInstance());
    }

    private static void spotifySong(String code, String id, String title) {
        // Spotify song records use name instead of title, an artists map keyed "0" and a
        // spotify:track: uri built from the id, which the tests compare with the player's track.
        put("songs/0/" + code + "/" + id, map("name", title, "album", map("name", "Album"),
                "artists", map("0", map("name", "Artist")), "uri", "spotify:track:" + id, "lastPlayed", 0));
    }

    @Test
    public void dontHaveSpotifyExplainsInADialog() {
        SpotifyLoginActivity login = openSpotifyLogin();
        login.findViewById(R.id.activity_spotifylogin_dont_have_spotify).performClick();
        assertEquals(login.getString(R.string.noproblem), latestDialogTitle());
    }

    @Test
    public void freeAccountIsNotMadeHost() {
        SpotifyLoginActivity login = logIn();

        // The account check ends off the main thread, so the test polls until that dialog shows.
        idleUntil(() -> "Free account detected".equals(latestDialogTitle()));
        assertFalse(Host.getInstance().isActive());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void premiumAccountStartsANewSpotifyPartyAndShowsItsCode() {
        ClientActivity client = hostParty().get();

        assertTrue(Host.getInstance().isActive());
        assertEquals("Your party code", text(client, R.id.content_client_party_code_share));
        String code = text(client, R.id.content_client_party_code);
        // The shown code is lowercase letters and digits and keys the new party under event/0.
        assertTrue(code.matches("[a-z0-9]+"));
        assertEquals("spotify", ((Map<?, ?>) read("event/0/" + code)).get("type"));
    }

    @Test
    public void playControlPlaysTheTopRankedSong() throws Exception {
        ClientActivity client = hostParty().get();
        String code = text(client, R.id.content_client_party_code);
        // Rankings are written before the songs, as one map: top ranks 6 and low 1.
        put("ranking/0/" + code, map("low", 1, "top", 6));
        spotifySong(code, "low", "Copper Sky");
        spotifySong(code, "top", "Neon Rain");
        idle();
        // Nothing plays before the play control is pressed.
        assertNull(player().getTrackUri());

        client.findViewById(R.id.content_client_textview_now_playing).performClick();
        idle();

        assertEquals("spotify:track:top", player().getTrackUri());
        // Exactly one song, the top one, is marked under the party's playing node.
        assertEquals(Set.of("top"), ((Map<?, ?>) read("event/0/" + code + "/playing")).keySet());
        assertEquals("Neon Rain", text(client, R.id.infofragment_currentsong_title));
    }

    @Test
    public void leavingStopsHostingClearsTheListAndStopsListening() throws Exception {
        ActivityController<ClientActivity> client = hostParty();
        String code = text(client.get(), R.id.content_client_party_code);
        // Unlike the play-control test, this song, the only one, is playing without any press.
        spotifySong(code, "first", "Copper Sky");
        idle();
        // Taken before leaving, so the check below looks at the same player even after Host is no
        // longer active.
        Player player = player();
        assertEquals("spotify:track:first", player.getTrackUri());

        // Takes the screen through pause, stop and destroy; the song written afterwards shows
        // whether the database listeners were removed.
        client.pause().stop().destroy();
        spotifySong(code, "later", "Neon Rain");
        idle();

        assertFalse(Host.getInstance().isActive());
        assertFalse(player.isPlaying());
        assertTrue(PhonoApplicationFactory.getInstance().getSongList().isEmpty());
        assertNull(PhonoApplicationFactory.getInstance().getSongFromId("later"));
    }
}
