/*
 * Keeps this client's view of one party's shared playlist in step with a Firebase Realtime
 * Database and passes changes to registered observers. The constructors start anonymous sign-in
 * and a listener on the config node, whose answer builds a VersionHandler and may lead to an
 * update dialog. joinParty attaches a listener on the party's event node, and its first valid
 * answer attaches child listeners on the playing, songs, requests and ranking nodes. Those
 * listeners fill the shared playList map by song id, and each change rebuilds songList, sorts it
 * with the chosen comparator and notifies observers. Votes and requests are written back under
 * requests and requestsArchive, so a party must be joined and answered before they are made.
 */
package com.welvivio.main.application;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;
import android.widget.Toast;

import com.garlemex.sdk.network.connect.DeezerConnect;
import com.facebook.FacebookSdk;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.google.firebase.database.ValueEventListener;
import com.welvivio.main.R;
import com.welvivio.main.util.Host;
import com.welvivio.main.util.Observable;
import com.welvivio.main.util.Observer;
import com.welvivio.main.util.Party;
import com.welvivio.main.util.PartyExistsTuple;
import com.welvivio.main.util.Utilities;
import com.welvivio.main.util.VersionHandler;
import com.welvivio.main.util.datastorage.PhonoSong;
import com.welvivio.main.util.datastorage.SpotifySong;
import com.welvivio.main.util.musicfinders.FacebookMusicFinder;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Implements the Observable contract with its own list; the class is final and both constructors
 * are protected, so instances come from code in this package.
 */
public final class PhonoApplication implements Observable {

    /**
     * Event keys passed as the argument of each observer's update call: APPLICATION_QUIT_EVENT is
     * sent by quit, and the other three by code that has just changed songList, currentParty or
     * currentSong.
     */
    public static final String APPLICATION_QUIT_EVENT = "APPLICATION_QUIT_EVENT";
    public static final String SONGLIST_CHANGED_EVENT = "SONGLIST_CHANGED_EVENT";
    public static final String CURRENT_PARTY_CHANGED_EVENT = "CURRENT_PARTY_CHANGED_EVENT";
    public static final String CURRENTSONG_CHANGED_EVENT = "CURRENTSONG_CHANGED_EVENT";
    private static final String TAG = "PhonoApplication";
    static {
        // Runs once when the class is initialised, before any instance exists; if the native
        // library cannot be loaded, System.loadLibrary throws UnsatisfiedLinkError and the class
        // cannot be used.
        System.loadLibrary("deezer");
    }

    /**
     * Set only through setActivity; CheckForUpdateTask reads it and shows no dialog while it is
     * null or finishing.
     */
    private Activity activity;
    /**
     * Created by initDeezerClient only when a joined party's type is Deezer, so getDeezerConnect
     * returns null before such an answer.
     */
    private DeezerConnect deezerConnect;
    private DatabaseReference root; //EVERYTHING starts here

    // DatabaseReferences which are listening to firebase
    // One for getting request of songs to play
    private ValueEventListener flEvent;
    private RequestEventListener flRequestEvent;
    // For getting config data from the server
    private DatabaseReference config;
    private ValueEventListener flConfig;
    // For getting currently playing track
    private DatabaseReference playing;
    private CurrentSongChildEventListener flCurrentSong;
    // Listeners for getting songs themselves (title, artist,..)
    private DatabaseReference firebaseSongs;
    private DeezerSongEventListener flDeezerSongEvent;
    private SpotifySongEventListener flSpotifySongEvent;
    // Listener for getting new ranking on server
    private RankingListener flRanking;
    // Listener for getting that login to firebase is complete
    private FirebaseAuth firebaseAuth;
    private FirebaseAuth.AuthStateListener flAuthStateListener;

    // DatabaseReferences for uploading data to the server
    // One for sending requests/rankings of songs to play
    private DatabaseReference firebaseRequests;
    /**
     * Points at requestsArchive/0/<party code>/<user id> once the event listener first answers;
     * each request or vote adds a child keyed by the local clock in milliseconds.
     */
    private DatabaseReference firebaseRequestArchive;
    // Like database for the music which has been uploaded from the user
    private DatabaseReference firebaseLikeArchive;
    // Ranking listener database reference
    private DatabaseReference firebaseRanking;
    // Database reference to profile of user
    private DatabaseReference firebaseProfile;
    // Database reference to event
    private DatabaseReference event;


    // List of all songs which are to be played.
    // If a song should be played it has to be in the firebase 
    // 'requests' node
    private List<PhonoSong> songList = Lists.newArrayList();
    // Map of all existing songs in firebase; 
    // uses are for playing and requesting songs
    private Map<String, PhonoSong> playList = Maps.newHashMap();
    // Contains current song that is playing
    private PhonoSong currentSong;
    /**
     * Becomes true on the first callback from the playing node and is never set back to false in
     * this class; until then sortSongList removes nothing.
     */
    private boolean currentSongSet;
    /**
     * Starts as an empty Party and is replaced on each valid answer from the event node; its
     * streaming source decides which song class placeholders are made with.
     */
    private Party currentParty;
    /**
     * Notified in the order observers were added.
     */
    private List<Observer> mObservers = Lists.newArrayList();
    /**
     * currentComparator always refers to one of the other three; the constructor starts it at
     * voteComparator and only sortBy changes it.
     */
    private Comparator<PhonoSong> alphabeticalComparator, timestampComparator, voteComparator, currentComparator;

