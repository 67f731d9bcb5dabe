/*
 * Holds one song's id, title, album, artist and timestamp, plus client-side state: whether the
 * local user has voted, a startedAt time and a ranking that starts at -1. Equality and hashing use
 * only the five descriptive fields. As a result, two copies of a song with different vote flags or
 * rankings are equal and hash alike. Implementing Serializable lets instances be serialized whole.
 */
package com.welvivio.main.util.datastorage;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class PhonoSong implements Serializable {

    private String id;
    private String title;
    private String album;
    private String artist;
    private long timestamp;

    private boolean alreadyVoted = false;
    private long startedAt = 0;
    /**
     * -1 marks a ranking not yet set. The value comes from the static constant, which is
     * initialised before any instance exists.
     */
    private double ranking = DEFAULT_RANKING_VALUE;

    public static final double DEFAULT_RANKING_VALUE = -1;

    /**
     * Leaves every field at its default, so setters can fill the song in afterwards.
     */
    public PhonoSong(){
    }

    public PhonoSong(String id, String title, String album, String artist, long timestamp){
        this();
        this.id = id;
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.timestamp = timestamp;
    }

    /**
     * Delegates the five shared fields to the other constructor and adds only the startedAt value.
     */
    public PhonoSong(String id, String title, String album, String artist, long timestamp, long startedAt) {
        this(id, title, album, artist, timestamp);
        this.startedAt = startedAt;
    }

    public String getId(){
        return id;
    }

    public String getTitle(){
        return  title;
    }

    public String getAlbum(){
        return  album;
    }

    public String getArtist(){
        return artist;
    }

    public long getTimestamp(){
        return timestamp;
    }

    public boolean isAlreadyVoted() {
        return alreadyVoted;
    }

    public void setAlreadyVoted(boolean alreadyVoted) {
        this.alreadyVoted = alreadyVoted;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public double getRanking() {
        return ranking;
    }

    public void setRanking(double ranking) {
        this.ranking = ranking;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    @Override
    public String toString(){
        // Joins id, artist and title with no separator, so id "1", artist "AB" and title "C" print
        // as "1ABC".
        return id + artist + title;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        // Comparing exact classes instead of using instanceof means a subclass instance is never
        // equal to a plain PhonoSong, which keeps equals symmetric.
        if (obj.getClass() != getClass()) {
            return false;
        }
        PhonoSong curr = (PhonoSong) obj;
        EqualsBuilder equalsBuilder = new EqualsBuilder();

        equalsBuilder
                .append(this.id, curr.getId())
                .append(this.title, curr.getTitle())
                .append(this.album, curr.getAlbum())
                .append(this.artist, curr.getArtist())
                .append(this.timestamp, curr.getTimestamp());

        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder needs both seeds to be odd numbers, and 31 and 23 are. Only the fields
        // that equals compares are used, so equal songs have equal hash codes.
        return new HashCodeBuilder(31, 23).
                append(id). append(title).append(album). append(artist).append(timestamp).
                build();
    }
}
