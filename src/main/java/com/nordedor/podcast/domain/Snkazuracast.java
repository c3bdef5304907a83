/*
 * Gson target for the now-playing JSON. Fields are filled by name, so each must keep its JSON key,
 * and a key that is absent leaves its field null.
 */
package com.nordedor.podcast.domain;

/**
 * Answer of the radio's now-playing API:
 * {"now_playing":{"playlist":…,"song":{"artist":…,"title":…}}}.
 */
public class Snkazuracast {

    private NowPlaying now_playing;

    public NowPlaying getNow_playing() {
        return now_playing;
    }

    /**
     * Static, so Gson can create it without an outer instance.
     */
    public static class NowPlaying {

        private String playlist;
        private Song song;

        public String getPlaylist() {
            return playlist;
        }

        public Song getSong() {
            return song;
        }
    }

    public static class Song {

        private String artist;
        private String title;

        public String getArtist() {
            return artist;
        }

        public String getTitle() {
            return title;
        }
    }
}