    /**
     * Builds the state that needs no context: the database root, the comparators, the auth
     * listener and the config listener, which is attached at once. The auth listener is registered
     * only by the context constructor.
     */
    protected PhonoApplication() {

        Log.d(TAG, "PhonoApplication() cstr");
        root = FirebaseDatabase.getInstance().getReference();
        firebaseAuth = FirebaseAuth.getInstance();
        alphabeticalComparator = new AlphabeticalComparator();
        timestampComparator = new TimestampComparator();
        voteComparator = new RankingComparator();
        currentComparator = voteComparator;
        flAuthStateListener = new PhonoAuthenticationListener();
        flConfig = new ValueEventListener() {
            @Override
            public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
                // A missing or unreadable lastsupportedandroid gives Long.MAX_VALUE, and intValue
                // keeps only its low 32 bits, so VersionHandler then receives -1. A fresh handler
                // is built and the update check rerun on every change to config.
                versionHandler = new VersionHandler(getSafeLongFromDatabaseReference(dataSnapshot, "lastsupportedandroid", Long.MAX_VALUE).intValue());
                new CheckForUpdateTask(context).execute();
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {

            }
        };
        initConfigListener();
        // A default party keeps getCurrentParty from returning null before any party is joined.
        currentParty = new Party();
    }

    /**
     * Set once by the context constructor; because of the cast at the sign-in call, it must be an
     * Activity.
     */
    private Context context;
    protected PhonoApplication(Context contextParam) {
        // The no-argument constructor runs first, so the config listener already exists before
        // context is set. The profile and archive references wait for the id below.
        this();
        Log.d(TAG, "PhonoApplication(Context contextParam) cstr");
        // Until sign-in completes, globalUniqueID holds the id from Utilities.getUniquePsuedoID;
        // the profile and archive references built next use that value, even after the auth
        // listener replaces the field with the user's uid.
        context = contextParam;
        globalUniqueID = Utilities.getUniquePsuedoID(context);
        initDatabaseReference();

        // The listener is added before sign-in starts, so the signed-in state it reports sets
        // globalUniqueID for later writes.
        firebaseAuth.addAuthStateListener(flAuthStateListener);
        // The cast throws ClassCastException when contextParam is not an Activity; the completion
        // listener is tied to that activity and only logs whether sign-in worked.
        firebaseAuth.signInAnonymously().addOnCompleteListener((Activity) context, new OnCompleteListener<AuthResult>() {
            @Override
            public void onComplete(@NonNull Task<AuthResult> task) {
                Log.d(TAG, "signInAnonymously:onComplete:" + task.isSuccessful());
            }
        });
        FacebookSdk.sdkInitialize(context);

    }

    /**
     * addValueEventListener keeps firing on every later change to config, not just once;
     * removeDatabaseReferenceListeners detaches it.
     */
    private void initConfigListener() {
        config = root.child("config");
        config.addValueEventListener(flConfig);
    }

    /**
     * Called on every valid Deezer answer from the event node, so each call replaces deezerConnect
     * with a new client built from the context.
     */
    private void initDeezerClient() {
        deezerConnect = new DeezerConnect(context, "YOUR_DEEZER_APP_ID");
    }

    // initialize the databasereferences to firebase
    private void initDatabaseReference() {
        // Needs globalUniqueID set first; string concatenation would turn a null id into the text
        // null inside both paths.
        firebaseProfile = root.child("profile/" + globalUniqueID);
        firebaseLikeArchive = root.child("archive/" + globalUniqueID);
    }

    /**
     * Used as this user's key under each song's request and in the profile, archive and
     * requestsArchive paths; written by the context constructor and again by the auth listener on
     * sign-in.
     */
    private String globalUniqueID;

    /**
     * Any failure yields errorValue, including a missing child, whose getValue returns null so
     * that toString throws NullPointerException. Values that are not strings come back through
     * toString, so a stored number 42 is returned as "42".
     */
    private String getSafeStringFromDatabaseReference(DataSnapshot parent, String childString, String errorValue) {
        String retVal;
        try {
            retVal = parent.child(childString).getValue().toString();
        } catch (Exception e) {
            retVal = errorValue;
        }
        return retVal;
    }

    // get data from a firebase database
    private Long getSafeLongFromDatabaseReference(DataSnapshot parent, String childString, Long errorValue) {
        Long retVal;
        try {
            if ((retVal = parent.child(childString).getValue(Long.class)) == null) {
                retVal = errorValue;
            }
        } catch (Exception e) {
            retVal = errorValue;
        }

        return retVal;
    }

    // get data from a firebase database
    private Double getSafeDoubleFromDatabaseReference(DataSnapshot parent, Double errorValue) {
        Double retVal;
        try {
            if ((retVal = parent.getValue(Double.class)) == null) {
                retVal = errorValue;
            }
        } catch (Exception e) {
            retVal = errorValue;
        }

        return retVal;
    }

    /**
     * Null until the first config answer; CheckForUpdateTask is only started after that answer has
     * assigned it.
     */
    private VersionHandler versionHandler;

    // rebuilds the song list from the playlist and notifies the observers
    private void updateSonglist() {
        // songList is a derived view: it is rebuilt from every value in playList, placeholders
        // without titles included, and sortSongList then filters and orders it.
        songList.clear();
        songList.addAll(playList.values());
        sortSongList();
        notifyObservers(SONGLIST_CHANGED_EVENT);
    }

