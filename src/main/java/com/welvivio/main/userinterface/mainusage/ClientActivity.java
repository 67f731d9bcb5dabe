/*
 * Shows the party screen: the current song, the queued song list, the party code and buttons to
 * sort, add songs and share the code. The activity observes the shared PhonoApplication; update
 * turns each event string into a message for MyHandler, which then changes the views on the main
 * thread. The host also gets a play control that starts the Host's playback when it is not already
 * playing. Destroying the activity cleans up and quits the application.
 */
package com.welvivio.main.userinterface.mainusage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.FloatingActionButton;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.welvivio.main.R;
import com.welvivio.main.application.PhonoApplication;
import com.welvivio.main.application.PhonoApplicationFactory;
import com.welvivio.main.userinterface.PhonoBaseActivity;
import com.welvivio.main.util.Host;
import com.welvivio.main.util.Observable;
import com.welvivio.main.util.Observer;
import com.welvivio.main.util.adapters.DisplayPlaylistAdapter;

import java.lang.ref.WeakReference;

public class ClientActivity extends PhonoBaseActivity implements Observer, View.OnClickListener {

    private static final String TAG = "ClientActivity";

    private FloatingActionButton floatingActionSortButton;
    private FloatingActionButton floatingActionAddButton;
    private PhonoApplication phonoApplication;
    private DisplayPlaylistAdapter displayPlaylistAdapter;
    private TextView currentTitle;
    private TextView currentArtist;
    private TextView currentPartyCode;
    private TextView partyCodeShareText;
    private TextView nowPlayingTextView;
    /**
     * Current sort order; each tap on the sort button moves it one step through RANKING,
     * ALPHABETICAL and TIMESTAMP, then back to RANKING.
     */
    private PhonoApplication.Ordering ordering = PhonoApplication.Ordering.RANKING;
    private ImageButton sharePartyCodeButton;
    /**
     * Built along with the activity, so it is bound to the main thread's looper; update relies on
     * it to bring every event onto that thread.
     */
    private MyHandler mHandler = new MyHandler(this);


    /**
     * Handler for various events
     */
      static class MyHandler extends Handler {
          /**
           * Message codes; update maps each PhonoApplication event string to exactly one of these.
           */
          private static final int APPLICATION_QUIT_EVENT = 0;
          private static final int CURRENTSONG_CHANGED_EVENT = 1;
          private static final int SONGLIST_CHANGED_EVENT = 2;
          private static final int CURRENT_PARTY_CHANGED_EVENT = 3;

          /**
           * Weak, so that messages still queued do not keep a destroyed activity in memory;
           * handleMessage drops them once the activity is collected.
           */
          private final WeakReference<ClientActivity> weakReference;

          public MyHandler(ClientActivity clientActivity) {
              weakReference = new WeakReference<ClientActivity>(clientActivity);
          }

          @Override
          public void handleMessage(Message msg) {
              ClientActivity clientActivity = weakReference.get();
              if (clientActivity == null) {
                  return;
              }
              switch(msg.what) {
                  // The quit event is accepted but changes no view.
                  case APPLICATION_QUIT_EVENT:
                      break;
                  case CURRENTSONG_CHANGED_EVENT:
                      doHandleCurrentSongChanged(clientActivity);
                      break;
                  case SONGLIST_CHANGED_EVENT:
                      clientActivity.displayPlaylistAdapter.notifyDataSetChanged();
                      break;
                  case CURRENT_PARTY_CHANGED_EVENT:
                      doHandleCurrentPartyChanged(clientActivity);
                      break;
              }
          }

          /**
           * Shows the party code with a caption that differs for the host and for a guest; a
           * current party must exist when this runs.
           */
          private void doHandleCurrentPartyChanged(ClientActivity clientActivity) {
              clientActivity.currentPartyCode.setText(clientActivity.phonoApplication.getCurrentParty().getCode());
              if (clientActivity.phonoApplication.isHost()) {
                  clientActivity.partyCodeShareText.setText("Your party code");
              } else {
                  clientActivity.partyCodeShareText.setText("Share the party code");
              }
          }

          /**
           * The list is refreshed along with the title and artist; with no current song, the app
           * name and the default artist string are shown instead.
           */
          private void doHandleCurrentSongChanged(ClientActivity clientActivity) {
              clientActivity.displayPlaylistAdapter.notifyDataSetChanged();
              if (clientActivity.phonoApplication.getCurrentSong() != null) {
                  clientActivity.currentTitle.setText(clientActivity.phonoApplication.getCurrentSong().getTitle());
                  clientActivity.currentArtist.setText(clientActivity.phonoApplication.getCurrentSong().getArtist());
              } else {
                  clientActivity.currentTitle.setText(R.string.app_name);
                  clientActivity.currentArtist.setText(R.string.song_artist);
              }
          }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.client_activity);


        // The activity registers before its views exist, but an event that arrives early is only
        // queued on mHandler and handled after onCreate returns.
        phonoApplication = PhonoApplicationFactory.getInstance(this);
        phonoApplication.addObserver(this);
        phonoApplication.getDefaultTracker();


        /* Set up info listview */
        ListView listView = findViewById(R.id.infofragment_listview_songs);
        displayPlaylistAdapter = new DisplayPlaylistAdapter(this, phonoApplication.getSongList());
        listView.setAdapter(displayPlaylistAdapter);

