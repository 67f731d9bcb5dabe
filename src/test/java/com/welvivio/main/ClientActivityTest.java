/*
 * Tests the party screen on a Deezer party of three songs with rankings, driving it through
 * database writes and clicks. Song ids 1, 2 and 3 have 3, 5 and 1 votes and timestamps 100, 50 and
 * 300, and these numbers fix the expected order under each sort mode. A row's vote button is
 * selected when requests/0/<code>/<song id> holds the user's id.
 */
package com.welvivio.main;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import com.welvivio.main.userinterface.mainusage.ClientActivity;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ClientActivityTest extends PartyTestBase {

    @Before
    public void deezerParty() {
        deezerParty("abc12");
        deezerSong("abc12", "1", "Copper Sky", "Mira Vale", 100);
        deezerSong("abc12", "2", "Neon Rain", "Night Drive Club", 50);
        deezerSong("abc12", "3", "Run the Tide", "Okafor Brothers", 300);
        put("ranking/0/abc12", map("1", 3, "2", 5, "3", 1));
    }

    /**
     * Collects the song titles of all rows in list order.
     */
    private static List<String> titles(ClientActivity client) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < rowCount(client, R.id.infofragment_listview_songs); i++) {
            titles.add(text(row(client, i), R.id.infofragment_listitem_songtitle));
        }
        return titles;
    }

    private static boolean rowVoted(ClientActivity client, int position) {
        return row(client, position).findViewById(R.id.infofragment_listitem_imagebutton_alreadyvoted).isSelected();
    }

    @Test
    public void partyScreenShowsSongsVotesAndPlayingSongAndFollowsChanges() {
        ClientActivity client = joinParty("abc12");
        put("requests/0/abc12/1/" + userId(), true);
        // Marking song 2 as playing moves it to the current-song header and out of the list,
        // leaving Copper Sky (3 votes) above Run the Tide (1).
        put("event/0/abc12/playing/2", true);
        idle();

        assertEquals("Share the party code", text(client, R.id.content_client_party_code_share));
        assertEquals("Neon Rain", text(client, R.id.infofragment_currentsong_title));
        assertEquals("Night Drive Club", text(client, R.id.infofragment_currentsong_artist));
        assertEquals(List.of("Copper Sky", "Run the Tide"), titles(client));
        assertEquals("Mira Vale", text(row(client, 0), R.id.infofragment_listitem_songartist));
        assertEquals("3", text(row(client, 0), R.id.infofragment_listitem_songAmountOfVotes));
        assertTrue(rowVoted(client, 0));
        assertFalse(rowVoted(client, 1));

        deezerSong("abc12", "4", "Glass Garden", "Lena Ostrova", 400);
        // Song 4 with 9 votes goes to the top after the next idle, so the list follows ranking
        // changes.
        put("ranking/0/abc12/4", 9);
        idle();
        assertEquals(List.of("Glass Garden", "Copper Sky", "Run the Tide"), titles(client));
    }

    @Test
    public void tappingASongVotesAndTappingAgainTakesTheVoteBack() {
        ClientActivity client = joinParty("abc12");
        // By ranking the list reads Neon Rain (5), Copper Sky (3), Run the Tide (1), so row 1 is
        // song 1.
        assertEquals("Copper Sky", text(row(client, 1), R.id.infofragment_listitem_songtitle));

        row(client, 1).performClick();
        idle();
        assertEquals(true, read("requests/0/abc12/1/" + userId()));
        // The vote is also archived under requestsArchive/0/<code>/<user id>, in an entry whose
        // value holds the song id.
        Map<?, ?> archive = (Map<?, ?>) read("requestsArchive/0/abc12/" + userId());
        assertTrue(((Map<?, ?>) archive.values().iterator().next()).containsKey("1"));
        assertTrue(rowVoted(client, 1));

        row(client, 1).performClick();
        idle();
        // Taking back the song's only vote removes its whole requests node.
        assertNull(read("requests/0/abc12/1"));
        assertFalse(rowVoted(client, 1));

        // The vote is written from outside, next to another guest's, to show that the row's
        // selection follows the database and not only the user's own clicks.
        put("requests/0/abc12/3", map("-firstGuest", true, userId(), true));
        idle();
        assertTrue(rowVoted(client, 2));
    }

    @Test
    public void sortButtonCyclesRankingAlphabeticalTimestamp() {
        ClientActivity client = joinParty("abc12");
        ImageView sort = client.findViewById(R.id.infofragment_fab_sort);
        assertEquals(List.of("Neon Rain", "Copper Sky", "Run the Tide"), titles(client));

        // Each click moves to the next mode and shows that mode's icon: alphabetical first, then
        // timestamp newest first (300, 100, 50), then back to ranking.
        sort.performClick();
        idle();
        assertEquals(android.R.drawable.ic_menu_sort_alphabetically, shadowOf(sort.getDrawable()).getCreatedFromResId());
        assertEquals(List.of("Copper Sky", "Neon Rain", "Run the Tide"), titles(client));

        sort.performClick();
        idle();
        assertEquals(android.R.drawable.ic_menu_recent_history, shadowOf(sort.getDrawable()).getCreatedFromResId());
        assertEquals(List.of("Run the Tide", "Copper Sky", "Neon Rain"), titles(client));

        sort.performClick();
        idle();
        assertEquals(android.R.drawable.ic_menu_sort_by_size, shadowOf(sort.getDrawable()).getCreatedFromResId());
        assertEquals(List.of("Neon Rain", "Copper Sky", "Run the Tide"), titles(client));
    }

    @Test
    public void shareButtonAndLongPressOfferThePartyLink() {
        ClientActivity client = joinParty("abc12");
        View code = client.findViewById(R.id.content_client_party_code);

        client.findViewById(R.id.content_client_share_party_code_button).performClick();
        code.performLongClick();

        // The share button and the long press each start a chooser that wraps an ACTION_SEND
        // carrying the party link.
        for (int i = 0; i < 2; i++) {
            Intent chooser = shadowOf(client).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("http://queue.example/party/abc12", send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }
}
