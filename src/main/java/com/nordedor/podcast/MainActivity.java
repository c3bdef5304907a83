/*
 * Runs the app's single player for podcasts and radio streams, with an optional mid-roll ad, and
 * keeps the favorites list. onTrackPlay prepares a fresh MediaPlayer for a new item, and
 * startPlaying, reached when it is prepared or on a resume, starts it and arms the ad timer on the
 * handler. midAd pauses the content and plays the ad in its own player, and resumeAfterAd restarts
 * the content. Each state change is reported through sendAction, and the screens read state back
 * through the getters. Favorites are loaded once, on first use, from preferences or the bundled
 * data file, and rewritten whole after each change.
 */
package com.nordedor.podcast;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nordedor.podcast.domain.PlayableItem;
import com.nordedor.podcast.domain.Podcast;
import com.nordedor.podcast.fragment.FavoritePodcastFragment;
import com.nordedor.podcast.service.player.NotificationActionService;

import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the screens and owns the player, the mid-roll ad and the favorites. Every player event is
 * sent to NotificationActionService, which hands it on to the open screens.
 */
public class MainActivity extends FragmentActivity {

    /**
     * Replaced by a new player for each new item; null before the first play and after
     * setDataSource fails.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Non-null from the moment the ad is set up until it ends, fails or a new item is played,
     * which is exactly what isAdPlaying reports.
     */
    private MediaPlayer adPlayer;
    private Podcast playableItemPlaying;
    /**
     * True from the start of playback until a pause. It stays true while the ad plays, since midAd
     * pauses the player directly, and it is false while a new item prepares.
     */
    private boolean playing = false;
    /** The list that previous and next walk: the one the playing item was opened from. */
    private List<Podcast> playList = new ArrayList<>();
    /**
     * Null until getFavoritePodcast first loads it.
     */
    private List<Podcast> favoritePodcasts;
    /**
     * Created with the activity on its thread, so the ad runs on the main thread alongside the
     * player callbacks.
     */
    private Handler handler = new Handler();