        currentTitle = findViewById(R.id.infofragment_currentsong_title);
        currentArtist = findViewById(R.id.infofragment_currentsong_artist);
        currentPartyCode = findViewById(R.id.content_client_party_code);
        partyCodeShareText = findViewById(R.id.content_client_party_code_share);
        // No party may be known yet, so the code is filled in only when one exists.
        if(phonoApplication.getCurrentParty() != null)
            currentPartyCode.setText(phonoApplication.getCurrentParty().getCode());
        // A long press on the code shares it, just as the share button does.
        currentPartyCode.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                sharePartyCode();
                return true;
            }
        });
        nowPlayingTextView = findViewById(R.id.content_client_textview_now_playing);


        /* Set up sort floating action button. */
        floatingActionSortButton = findViewById(R.id.infofragment_fab_sort);
        floatingActionSortButton.setOnClickListener(this);

        /* Set up add song floating action button. */
        floatingActionAddButton = findViewById(R.id.infofragment_fab_add_song);
        floatingActionAddButton.setOnClickListener(this);

        sharePartyCodeButton = findViewById(R.id.content_client_share_party_code_button);
        sharePartyCodeButton.setOnClickListener(this);

        /* If you are the host, turn the now-playing text into a play button. */
        if (phonoApplication.isHost()) {
            nowPlayingTextView.setCompoundDrawablesWithIntrinsicBounds(0, android.R.drawable.ic_media_play, 0, 0);
            nowPlayingTextView.setText(R.string.play);
            nowPlayingTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Playback starts only when it is not already running, so repeated taps while
                    // music plays do nothing.
                    if (!Host.getInstance().isPlaying()) {
                        Host.getInstance().startPlaying();
                    }
                }
            });
        }
        // The party and its playing song may have been announced before this activity observed
        // the application, so both are shown from the current state too.
        mHandler.sendEmptyMessage(MyHandler.CURRENT_PARTY_CHANGED_EVENT);
        mHandler.sendEmptyMessage(MyHandler.CURRENTSONG_CHANGED_EVENT);
    }

    /**
     * Does nothing without a party or a party code; otherwise it sends a plain-text link ending in
     * the code through the system share chooser.
     */
    private void sharePartyCode() {
        if (phonoApplication.getCurrentParty() != null && phonoApplication.getCurrentParty().getCode() != null) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            String shareUrl = "http://queue.example/party/" + phonoApplication.getCurrentParty().getCode();
            Log.d(TAG, shareUrl);
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
            shareIntent.setType("text/plain");
            startActivity(Intent.createChooser(shareIntent, "Share partycode to..."));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "MainActivity.onDestroy()");
        // Cleanup runs before quit, so leaving this screen also shuts down the shared application.
        phonoApplication.cleanUpMainActivity();
        phonoApplication.quit();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        AppEventsLogger.activateApp(this);

    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        AppEventsLogger.deactivateApp(this);

    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(TAG, "onStop");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.d(TAG, "onRestart");
        // The application link is rebuilt only when the field is missing, and the last party code
        // saved in this activity's preferences is then joined again.
        if (phonoApplication == null) {
            phonoApplication = PhonoApplicationFactory.getInstance(this);
            phonoApplication.joinParty(readLastJoinedFromSharedPrefs());
        }

    }

    private String readLastJoinedFromSharedPrefs() {
        // Returns an empty string when no party code has been saved.
        return getPreferences(MODE_PRIVATE).getString("com.welvivio.userinterface.barinfo.lastjoined", "");
    }

    @Override
    public void update(Observable o, Object arg) {
        // arg must be a String: a null arg makes the switch throw, and strings that match no case
        // are ignored.
        String command = (String)arg;
        // Each case only posts a message, so the views are changed on the main thread rather than
        // on the thread that sent the notification.
        switch (command) {
            case PhonoApplication.APPLICATION_QUIT_EVENT: {
                Message msg = mHandler.obtainMessage(MyHandler.APPLICATION_QUIT_EVENT);
                mHandler.sendMessage(msg);
                break;
            }
            case PhonoApplication.CURRENTSONG_CHANGED_EVENT: {
                Message msg = mHandler.obtainMessage(MyHandler.CURRENTSONG_CHANGED_EVENT);
                mHandler.sendMessage(msg);
                break;
            }
            case PhonoApplication.SONGLIST_CHANGED_EVENT: {
                Message msg = mHandler.obtainMessage(MyHandler.SONGLIST_CHANGED_EVENT);
                mHandler.sendMessage(msg);
                break;
            }
            case PhonoApplication.CURRENT_PARTY_CHANGED_EVENT: {
                Message msg = mHandler.obtainMessage(MyHandler.CURRENT_PARTY_CHANGED_EVENT);
                mHandler.sendMessage(msg);
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Tells the sort, add and share buttons apart by their view ids.
        if (v.getId() == floatingActionSortButton.getId()) {
            /* Set image of floating action button according to selected ordering. */
            switch (ordering) {
                case RANKING:
                    floatingActionSortButton.setImageResource(android.R.drawable.ic_menu_sort_alphabetically);
                    ordering = PhonoApplication.Ordering.ALPHABETICAL;
                    break;
                case ALPHABETICAL:
                    floatingActionSortButton.setImageResource(android.R.drawable.ic_menu_recent_history);
                    ordering = PhonoApplication.Ordering.TIMESTAMP;
                    break;
                case TIMESTAMP:
                    floatingActionSortButton.setImageResource(android.R.drawable.ic_menu_sort_by_size);
                    ordering = PhonoApplication.Ordering.RANKING;
                    break;
            }
            /* Sort QueueList. */
            phonoApplication.sortBy(ordering);
        } else if (v.getId() == floatingActionAddButton.getId()) {
            /* Start activity that shows search features to find songs. */
            Intent intent = new Intent(this, AddSongFromDatabaseActivity.class);
            startActivity(intent);
        } else if (v.getId() == sharePartyCodeButton.getId()) {
            sharePartyCode();
        }
    }
}
