/*
 * Tests the song search screen that the party screen's add button opens. Each test opens it with
 * the intent the party screen started, submits queries through its search view, reads the rows its
 * list adapter builds, and taps them. Each tap is checked by the toast it shows and by the vote it
 * writes under requests/0/<code>/<song id>/<user id>. The party's type decides which logo the
 * screen shows and which results come back, and a search screen opened without a joined party
 * finds nothing.
 */
package com.welvivio.main;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.welvivio.main.userinterface.mainusage.AddSongFromDatabaseActivity;
import com.welvivio.main.userinterface.mainusage.ClientActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class AddSongFromDatabaseActivityTest extends PartyTestBase {

    /**
     * Builds the search screen from the exact intent the party screen started, so whatever that
     * intent carries about the party reaches it.
     */
    private static AddSongFromDatabaseActivity openSearch(String code) {
        ClientActivity client = joinParty(code);
        client.findViewById(R.id.infofragment_fab_add_song).performClick();
        Intent started = shadowOf(client).getNextStartedActivity();
        assertEquals(AddSongFromDatabaseActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(AddSongFromDatabaseActivity.class, started).setup().get();
    }

    private static int submitQuery(AddSongFromDatabaseActivity search, String query) {
        // Resetting first makes shownToastCount count only this query's toasts, so a leftover
        // toast cannot end the wait early.
        ShadowToast.reset();
        ((SearchView) search.findViewById(R.id.addsongfromdeezerfragment_searchview)).setQuery(query, true);
        // Waits for rows or for a toast, because a search with no hits shows only a "No results"
        // toast and leaves the list empty.
        idleUntil(() -> rowCount(search, R.id.addsongfromdeezerfragment_listview) > 0 || ShadowToast.shownToastCount() > 0);
        return rowCount(search, R.id.addsongfromdeezerfragment_listview);
    }

    private static View result(AddSongFromDatabaseActivity search, int position) {
        ListView list = search.findViewById(R.id.addsongfromdeezerfragment_listview);
        // A null convertView makes the adapter build a fresh row, so colors read after a tap come
        // from the adapter's current state rather than from an old view.
        return list.getAdapter().getView(position, null, list);
    }

    private static String tap(AddSongFromDatabaseActivity search, int position) {
        result(search, position).performClick();
        // The toast is read right after the click, before idling lets the vote's database write
        // settle.
        String toast = ShadowToast.getTextOfLatestToast();
        idle();
        return toast;
    }

    @Test
    public void deezerSearchShowsResultsAddsAndVotes() {
        deezerParty("abc12");
        // Another guest's vote already puts song 3135554 in the playlist, so tapping it adds a
        // vote instead of adding the song.
        put("requests/0/abc12/3135554/anotherGuest", true);
        AddSongFromDatabaseActivity search = openSearch("abc12");

        assertEquals(0, submitQuery(search, "no such song"));
        assertEquals("No results", ShadowToast.getTextOfLatestToast());

        // The uppercase query still finds two songs, so the search does not depend on case.
        assertEquals(2, submitQuery(search, "LANTERNS"));
        View first = result(search, 0);
        assertEquals("Midnight Harbor", text(first, R.id.addsongfromdeezerfragment_listitem_title));
        assertEquals("The Lanterns - Salt and Stone", text(first, R.id.addsongfromdeezerfragment_listitem_artist));
        assertEquals(search.getColor(R.color.phono_purple_dark), ((ColorDrawable) first.getBackground()).getColor());

        assertEquals("Midnight Harbor added to playlist.", tap(search, 0));
        assertEquals(true, read("requests/0/abc12/3135553/" + userId()));
        // Once the song is in the playlist, its row's background turns from the dark purple to the
        // very dark one.
        assertEquals(search.getColor(R.color.phono_purple_very_dark), ((ColorDrawable) result(search, 0).getBackground()).getColor());

        assertEquals("Paper Satellites is already in playlist. Added vote instead.", tap(search, 1));
        assertEquals(true, read("requests/0/abc12/3135554/" + userId()));
        // The second tap finds the user's own vote and answers with a toast instead of voting
        // again.
        assertEquals("You already voted on Paper Satellites.", tap(search, 1));
    }

    @Test
    public void searchOnAPartyScreenRestoredWithoutAPartyFindsNothing() {
        // Built with no intent, so this party screen has no joined party for the search to use.
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        client.findViewById(R.id.infofragment_fab_add_song).performClick();
        AddSongFromDatabaseActivity search = Robolectric.buildActivity(AddSongFromDatabaseActivity.class,
                shadowOf(client).getNextStartedActivity()).setup().get();

        ((SearchView) search.findViewById(R.id.addsongfromdeezerfragment_searchview)).setQuery("lanterns", true);
        idle();

        assertEquals(0, rowCount(search, R.id.addsongfromdeezerfragment_listview));
    }

    @Test
    public void spotifyPartySearchesSpotifyAndAddsTheSong() {
        put("event/0/sp0t1", map("name", "Garden", "type", "spotify"));
        AddSongFromDatabaseActivity search = openSearch("sp0t1");

        ImageView logo = search.findViewById(R.id.addsongfromdeezerfragment_streaming_source);
        assertEquals(R.drawable.spotify_logo_rgb_green, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals(2, submitQuery(search, "northern lights"));
        assertEquals("Copper Sky", text(result(search, 0), R.id.addsongfromdeezerfragment_listitem_title));

        assertEquals("Copper Sky added to playlist.", tap(search, 0));
        assertEquals(true, read("requests/0/sp0t1/1301WleyT98MSxVHPZCA6M/" + userId()));
    }
}
