package com.welvivio.main.util;

import com.google.common.collect.Maps;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;
import com.spotify.sdk.android.player.Player;
import com.welvivio.main.application.PhonoApplication;
import com.welvivio.main.application.PhonoApplicationFactory;
import com.welvivio.main.util.datastorage.SpotifySong;

import java.security.SecureRandom;
import java.util.Collections;
import java.util.Map;

/**
 * This device as the host of a Spotify party: it starts the party and plays its songs on the
 * Spotify player.
 */
public final class Host {

    private static final String CODE_CHARACTERS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static final int CODE_LENGTH = 6;

    /** Set by the Spotify login; the premium check reads it. */
    public static String SPOTIFY_ACCESS_TOKEN;

    private static Host instance;

    private final SecureRandom random = new SecureRandom();
    private Player player;
    private volatile boolean active;
    private volatile boolean playing;

    private Host() {
    }

    public static synchronized Host getInstance() {
        if (instance == null) {
            instance = new Host();
        }
        return instance;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    /**
     * Creates a new Spotify party under a new lowercase code and joins it, so the party screen
     * shows that code.
     */
    public void startParty() {
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < CODE_LENGTH; i++) {
            code.append(CODE_CHARACTERS.charAt(random.nextInt(CODE_CHARACTERS.length())));
        }
        Map<String, Object> event = Maps.newHashMap();
        event.put("name", "Spotify party " + code);
        event.put("type", "spotify");
        eventReference(code.toString()).setValue(event);
        PhonoApplicationFactory.getInstance().joinParty(code.toString());
    }

    /**
     * Plays the highest-ranked song and marks it as the party's playing song. An empty playlist
     * plays nothing.
     */
    public void startPlaying() {
        PhonoApplication phonoApplication = PhonoApplicationFactory.getInstance();
        String songId = phonoApplication.getHighestSongID();
        if (songId == null) {
            return;
        }
        player.play(((SpotifySong) phonoApplication.getSongFromId(songId)).getUri());
        eventReference(phonoApplication.getCurrentParty().getCode()).child("playing")
                .setValue(Collections.singletonMap(songId, ServerValue.TIMESTAMP));
        playing = true;
    }

    /** Stops the player and ends hosting. */
    public void shutdown() {
        if (player != null) {
            player.pause();
        }
        player = null;
        active = false;
        playing = false;
    }

    private static DatabaseReference eventReference(String code) {
        return FirebaseDatabase.getInstance().getReference().child("event/0/" + code);
    }
}
