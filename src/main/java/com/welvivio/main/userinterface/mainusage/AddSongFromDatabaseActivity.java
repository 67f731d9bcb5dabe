/*
 * Lets the user search the current party's streaming source for songs and shows the matches in a
 * list. One searchResults list is shared by the list adapter and the chosen song database
 * connection, which receives both the list and the adapter. The query listener only clears that
 * list, scrolls to the top and hands the query to the connection, which then supplies the results.
 */
package com.welvivio.main.userinterface.mainusage;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;

import com.google.common.collect.Lists;
import com.welvivio.main.R;
import com.welvivio.main.application.PhonoApplication;
import com.welvivio.main.application.PhonoApplicationFactory;
import com.welvivio.main.util.Party;
import com.welvivio.main.util.adapters.DisplaySearchResultAdapter;
import com.welvivio.main.util.datastorage.PhonoSong;
import com.welvivio.main.util.songdb.DeezerDatabaseConnection;
import com.welvivio.main.util.songdb.ISongDatabaseConnection;
import com.welvivio.main.util.songdb.SpotifyDatabaseConnection;

import java.util.ArrayList;

public class AddSongFromDatabaseActivity extends Activity {

    private static final String TAG = "AddSongFromDB";
    /**
     * The only results list on this screen; the adapter shows it, and the connection is given it
     * along with the adapter.
     */
    private ArrayList<PhonoSong> searchResults = Lists.newArrayList();
    private ArrayAdapter arrayAdapter;
    private ListView listView;
    private SearchView searchView;
    private ISongDatabaseConnection songDatabaseConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addsongfromdatabase_activity);

        /* Add listView Adapter to listView. */
        listView =  findViewById(R.id.addsongfromdeezerfragment_listview);
        arrayAdapter = new DisplaySearchResultAdapter(this, searchResults);
        listView.setAdapter(arrayAdapter);

        ImageView streamingSourceLogo = findViewById(R.id.addsongfromdeezerfragment_streaming_source);
        PhonoApplication phonoApplication = PhonoApplicationFactory.getInstance(AddSongFromDatabaseActivity.this);
        // The party's streaming source picks the connection; for any other source it stays null
        // and submitted queries are ignored.
        if (phonoApplication.getCurrentParty().getStreamingSource() == Party.StreamingSource.DEEZER) {
            songDatabaseConnection = new DeezerDatabaseConnection(arrayAdapter, searchResults);
        } else if (phonoApplication.getCurrentParty().getStreamingSource() == Party.StreamingSource.SPOTIFY) {
            songDatabaseConnection = new SpotifyDatabaseConnection(arrayAdapter, searchResults);
            streamingSourceLogo.setImageResource(R.drawable.spotify_logo_rgb_green);
        }

        /* Show the search view expanded. */
        searchView = findViewById(R.id.addsongfromdeezerfragment_searchview);
        // Opens the search field expanded instead of as an icon.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(new SearchViewClickedListener());
    }

    private class SearchViewClickedListener implements SearchView.OnQueryTextListener {

        @Override
        public boolean onQueryTextSubmit(String query) {
            /* Close keyboard and prepare to show new search results. */
            searchView.clearFocus();
            // Old results are removed and the list is shown empty before the new search starts, so
            // no stale matches stay on screen.
            searchResults.clear();
            arrayAdapter.notifyDataSetChanged();
            listView.smoothScrollToPosition(0);

            // No party source is known yet (for example, the party screen was restored before any
            // party was joined), so there is nothing to search.
            if (songDatabaseConnection != null) {
                songDatabaseConnection.search(query);
            }
            // Returning true marks the query as handled, so the SearchView does not run its own
            // default search action.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Typing alone never searches; false lets the SearchView keep its default behaviour.
            return false;
        }
    }
}