    /**
     * The host is shut down only when this device is hosting, but the playing flag is cleared in
     * every case. All listeners, the auth listener included, are detached before observers receive
     * APPLICATION_QUIT_EVENT.
     */
    public void quit() {
        if(isHost()) {
            Host.getInstance().shutdown();
        }
        Host.getInstance().setPlaying(false);
        removeDatabaseReferenceListeners();
        notifyObservers(APPLICATION_QUIT_EVENT);
    }

    /**
     * Duplicates are ignored; indexOf compares with equals, so an observer equal to a registered
     * one is not added twice.
     */
    @Override
    public synchronized void addObserver(Observer obs) {
        if (mObservers.indexOf(obs) < 0) {
            mObservers.add(obs);
        }
    }

    /**
     * Removes the first equal entry; an observer that was never added leaves the list unchanged.
     */
    @Override
    public synchronized void deleteObserver(Observer obs) {
        mObservers.remove(obs);
    }

    /**
     * Iterates without the lock that addObserver and deleteObserver take, so an observer must not
     * add or remove observers inside update; changing the list during the loop makes the for-each
     * iterator throw ConcurrentModificationException.
     */
    private void notifyObservers(Object arg) {
        for (Observer obs : mObservers) {
            obs.update(this, arg);
        }
    }

    /**
     * Entries are removed only once the playing node has reported a song: the current song,
     * matched by id, and every song ranked exactly -1. Example: current id a with a ranked 3, b
     * ranked -1 and c ranked 1 leaves only c. A ranking of -2.0, which RankingListener stores for
     * an unreadable value, is kept.
     */
    private void sortSongList() {
        if (currentSongSet) {
            // Removing through the iterator is the only way to delete from the list during this
            // loop without ConcurrentModificationException.
            Iterator<PhonoSong> it = songList.iterator();
            while (it.hasNext()) {
                PhonoSong s = it.next();
                if (currentSong != null && currentSong.getId() != null && currentSong.getId().equals(s.getId())) {
                    it.remove();
                } else if (s.getRanking() == -1) {
                    it.remove();
                }
            }
        }
        // Sorts songList in place, so holders of the list returned by getSongList see the new
        // order.
        Collections.sort(songList, currentComparator);
        notifyObservers(SONGLIST_CHANGED_EVENT);
    }

    // Also sends the like to firebase
    public void addLocalVoteToSong(PhonoSong song) {
        // Acts only on songs already in playList. The local copy is marked voted at once, true is
        // written under requests/<song>/<user>, an archive entry is added, and the list is
        // resorted without waiting for the server. firebaseRequests and firebaseRequestArchive
        // exist only after the joined party's event node has answered.
        if (playList.get(song.getId()) != null) {
            playList.get(song.getId()).setAlreadyVoted(true);
            firebaseRequests.child(song.getId()).child(globalUniqueID)
                    .setValue(true);
            firebaseRequestArchive.child(String.valueOf(System.currentTimeMillis()))
                    .child(song.getId()).setValue(ServerValue.TIMESTAMP);
            sortSongList();
        }
    }

    /**
     * Writing null deletes only this user's key under the song's request, and the archive is left
     * as it is. While other voters remain, the server reports the change through
     * RequestEventListener.onChildChanged, which only logs, so the flag set here is what the list
     * shows.
     */
    public void removeLocalVoteFromSong(PhonoSong song) {
        if (playList.get(song.getId()) != null) {
            playList.get(song.getId()).setAlreadyVoted(false);
            firebaseRequests.child(song.getId()).child(globalUniqueID)
                    .setValue(null);
            sortSongList();
        }
    }

    /**
     * Returns null for an unknown id; a known id may map to a placeholder that holds only an id
     * and perhaps a ranking.
     */
    public PhonoSong getSongFromId(String id) {
        return playList.get(id);
    }

    public PhonoSong getCurrentSong() {
        return currentSong;
    }
        
    public void setActivity(Activity activity){
        this.activity = activity;
    }

    /**
     * With an empty list it shows a toast and returns null. Under ranking order the first entry
     * already has the highest ranking; under any other order a copy is sorted by voteComparator so
     * the shown list keeps its order. Example: songs ranked 2 and 5 in alphabetical order give the
     * id of the song ranked 5.
     */
    public String getHighestSongID() {

        // returning the id of the highest ranked song in the list
        String s;
        if (songList.size() <= 0) {
            s = null;
            Toast.makeText(context, "Playlist is empty", Toast.LENGTH_SHORT).show();
        } else if (currentComparator instanceof RankingComparator) {
            s = songList.get(0).getId();
        } else {
            ArrayList<PhonoSong> tempList = Lists.newArrayList(songList);
            Collections.sort(tempList, voteComparator);
            s = tempList.get(0).getId();
        }
        return s;
    }

    /**
     * Values accepted by sortBy, one for each of the three comparators.
     */
    public enum Ordering {
        RANKING, ALPHABETICAL, TIMESTAMP
    }

    public Party getCurrentParty() {
        return currentParty;
    }

    public DeezerConnect getDeezerConnect() {
        return deezerConnect;
    }

    /**
     * Also true for placeholders, so a song counts as present once a request, ranking or local add
     * has made its entry, before its title arrives.
     */
    public boolean isSongInPlaylist(PhonoSong song) {
        return playList.get(song.getId()) != null;
    }