    /**
     * Posted by executePostdelayed when the ad is due. Each way out of the ad goes to
     * resumeAfterAd: completion, an error, or a data source that cannot be set.
     */
    private Runnable midAd = new Runnable() {
        @Override
        public void run() {
            mediaPlayer.pause();
            adPlayer = new MediaPlayer();
            adPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });
            adPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    resumeAfterAd();
                }
            });
            adPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    resumeAfterAd();
                    // Returning true marks the error handled, so MediaPlayer does not also call
                    // the completion listener, which would run resumeAfterAd a second time on an
                    // adPlayer already released and set to null.
                    return true;
                }
            });
            try {
                adPlayer.setDataSource(getString(R.string.mid_ad_url));
                adPlayer.prepareAsync();
            } catch (Exception e) {
                resumeAfterAd();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A recreated activity gets its screens back from the fragment manager.
        if (savedInstanceState == null) getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_layout, FavoritePodcastFragment.newInstance(this), "FavoritePodcastFragment")
                .commit();
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    public void closeDetail() {
        getSupportFragmentManager().popBackStack();
    }

    public void setPlayList(List<Podcast> playList) {
        this.playList = playList;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getPlayableItemDuration() {
        return mediaPlayer == null ? 0 : mediaPlayer.getDuration();
    }

    public long getPlayingCurrentPosition() {
        return mediaPlayer == null ? 0 : mediaPlayer.getCurrentPosition();
    }

    public boolean isPlayableItemPlaying(PlayableItem item) {
        return playing && item.equals(playableItemPlaying);
    }

    public PlayableItem getPlayableItemPlaying() {
        return playableItemPlaying;
    }

    /**
     * Resumes the paused item, or starts the given one from its beginning once the player is
     * prepared.
     */
    public void onTrackPlay(PlayableItem item) {
        // Same item with a player present: resume from the paused position rather than restarting.
        if (mediaPlayer != null && item.equals(playableItemPlaying)) {
            startPlaying();
            return;
        }
        // Drops a pending ad and any ad in progress, so neither one acts on the player about to be
        // released.
        cancelPostdelayed();
        if (adPlayer != null) {
            adPlayer.release();
            adPlayer = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        // Stays false until onPrepared, so isPlaying, isPlayableItemPlaying and moveInPlayList
        // treat the new item as not yet playing.
        playing = false;
        // The cast requires a Podcast; any other PlayableItem throws ClassCastException here.
        playableItemPlaying = (Podcast) item;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                startPlaying();
            }
        });
        try {
            mediaPlayer.setDataSource(item.getUrl());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            // On failure the player is dropped, and the screens are told to show the paused state.
            mediaPlayer.release();
            mediaPlayer = null;
            sendAction("actionpause");
            sendAction("actionstartview");
        }
    }

    /**
     * Used both on first preparation and on resume, so the ad timer restarts from its full length
     * each time playback starts; for example, timer_mid 30 posts midAd 30000 ms later.
     */
    private void startPlaying() {
        mediaPlayer.start();
        playing = true;
        if (playableItemPlaying.getFlag_mid()) {
            executePostdelayed(playableItemPlaying.getTimer_mid() * 1000L);
        }
        sendAction("playerready");
        sendAction("actionstartview");
    }

    /**
     * Requires a player. Cancelling the timer keeps the ad from firing while paused.
     */
    public void onTrackPause() {
        cancelPostdelayed();
        mediaPlayer.pause();
        playing = false;
        sendAction("actionpause");
        sendAction("actionstartview");
    }

    public void onTrackPrevious() {
        moveInPlayList(-1);
    }

    public void onTrackNext() {
        moveInPlayList(1);
    }

    /** Plays the item step places away in the play list, wrapping at its ends. */
    private void moveInPlayList(int step) {
        // Ignored unless playing, which also ignores a step while the previous step's item is
        // still preparing.
        if (!playing || playList.isEmpty()) {
            return;
        }
        // Adding the size before the modulo keeps the index non-negative. With three items, index
        // 2 and step 1 give (2+1+3)%3 = 0, and index 0 and step -1 give (0-1+3)%3 = 2. An item
        // that is not in the list has indexOf -1, so next then gives index 0.
        int index = (playList.indexOf(playableItemPlaying) + step + playList.size()) % playList.size();
        onTrackPlay(playList.get(index));
        sendAction("actionrefreshview");
    }

    public void seekTo(long ms) {
        if (mediaPlayer != null) {
            // The player takes int milliseconds.
            mediaPlayer.seekTo((int) ms);
        }
    }

    /** Plays the mid-roll ad after ms, unless cancelled or rescheduled before. */
    public void executePostdelayed(long ms) {
        // Removing first keeps at most one ad pending.
        handler.removeCallbacks(midAd);
        handler.postDelayed(midAd, ms);
    }

    public void cancelPostdelayed() {
        handler.removeCallbacks(midAd);
    }

    public boolean isAdPlaying() {
        return adPlayer != null;
    }

    /**
     * Starts the content again from where midAd paused it, without re-arming the ad timer.
     */
    private void resumeAfterAd() {
        adPlayer.release();
        adPlayer = null;
        mediaPlayer.start();
    }

    private void sendAction(String action) {
        // An explicit intent to NotificationActionService, which rebroadcasts the action as
        // TRACKS_TRACKS to the screens.
        sendBroadcast(new Intent(this, NotificationActionService.class).setAction(action));
    }

    /**
     * The favorites saved last, or on the first run the podcasts of res/raw/podcasts.json. The same
     * list is returned each time, so the screens see each change.
     */
    public List<Podcast> getFavoritePodcast() {
        // The saved JSON wins over the data file once any favorite has been added or removed, even
        // if the list has since become empty, because an empty list is still saved as a string.
        if (favoritePodcasts == null) {
            String saved = getPreferences().getString("favorites", null);
            TypeToken<List<Podcast>> type = new TypeToken<List<Podcast>>() {};
            favoritePodcasts = saved != null
                    ? new Gson().<List<Podcast>>fromJson(saved, type.getType())
                    : new Gson().<List<Podcast>>fromJson(new InputStreamReader(getResources().openRawResource(R.raw.podcasts)), type.getType());
        }
        return favoritePodcasts;
    }

    public boolean isFavoriteItem(PlayableItem item) {
        // contains uses PlayableItem.equals, so any item with the same url counts as a favorite.
        return getFavoritePodcast().contains(item);
    }

    public void saveFavoriteItem(PlayableItem item) {
        getFavoritePodcast().add((Podcast) item);
        saveFavorites();
    }

    public void deleteFavoriteItem(PlayableItem item) {
        // Removes only the first entry with the same url.
        getFavoritePodcast().remove(item);
        saveFavorites();
    }

    private void saveFavorites() {
        // Writes the whole list under the key favorites. apply stores it in the background, while
        // the in-memory list is already current.
        getPreferences().edit().putString("favorites", new Gson().toJson(favoritePodcasts)).apply();
    }

    private SharedPreferences getPreferences() {
        // A preferences file named favorites, private to the app; the tests write to the same file
        // directly.
        return getSharedPreferences("favorites", Context.MODE_PRIVATE);
    }
}