    /**
     * Puts a placeholder holding only the id first, so isSongInPlaylist is true at once, before
     * any song data arrives. setValue replaces the whole request node of this song with a map
     * holding only this user's vote. Any streaming source other than SPOTIFY or DEEZER throws
     * IllegalArgumentException.
     */
    public void addToFirebasePlaylist(PhonoSong song) {
        switch (currentParty.getStreamingSource()) {
            case SPOTIFY:
                playList.put(song.getId(), new SpotifySong());
                break;
            case DEEZER:
                playList.put(song.getId(), new PhonoSong());
                break;
            default:
                throw new IllegalArgumentException();
        }
        // The new entry is empty, so its id is set here; the songs listener later fills title and
        // other fields into this same object.
        playList.get(song.getId()).setId(song.getId());
        Map<Object, Object> valueMap = Maps.newHashMap();
        valueMap.put(globalUniqueID, true);
        firebaseRequests.child(String.valueOf(song.getId())).setValue(valueMap);
        firebaseRequestArchive.child(String.valueOf(System.currentTimeMillis()))
                .child(song.getId()).setValue(ServerValue.TIMESTAMP);
    }

    /**
     * Clears local state only: database listeners stay attached and their later callbacks refill
     * playList. Observers are not notified, and currentSongSet keeps its value.
     */
    public void cleanUpMainActivity() {
        playList.clear();
        songList.clear();
        currentSong = null;
    }

    /**
     * Each pair is checked for null because a listener exists only once its stage was reached;
     * before joinParty's answer only config and auth have listeners. The song listener to remove
     * is chosen by the party's current source, matching the one EventValueEventListener attached
     * for that type.
     */
    public void removeDatabaseReferenceListeners() {
        if (config != null && flConfig != null) {
            config.removeEventListener(flConfig);
        }
        if (playing != null && flCurrentSong != null) {
            playing.removeEventListener(flCurrentSong);
        }
        if (event != null && flEvent != null) {
            event.removeEventListener(flEvent);
        }
        if (firebaseSongs != null && currentParty != null) {
            if (currentParty.getStreamingSource() == Party.StreamingSource.DEEZER) {
                if (flDeezerSongEvent != null) {
                    firebaseSongs.removeEventListener(flDeezerSongEvent);
                }
            } else if (currentParty.getStreamingSource() == Party.StreamingSource.SPOTIFY) {
                if (flSpotifySongEvent != null) {
                    firebaseSongs.removeEventListener(flSpotifySongEvent);
                }
            }
        }
        if (firebaseRequests != null && flRequestEvent != null) {
            firebaseRequests.removeEventListener(flRequestEvent);
        }
        if (firebaseRanking != null && flRanking != null) {
            firebaseRanking.removeEventListener(flRanking);
        }
        if (firebaseAuth != null && flAuthStateListener != null) {
            firebaseAuth.removeAuthStateListener(flAuthStateListener);
        }

    }

    /**
     * Every Ordering value has a case, so no default is needed; a null ordering makes the switch
     * throw NullPointerException. The list is resorted at once and observers are notified.
     */
    public void sortBy(Ordering ordering) {
        switch (ordering) {
            case RANKING:
                currentComparator = voteComparator;
                break;
            case ALPHABETICAL:
                currentComparator = alphabeticalComparator;
                break;
            case TIMESTAMP:
                currentComparator = timestampComparator;
        }

        sortSongList();
    }

    /**
     * archiveOldData only registers a one-time read of the facebook profile node; the copy into
     * the like archive is written when that read answers.
     */
    public void doFacebookMusicUpload() {
        DatabaseReference facebook = firebaseProfile.child("facebook");
        archiveOldData(facebook, firebaseLikeArchive.child("facebook"));
        FacebookMusicFinder fmf = new FacebookMusicFinder();
        fmf.search();
        fmf.uploadToServer(facebook);
    }

    /**
     * Copies the current locallib profile data into the like archive's locallib node through a
     * one-time read.
     */
    public void doLocalMusicUpload(Activity activity) {
        DatabaseReference locallib = firebaseProfile.child("locallib");
        archiveOldData(locallib, firebaseLikeArchive.child("locallib"));
    }

    /**
     * Reads source once and overwrites destination with its direct children plus a server
     * timestamp. Example: a source holding a = 1 and b = 2 becomes a = 1, b = 2 and timestamp set
     * to the server time. A source child named timestamp is replaced by that value, and an empty
     * source still writes a node holding only timestamp.
     */
    private void archiveOldData(final DatabaseReference source, final DatabaseReference destination) {
        ValueEventListener valueEventListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Map<Object, Object> retMap = Maps.newHashMap();
                for (DataSnapshot child : dataSnapshot.getChildren()) {
                    retMap.put(child.getKey(), child.getValue());
                }
                retMap.put("timestamp", ServerValue.TIMESTAMP);
                destination.setValue(retMap);
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                Log.e(TAG, firebaseError.getDetails());
            }
        };
        source.addListenerForSingleValueEvent(valueEventListener);
    }

    /**
     * Waits up to five seconds for a one-time read of event/0. On an answer, the tuple records
     * whether partyId is a child and that no timeout happened; after a timeout or a cancelled read
     * it keeps the values given to its constructor. Firebase delivers this callback on the main
     * thread, so the method must be called from another thread, or the wait always runs the full
     * five seconds.
     */
    public PartyExistsTuple partyExists(final String partyId) {
        DatabaseReference event = root.child("event/0/");
        final PartyExistsTuple partyExistsTuple = new PartyExistsTuple(true, false);
        final CountDownLatch cdl = new CountDownLatch(1);
        event.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Log.d(TAG, "" + dataSnapshot);
                Log.d(TAG, "party found");
                boolean partyExists = dataSnapshot.hasChild(partyId);
                Log.d(TAG, "" + partyExists);
                if (partyExists) {
                    partyExistsTuple.setFoundParty(true);
                    partyExistsTuple.setTimeout(false);
                } else {
                    partyExistsTuple.setFoundParty(false);
                    partyExistsTuple.setTimeout(false);
                }
                cdl.countDown();
            }

            @Override
            public void onCancelled(DatabaseError firebaseError) {
                Log.e(TAG, firebaseError.getDetails());
            }
        });

        try {
            // Whether the wait ended by an answer or by time is read from the tuple's fields, not
            // from await's return value.
            cdl.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return partyExistsTuple;
    }

    // creates a new DatabaseReference to event/0/id
    public void joinParty(String partycode) {
        Log.d(TAG, partycode);
        // The listener keeps firing on each change to the party's event node, and it holds the
        // party code, since the snapshot gives only name and type.
        flEvent = new EventValueEventListener(partycode);
        event = root.child("event/0/" + partycode);
        event.addValueEventListener(flEvent);
    }

    public Context getContext() {
        return context;
    }

    public boolean isHost() {
        return Host.getInstance().isActive();
    }

    /**
     * Returns the live list itself, which updateSonglist clears and refills on every database
     * change.
     */
    public List<PhonoSong> getSongList() {
        return songList;
    }

    // notifies observers which after a change
    // of the songList
    public void notifyObserversSongListChanged() {
        notifyObservers(SONGLIST_CHANGED_EVENT);
    }

    // Listens to the event node of the joined party
    private class EventValueEventListener implements ValueEventListener {

        /**
         * Party code from joinParty; it becomes currentParty's code and so part of every child
         * path built below.
         */
        private String eventListenerPartyCodeCurrent;
        // The event node changes again (a new playing song), so the child listeners are attached
        // on its first answer only; a second set would outlive removeDatabaseReferenceListeners.
        private boolean childListenersAttached;

        // intializes EventValueEventListeners and listens to party-id
        public EventValueEventListener(String eventListenerPartyCodeCurrent) {
            this.eventListenerPartyCodeCurrent = eventListenerPartyCodeCurrent;
        }

        // Creates DatabaseReferences for getting
        // actual currentSong (corrsponding to "playing"), the list of all playable songs
        // (corresponding to "requests"), the actual Song itself (corresponding to
        // "songs") and the ranking
        @Override
        public void onDataChange(com.google.firebase.database.DataSnapshot dataSnapshot) {
            // Missing fields fall back to fixed text. An unknown or missing type logs and returns
            // before anything changes, leaving the previous currentParty and its listeners as they
            // were.
            String partyName = getSafeStringFromDatabaseReference(dataSnapshot, "name", "No Name found");
            String streamingSource = getSafeStringFromDatabaseReference(dataSnapshot, "type", "No type found");
            // Type matching is exact and case-sensitive: Deezer with a capital D and spotify in
            // lower case; any other spelling counts as a wrong type.
            if ("Deezer".equals(streamingSource)) {
                currentParty = new Party(eventListenerPartyCodeCurrent, partyName, Party.StreamingSource.DEEZER);
                initDeezerClient();
            } else if ("spotify".equals(streamingSource)) {
                currentParty = new Party(eventListenerPartyCodeCurrent, partyName, Party.StreamingSource.SPOTIFY);
            } else {
                Log.e(TAG, "Wrong party type");
                return;
            }
            // Observers hear of the party on every valid answer, including ones where only the
            // name changed or a new song started playing.
            notifyObservers(CURRENT_PARTY_CHANGED_EVENT);
            if (childListenersAttached) {
                return;
            }
            childListenersAttached = true;

            flCurrentSong = new CurrentSongChildEventListener();
            // Uses currentParty's code, which equals the code given to joinParty.
            playing = root.child("event/0/" + currentParty.getCode() + "/playing");
            playing.addChildEventListener(flCurrentSong);

            // Only the song listener for the type seen in this first answer is attached.
            firebaseSongs = root.child("songs/0/" + currentParty.getCode());
            if ("Deezer".equals(streamingSource)) {
                flDeezerSongEvent = new DeezerSongEventListener();
                firebaseSongs.addChildEventListener(flDeezerSongEvent);
            } else if ("spotify".equals(streamingSource)) {
                flSpotifySongEvent = new SpotifySongEventListener
                        ();
                firebaseSongs.addChildEventListener(flSpotifySongEvent);
            }

            flRequestEvent = new RequestEventListener();
            firebaseRequests = root.child("requests/0/" + currentParty.getCode());
            firebaseRequests.addChildEventListener(flRequestEvent);

            flRanking = new RankingListener();
            firebaseRanking = root.child("ranking/0/" + currentParty.getCode());
            firebaseRanking.addChildEventListener(flRanking);

            // Built last and with globalUniqueID as it is at this moment; addLocalVoteToSong and
            // addToFirebasePlaylist need both this and firebaseRequests.
            firebaseRequestArchive = root.child("requestsArchive/0/" + currentParty.getCode() + "/" + globalUniqueID);
        }

        @Override
        public void onCancelled(DatabaseError firebaseError) {
            Log.e(TAG, firebaseError.getDetails());
        }
    }

    /**
     * Follows requests/0/<party code>, whose children are song ids each holding one key per voter;
     * it makes placeholders for requested songs and tracks whether this user voted.
     */
    private class RequestEventListener implements ChildEventListener {
        /**
         * Shadows the outer TAG so this listener's logs carry their own tag.
         */
        private static final String TAG = "RequestEventListener";

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            final String songId = dataSnapshot.getKey();
            try {
                // A request with no voters throws NoSuchElementException, which is caught below.
                dataSnapshot.getChildren().iterator().next();
                // The placeholder's class follows the party's source, so the songs listener can
                // later fill it in place.
                if (playList.get(songId) == null) {
                    if (currentParty.getStreamingSource() == Party.StreamingSource.SPOTIFY) {
                        SpotifySong spotifySong = new SpotifySong();
                        spotifySong.setId(songId);
                        playList.put(songId, spotifySong);
                    } else if (currentParty.getStreamingSource() == Party.StreamingSource.DEEZER) {
                        PhonoSong phonoSong = new PhonoSong();
                        phonoSong.setId(songId);
                        playList.put(songId, phonoSong);
                    }
                }
                // This user may have voted after others, so every voter is looked at.
                if (dataSnapshot.hasChild(globalUniqueID)) {
                    // Only this user's own vote triggers a rebuild here; requests from other users
                    // add a placeholder without notifying until another event rebuilds the list.
                    playList.get(songId).setAlreadyVoted(true);
                    updateSonglist();
                }
            } catch (NoSuchElementException e) {
                Log.e(TAG, "No element found.");
            }
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            // Vote changes on an existing request, from this user or others, are only logged.
            Log.d(TAG, "RequestAdapter ChildChanged");
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            final String id = dataSnapshot.getKey();
            // The removed snapshot still holds its old children. As in onChildAdded, every voter
            // is looked at.
            if (dataSnapshot.hasChild(globalUniqueID)) {
                // The song may already have left playList, for example after its songs entry was
                // removed, so the flag is only set on an existing entry; the list is rebuilt
                // either way.
                if (playList.get(id) != null)
                    playList.get(id).setAlreadyVoted(false);
                updateSonglist();
            }
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            Log.d(TAG, "onChildMoved");
        }

        @Override
        public void onCancelled(DatabaseError firebaseError) {
            Log.e(TAG, firebaseError.getDetails());
        }
    }

    /**
     * Follows the children of the party's playing node; each child's key is taken as the id of the
     * song now playing.
     */
    private class CurrentSongChildEventListener implements ChildEventListener {
        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            Log.d(TAG, "currentSong changed. onChildAdded");
            Log.d(TAG, dataSnapshot.getKey());
            // From now on sortSongList hides the current song and songs ranked -1.
            currentSongSet = true;
            if (playList.get(dataSnapshot.getKey()) == null) {
                // An id not yet in playList gets a temporary song built from fixed values, and no
                // current-song event is sent for it; a songs listener swaps in the real entry and
                // sends the event when it first adds that id.
                currentSong = new PhonoSong(dataSnapshot.getKey(), "phono", "", "music and emotion", 0L, 0L);
                Log.d(TAG, "id not in playlist");
            } else {
                currentSong = playList.get(dataSnapshot.getKey());
                notifyObservers(CURRENTSONG_CHANGED_EVENT);
            }
            updateSonglist();
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            Log.d(TAG, "currentSong changed. onChildChanged");
            Log.d(TAG, dataSnapshot.getKey());
            currentSongSet = true;
            // Here currentSong becomes null when the id is not in playList, since no temporary
            // song is made; sortSongList checks for null, and no current-song event is sent.
            currentSong = playList.get(dataSnapshot.getKey());
            updateSonglist();
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError firebaseError) {
            Log.e(TAG, firebaseError.getDetails());
        }
    }

    /**
     * Follows songs/0/<party code> for a Deezer party and reads title, album/title, artist/name
     * and lastPlayed from each child, using fallback text or 0 when a field is missing.
     */
    private class DeezerSongEventListener implements ChildEventListener {

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            String id = dataSnapshot.getKey();

            String title = getSafeStringFromDatabaseReference(dataSnapshot, "title", "Unknown title"); // error value
            String album = getSafeStringFromDatabaseReference(dataSnapshot, "album/title", "Unknown album");
            String artist = getSafeStringFromDatabaseReference(dataSnapshot, "artist/name", "Unknown artist");
            Long lastPlayed = getSafeLongFromDatabaseReference(dataSnapshot, "lastPlayed", 0L);
            PhonoSong song = new PhonoSong(id, title, album, artist, lastPlayed);
            // An existing entry, such as a placeholder from a request or ranking, is updated in
            // place, so its ranking and vote flag are kept and holders of the object see the new
            // fields. Only a newly added entry is checked against currentSong.
            if (playList.get(id) != null) {
                PhonoSong songInList = playList.get(id);
                songInList.setId(id);
                songInList.setTitle(title);
                songInList.setAlbum(album);
                songInList.setArtist(artist);
                songInList.setTimestamp(lastPlayed);
            } else {
                playList.put(id, song);
                if (currentSong != null) {
                    // currentSong may be the temporary song from the playing listener; matching
                    // ids lets the real entry take its place.
                    if (currentSong.getId().equals(id)) {
                        currentSong = playList.get(id);
                        notifyObservers(CURRENTSONG_CHANGED_EVENT);
                    }
                }
            }
            updateSonglist();

        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            // Only lastPlayed is reread on a change, and other field changes are not applied; the
            // put stores the same object again.
            String id = dataSnapshot.getKey();
            PhonoSong song = playList.get(id);
            if (song != null) {
                Long timestamp = getSafeLongFromDatabaseReference(dataSnapshot, "lastPlayed", 0L);
                song.setTimestamp(timestamp);
                playList.put(id, song);
                updateSonglist();
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            // The song is dropped even if requests or rankings for its id remain; a later request
            // or ranking event for that id recreates a placeholder.
            String id = dataSnapshot.getKey();
            playList.remove(id);
            updateSonglist();
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            Log.e(TAG, "onChildMoved" + dataSnapshot.getKey());
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Log.e(TAG, "DeezerSongEventListener.onCancelled: " + error.getDetails());
        }
    }

    /**
     * Follows songs/0/<party code> for a spotify party and builds SpotifySong entries that also
     * carry the song's uri, which falls back to an empty string.
     */
    private class SpotifySongEventListener implements ChildEventListener {
        private static final String TAG = "SpotifySongEventL";

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            String id = dataSnapshot.getKey();

            String title = getSafeStringFromDatabaseReference(dataSnapshot, "name", "Unknown title"); // error value
            String album = getSafeStringFromDatabaseReference(dataSnapshot, "album/name", "Unknown album");
            // Only the first listed artist is read.
            String artist = getSafeStringFromDatabaseReference(dataSnapshot, "artists/0/name", "Unknown artist");
            Long timestamp = getSafeLongFromDatabaseReference(dataSnapshot, "lastPlayed", 0L);
            String uri = getSafeStringFromDatabaseReference(dataSnapshot, "uri", "");

            SpotifySong song = new SpotifySong(id, title, album, artist, timestamp, uri);

            if (playList.get(id) != null) {
                // A plain PhonoSong entry has no uri field, so only the shared fields are copied
                // into it and the uri is not stored.
                if (playList.get(id) instanceof SpotifySong) {
                    SpotifySong songInList = (SpotifySong) playList.get(id);
                    songInList.setId(id);
                    songInList.setTitle(title);
                    songInList.setAlbum(album);
                    songInList.setArtist(artist);
                    songInList.setTimestamp(timestamp);
                    songInList.setUri(uri);
                } else {
                    PhonoSong songInList = playList.get(id);
                    songInList.setId(id);
                    songInList.setTitle(title);
                    songInList.setAlbum(album);
                    songInList.setArtist(artist);
                    songInList.setTimestamp(timestamp);
                }
            } else {
                playList.put(id, song);
                if (currentSong != null) {
                    if (currentSong.getId().equals(id)) {
                        currentSong = playList.get(id);
                        notifyObservers(CURRENTSONG_CHANGED_EVENT);
                    }
                }
            }
            updateSonglist();
            Log.d(TAG, "" + isHost() + Host.getInstance().isPlaying() + playList.size());
            // The host starts playback here only when it is not already playing and playList holds
            // at most one entry. Placeholders count: if a request for another song made an entry
            // first, the size is 2 and playback does not start here.
            if (isHost() && !Host.getInstance().isPlaying() && playList.size() <= 1) {
                Host.getInstance().startPlaying();
            }

        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            String id = dataSnapshot.getKey();
            // As in the Deezer listener, only lastPlayed is reread.
            SpotifySong song = (SpotifySong) playList.get(id);
            if (song != null) {
                Long timestamp = getSafeLongFromDatabaseReference(dataSnapshot, "lastPlayed", 0L);
                song.setTimestamp(timestamp);
                playList.put(id, song);
                updateSonglist();
            }
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {
            String id = dataSnapshot.getKey();
            playList.remove(id);
            updateSonglist();
        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {
            Log.e(TAG, "onChildMoved" + dataSnapshot.getKey());
        }

        @Override
        public void onCancelled(DatabaseError error) {
            Log.e(TAG, "DeezerSongEventListener.onCancelled: " + error.getDetails());
        }
    }

    /**
     * Follows ranking/0/<party code>, whose children map a song id to a number that becomes that
     * song's ranking.
     */
    private class RankingListener implements ChildEventListener {
        private static final String TAG = "RankingListener";

        @Override
        public void onChildAdded(DataSnapshot dataSnapshot, String s) {
            String id = dataSnapshot.getKey();
            // -2.0 differs from the -1 that sortSongList removes, so songs with unreadable
            // rankings stay in the list and, under ranking order, sort below every higher ranking.
            Double ranking = getSafeDoubleFromDatabaseReference(dataSnapshot, -2.0);
            // Rankings may arrive before song data, so a placeholder of the party's song class is
            // made holding only id and ranking.
            if (playList.get(id) == null) {
                if (currentParty.getStreamingSource() == Party.StreamingSource.DEEZER) {
                    PhonoSong phonoSong = new PhonoSong();
                    phonoSong.setId(id);
                    phonoSong.setRanking(ranking);
                    playList.put(id, phonoSong);
                } else if (currentParty.getStreamingSource() == Party.StreamingSource.SPOTIFY) {
                    SpotifySong spotifySong = new SpotifySong();
                    spotifySong.setId(id);
                    spotifySong.setRanking(ranking);
                    playList.put(id, spotifySong);
                }
            } else {
                playList.get(id).setRanking(ranking);
            }

            updateSonglist();
        }

        @Override
        public void onChildChanged(DataSnapshot dataSnapshot, String s) {
            // A changed ranking for an unknown id is dropped rather than creating a placeholder,
            // but the list is rebuilt either way.
            String id = dataSnapshot.getKey();
            Double ranking = getSafeDoubleFromDatabaseReference(dataSnapshot, -2.0);
            if (playList.get(id) != null) {
                playList.get(id).setRanking(ranking);
            }
            updateSonglist();
        }

        @Override
        public void onChildRemoved(DataSnapshot dataSnapshot) {

        }

        @Override
        public void onChildMoved(DataSnapshot dataSnapshot, String s) {

        }

        @Override
        public void onCancelled(DatabaseError firebaseError) {
            Log.e(TAG, firebaseError.getDetails());
        }
    }

    /**
     * Orders by title, then artist, then ranking from high to low; a field is skipped for a pair
     * when either side is null, so untitled placeholders are compared by ranking. String
     * comparison is case-sensitive, so Zebra sorts before apple. Example: two songs titled X by
     * the same artist, ranked 1 and 4, put the one ranked 4 first.
     */
    private class AlphabeticalComparator implements Comparator<PhonoSong> {
        @Override
        public int compare(PhonoSong lhs, PhonoSong rhs) {
            ComparisonChain comparisonChain = ComparisonChain.start();
            if (lhs.getTitle() != null && rhs.getTitle() != null) {
                comparisonChain = comparisonChain.compare(lhs.getTitle(), rhs.getTitle());
            }
            if (lhs.getArtist() != null && rhs.getArtist() != null) {
                comparisonChain = comparisonChain.compare(lhs.getArtist(), rhs.getArtist());
            }
            return comparisonChain.compare(rhs.getRanking(), lhs.getRanking()).result();
        }
    }

    /**
     * Newest timestamp first, then lower ranking first, then title. Example: timestamps 200 and
     * 100 put the 200 song first; with equal timestamps, rankings 1 and 3 put the song ranked 1
     * first.
     */
    private class TimestampComparator implements Comparator<PhonoSong> {
        @Override
        public int compare(PhonoSong lhs, PhonoSong rhs) {
            ComparisonChain comparisonChain = ComparisonChain.start()
                    .compare(rhs.getTimestamp(), lhs.getTimestamp())
                    .compare(lhs.getRanking(), rhs.getRanking());
            if (lhs.getTitle() != null && rhs.getTitle() != null) {
                comparisonChain = comparisonChain.compare(lhs.getTitle(), rhs.getTitle());
            }
            return comparisonChain.result();
        }
    }

    /**
     * Highest ranking first, then older timestamp first, then title. Example: rankings 5 and 2 put
     * the 5 first; two songs ranked 3 with timestamps 100 and 200 put the 100 first.
     */
    private class RankingComparator implements Comparator<PhonoSong> {
        @Override
        public int compare(PhonoSong lhs, PhonoSong rhs) {
            ComparisonChain comparisonChain = ComparisonChain.start()
                    .compare(rhs.getRanking(), lhs.getRanking())
                    .compare(lhs.getTimestamp(), rhs.getTimestamp());
            if (lhs.getTitle() != null && rhs.getTitle() != null) {
                comparisonChain = comparisonChain.compare(lhs.getTitle(), rhs.getTitle());
            }
            return comparisonChain.result();
        }
    }

    /**
     * The background step does nothing; executing the task gets onPostExecute, which reads
     * versionHandler and may show a dialog, run on the main thread.
     */
    private class CheckForUpdateTask extends AsyncTask<Void, Void, Void> {

        /**
         * Held weakly so a pending task does not keep the context alive; each use below rereads
         * it.
         */
        private final WeakReference<Context> contextWeakReference;
        public CheckForUpdateTask(Context context) {
            super();
            contextWeakReference = new WeakReference<>(context);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Reads the handler built by the config answer that started this task, unless a newer
            // answer has replaced it in the meantime.
            if (versionHandler.updateRequired()) {
                Log.d(TAG, "Update required.");
                // The dialog needs a live context and a set, unfinished activity; otherwise only
                // the log line shows that an update is required.
                if (contextWeakReference.get() != null && activity != null && !activity.isFinishing()) {
                    final String appPackageName = contextWeakReference.get().getPackageName();
                    // The market scheme opens this package's page in the store app, and
                    // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a context that is not an
                    // activity.
                    final Intent finalIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    finalIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    new AlertDialog.Builder(contextWeakReference.get()).setTitle("Update needed").setMessage("Your version of phono is out of date. Please update it in the Google Play store.").setPositiveButton("Update", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Without a store app, the store page opens in the browser.
                            try {
                                contextWeakReference.get().startActivity(finalIntent);
                            } catch (ActivityNotFoundException e) {
                                contextWeakReference.get().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName))
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                        }
                    }).show();
                }
            } else {
                Log.d(TAG, "No update required.");
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
    }

    /**
     * Built on the first call and reused after that; the lock keeps two threads from each creating
     * a tracker. It uses the context field, so it belongs after the context constructor.
     */
    public synchronized Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
            mTracker = analytics.newTracker(R.xml.phono_tracker);
            mTracker.enableAutoActivityTracking(true);
        }
        return mTracker;
    }

    private Tracker mTracker;

    /**
     * On each auth state change with a signed-in user, globalUniqueID becomes the user's uid,
     * which later vote writes and the requestsArchive path use; firebaseProfile and
     * firebaseLikeArchive keep the id they were built with. A signed-out state only logs.
     */
    private class PhonoAuthenticationListener implements FirebaseAuth.AuthStateListener {

        @Override
        public void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth) {
            FirebaseUser user = firebaseAuth.getCurrentUser();
            if (user != null) {
                // User is signed in
                Log.d(TAG, "Firebase Auth successful");
                globalUniqueID = user.getUid();
                Log.d(TAG, globalUniqueID);
            } else {
                // User is signed out
                Log.e(TAG, "Firebase Auth failed");
            }
        }
    }
}
