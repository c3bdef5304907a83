/*
 * Shows one playable item with play, skip, seek and favorite controls, and keeps them in step with
 * playback that MainActivity owns. onViewCreated only binds views. onStart then calls setData,
 * which fills the views, picks the streaming or seekable layout and, while something plays, starts
 * a one-second position loop on mHandler. onStart also registers a receiver for "TRACKS_TRACKS"
 * broadcasts, whose "actionname" extra drives pause, button-state, item-change and player-ready
 * updates. When the item has an API URL, onStart polls getSnkazuracast every ten seconds on
 * snkazuracastHandler, and onStop unregisters the receiver and clears pending posts on both
 * handlers.
 */
package com.nordedor.podcast.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.nordedor.podcast.MainActivity;
import com.nordedor.podcast.R;
import com.nordedor.podcast.domain.PlayableItem;
import com.nordedor.podcast.domain.Snkazuracast;
import com.nordedor.podcast.service.ServiceFactorySnkazuracast;
import com.nordedor.podcast.service.SnkazuracastService;
import com.nordedor.podcast.service.player.NotificationActionService;
import com.nordedor.podcast.util.PlayableView;

import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Implements PlayableView, so MainActivity can call onTrackStart and onTrackPause to swap the play
 * button's icon and hide the loading spinner.
 */
public class DetailFragment extends Fragment implements PlayableView {

    /**
     * The item on screen: replaced by MainActivity's playing item on "actionrefreshview", and its
     * name and description are overwritten by each successful now-playing poll.
     */
    private PlayableItem playableItem;
    private TextView streamingTitle;
    private ImageView streamingDot;
    private TextView itemTitle;
    private TextView itemDescription;
    private ImageView itemImage;

    private ProgressBar loading;
    private ImageView favoriteButton;
    private ImageView play;
    private ImageView backward;
    private ImageView forward;
    private ProgressBar progressBar;
    private SeekBar seekBar;
    /**
     * True while a finger is on the seek bar, so the position loops skip their updates and do not
     * pull the thumb back under the drag.
     */
    private Boolean movingSeekBar = false;
    private TextView remainingTime;
    private TextView currentTime;
    private ConstraintLayout titleContent;
    /**
     * Holds whole seconds when the position loops write it, but milliseconds when the seek bar's
     * touch handler writes it (progress 65 gives 65000).
     */
    private int seconds =0;
    /**
     * Set by newInstance and again from getActivity() in onViewCreated; the favorite calls cast it
     * to MainActivity.
     */
    private Context mContext;
    /**
     * Created only in onStart, and only when the item has a non-empty API URL; otherwise it stays
     * null.
     */
    private Handler snkazuracastHandler;
    /**
     * Created in onViewCreated on the main thread, so every position loop posted to it runs on the
     * main thread.
     */
    private Handler mHandler;

    /**
     * Stores the context and item in fields rather than arguments, so a fragment the system
     * recreates gets its item back only through onSaveInstanceState.
     */
    public static DetailFragment newInstance(Context context, PlayableItem playableItem) {
        DetailFragment f = new DetailFragment();
        f.mContext = context;
        f.playableItem = playableItem;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // After the system recreates the fragment, only the saved item is left.
        mContext = getActivity();
        // The key "playableItem" must match the one written in onSaveInstanceState.
        if (savedInstanceState != null) {
            playableItem = (PlayableItem) savedInstanceState.getSerializable("playableItem");
        }

        ((MainActivity) getActivity()).hideKeyboard();

        streamingDot = view.findViewById(R.id.streaming_dot);
        streamingTitle = view.findViewById(R.id.streaming_title);
        titleContent = view.findViewById(R.id.titleContent);
        itemTitle = view.findViewById(R.id.item_title);
        itemDescription = view.findViewById(R.id.item_description);
        itemImage = view.findViewById(R.id.item_image);
        loading = view.findViewById(R.id.loading);
        favoriteButton = view.findViewById(R.id.favorite_button);
        play = view.findViewById(R.id.play);
        backward = view.findViewById(R.id.backward);
        forward = view.findViewById(R.id.forward);
        progressBar = view.findViewById(R.id.progressBar);
        seekBar = view.findViewById(R.id.seekBar);
        remainingTime = view.findViewById(R.id.remaining_time);
        currentTime = view.findViewById(R.id.current_time);

        // Must exist before onStart, because setData and the receiver post the position loop to
        // it.
        mHandler = new Handler();

    }

    /**
     * Reads playback state from MainActivity on every call, so calling it again after the item
     * changes redraws the whole screen and reattaches the listeners.
     */
    private void setData() {

        if (((MainActivity)getActivity()).isPlaying()) {
            // The seek bar works in whole seconds while the duration is in milliseconds: 185000 ms
            // gives a max of 185.
            seekBar.setMax((int) ((MainActivity)getActivity()).getPlayableItemDuration() / 1000);

            // Minutes, then the seconds left over: 185000 ms gives 3 and 185 - 180 = 5, so
            // "03:05". Minutes are not capped at 59, so 3725000 ms shows "62:05".
            remainingTime.setText(String.format("%02d:%02d",
                    TimeUnit.MILLISECONDS.toMinutes(((MainActivity)getActivity()).getPlayableItemDuration()),
                    TimeUnit.MILLISECONDS.toSeconds(((MainActivity)getActivity()).getPlayableItemDuration()) -
                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(((MainActivity)getActivity()).getPlayableItemDuration()))
            ));

            // Refresh the position display once per second
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (!movingSeekBar && !((MainActivity)getActivity()).isAdPlaying()) {

                        currentTime.setText(String.format("%02d:%02d",
                                TimeUnit.MILLISECONDS.toMinutes(((MainActivity)getActivity()).getPlayingCurrentPosition()),
                                TimeUnit.MILLISECONDS.toSeconds(((MainActivity)getActivity()).getPlayingCurrentPosition()) -
                                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(((MainActivity)getActivity()).getPlayingCurrentPosition()))
                        ));

                        // Converts the position to the same whole-second unit as the seek bar's
                        // max, so progress and max line up.
                        seconds = (int) (((MainActivity)getActivity()).getPlayingCurrentPosition() / 1000);

                        progressBar.setProgress(seconds);
                        seekBar.setProgress(seconds);

                    }

                    // The runnable reposts itself. The loop ends only when mHandler's callbacks
                    // are removed, in onStop, "actionpause", "actionrefreshview" or "playerready".
                    mHandler.postDelayed(this, 1000);
                }
            });

        } else {
            // Nothing is playing, so placeholders are shown and both bars are reset.
            remainingTime.setText("-:--");
            currentTime.setText("-:--");
            progressBar.setProgress(0);
            seekBar.setProgress(0);
        }

        // A streaming item shows the live marker and a plain progress bar with no remaining time,
        // because there is no end to seek to; any other item gets the seek bar and the remaining
        // time.
        if (playableItem.getStreaming()) {
            streamingTitle.setVisibility(View.VISIBLE);
            streamingDot.setVisibility(View.VISIBLE);

            remainingTime.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            seekBar.setVisibility(View.GONE);
        } else {
            streamingTitle.setVisibility(View.GONE);
            streamingDot.setVisibility(View.GONE);

            remainingTime.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            seekBar.setVisibility(View.VISIBLE);
        }

        // Tapping the title area closes the detail view through MainActivity.
        titleContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).closeDetail();
            }
        });

        itemTitle.setText(playableItem.getName());
        itemDescription.setText(playableItem.getDescription());
        Glide.with(getActivity()).load(playableItem.getImage())
                .placeholder(R.drawable.default_image)
                .apply(new RequestOptions().fitCenter())
                .into(itemImage);

        // The icon starts from the saved favorite state, and the click handler flips both the
        // state and the icon.
        if (((MainActivity) mContext).isFavoriteItem(playableItem)) {
            favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite));
        } else {
            favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorites_empty));
        }

        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles on the current saved state rather than on the icon, so repeated taps
                // stay correct.
                if (((MainActivity) mContext).isFavoriteItem(playableItem)) {
                    ((MainActivity) mContext).deleteFavoriteItem(playableItem);
                    favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorites_empty));
                    Toast.makeText(getContext(), "Item removed from favorites.",Toast.LENGTH_SHORT).show();
                } else {
                    ((MainActivity) mContext).saveFavoriteItem(playableItem);
                    favoriteButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_favorite));
                    Toast.makeText(getContext(), "Item added to favorites.",Toast.LENGTH_SHORT).show();
                }
                // An explicit broadcast to NotificationActionService with "actionfavorite", sent
                // after either change.
                Intent intent = new Intent(getActivity(), NotificationActionService.class).setAction("actionfavorite");
                getActivity().sendBroadcast(intent);
            }
        });

        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored while an ad plays. If this item is not the one playing, the
                // play button is swapped for a spinner until onTrackStart or onTrackPause brings
                // it back; otherwise the tap pauses.
                if (!((MainActivity)getActivity()).isAdPlaying()) {
                    if (!((MainActivity)getActivity()).isPlayableItemPlaying(playableItem)) {
                        loading.setVisibility(View.VISIBLE);
                        play.setVisibility(View.INVISIBLE);
                        ((MainActivity)getActivity()).onTrackPlay(playableItem);
                    } else {
                        ((MainActivity)getActivity()).onTrackPause();
                    }
                }
            }
        });

        // Only the pause icon is set here; in every other case the button keeps the icon it
        // already has.
        if (((MainActivity) getActivity()).isPlayableItemPlaying(playableItem)) {
            play.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
        }

        backward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).onTrackPrevious();
            }
        });

        forward.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).onTrackNext();
            }
        });

        seekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                // Returning true consumes the touch, so the seek bar cannot be dragged during an
                // ad.
                if (((MainActivity)getActivity()).isAdPlaying()) {
                    return true;
                }

                ((MainActivity)getActivity()).cancelPostdelayed();
                movingSeekBar = true;
                // Milliseconds, for the label: progress 65 gives 65000, minutes 1 and
                // toSeconds(65000 - 60000) = 5, so "01:05".
                seconds = seekBar.getProgress() * 1000;

                currentTime.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(seconds),
                        TimeUnit.MILLISECONDS.toSeconds(seconds -
                                TimeUnit.MINUTES.toMillis(TimeUnit.MILLISECONDS.toMinutes(seconds)))
                ));

                // The seek is sent only when the finger lifts or the touch is cancelled; moves
                // before that only update the label.
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    movingSeekBar = false;

                    // Progress beyond the duration in seconds seeks to one second before the end,
                    // duration - 1000 ms, instead of past it.
                    if (seekBar.getProgress() > (int) ((MainActivity) getActivity()).getPlayableItemDuration() / 1000) {
                        ((MainActivity)getActivity()).seekTo(((MainActivity)getActivity()).getPlayableItemDuration() - 1 * 1000);
                    } else {

                        ((MainActivity)getActivity()).seekTo(seekBar.getProgress() * 1000L);

                        // cancelPostdelayed was called at the start of the touch; for items with
                        // flag_mid the delayed task is set again with getTimer_mid() seconds
                        // converted to milliseconds, counted from the seek.
                        if (playableItem.getFlag_mid()) {
                            ((MainActivity)getActivity()).executePostdelayed(playableItem.getTimer_mid() * 1000L);
                        }
                    }
                }
                // Returning false lets the SeekBar handle the event itself, so the thumb follows
                // the finger.
                return false;
            }
        });
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the item under the key that onViewCreated reads back after recreation.
        outState.putSerializable("playableItem", playableItem);
    }

    @Override
    public void onStart() {
        super.onStart();

        // setData runs before the receiver is registered, so the first broadcasts find the views
        // already filled.
        setData();
        getActivity().registerReceiver(broadcastReceiver, new IntentFilter("TRACKS_TRACKS"));

        // On the main thread runOnUiThread runs the runnable at once, so the first request goes
        // out right away and later ones every 10000 ms.
        if (playableItem.getApyUrl() != null && !playableItem.getApyUrl().isEmpty()) {
            snkazuracastHandler = new Handler();
            // Poll the now-playing info every 10 seconds
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getSnkazuracast();
                    snkazuracastHandler.postDelayed(this, 10000);
                }
            });
        }

    }

    @Override
    public void onStop() {
        // All cleanup sits in one try. When polling was never started, snkazuracastHandler is null
        // and its call throws; the exception is caught here after the receiver and mHandler have
        // already been cleaned up.
        try {
            super.onStop();
            ((MainActivity)getActivity()).unregisterReceiver(broadcastReceiver);

            mHandler.removeCallbacksAndMessages(null);

            snkazuracastHandler.removeCallbacksAndMessages(null);
        } catch(Exception e) {

        }

    }

    /**
     * Undoes the spinner shown by the play click and shows the pause icon.
     */
    @Override
    public void onTrackStart() {
        loading.setVisibility(View.INVISIBLE);
        play.setVisibility(View.VISIBLE);
        play.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
    }

    /**
     * Same as onTrackStart, except that the icon becomes play.
     */
    @Override
    public void onTrackPause() {
        loading.setVisibility(View.INVISIBLE);
        play.setVisibility(View.VISIBLE);
        play.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
    }

    /**
     * Registered in onStart and unregistered in onStop; any "actionname" value not listed here is
     * ignored.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getExtras().getString("actionname");

            switch (action) {
                case "actionpause":
                    // Stops the position loop and leaves the labels at their last values.
                    mHandler.removeCallbacksAndMessages(null);
                    break;
                case "actionstartview":
                    // Sets the button from whether this item is the one MainActivity is playing.
                    if (((MainActivity)getActivity()).isPlayableItemPlaying(playableItem)) {
                        onTrackStart();
                    } else {
                        onTrackPause();
                    }
                    break;
                case "actionrefreshview":
                    // Takes MainActivity's playing item; the old loop is removed first because
                    // setData starts a new one, and two loops would both post every second.
                    playableItem = ((MainActivity)getActivity()).getPlayableItemPlaying();

                    mHandler.removeCallbacksAndMessages(null);

                    setData();
                    break;
                case "playerready":
                    // The duration is known once the player is ready, so the seek bar max and the
                    // remaining time are set again from it.
                    seekBar.setMax((int) ((MainActivity)getActivity()).getPlayableItemDuration() / 1000);

                    remainingTime.setText(String.format("%02d:%02d",
                            TimeUnit.MILLISECONDS.toMinutes(((MainActivity)getActivity()).getPlayableItemDuration()),
                            TimeUnit.MILLISECONDS.toSeconds(((MainActivity)getActivity()).getPlayableItemDuration()) -
                                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(((MainActivity)getActivity()).getPlayableItemDuration()))
                    ));

                    // Replaces the running loop with a per-second loop like the one in setData.
                    mHandler.removeCallbacksAndMessages(null);
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (!movingSeekBar && !((MainActivity)getActivity()).isAdPlaying()) {
                                currentTime.setText(String.format("%02d:%02d",
                                        TimeUnit.MILLISECONDS.toMinutes(((MainActivity)getActivity()).getPlayingCurrentPosition()),
                                        TimeUnit.MILLISECONDS.toSeconds(((MainActivity)getActivity()).getPlayingCurrentPosition()) -
                                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(((MainActivity)getActivity()).getPlayingCurrentPosition()))
                                ));

                                seconds = (int) (((MainActivity)getActivity()).getPlayingCurrentPosition() / 1000);

                                progressBar.setProgress(seconds);
                                seekBar.setProgress(seconds);
                            }

                            mHandler.postDelayed(this, 1000);
                        }
                    });
                    break;
            }
        }
    };

    /**
     * Builds a service and enqueues one asynchronous request to the item's API URL per call. The
     * callback returns on the main thread, as Retrofit does on Android, so it sets the views
     * directly.
     */
    private void getSnkazuracast() {

        try {
            SnkazuracastService snkazuracastService = ServiceFactorySnkazuracast.SNKAZURACAST_SERVICE.create();

            Call<Snkazuracast> call = snkazuracastService.getCast(playableItem.getApyUrl());

            call.enqueue(new Callback<Snkazuracast>() {
                @Override
                public void onResponse(Call<Snkazuracast> call, Response<Snkazuracast> response) {
                    try {
                        // Changes something only when body, now_playing and song are all present;
                        // the title becomes the playlist and the description becomes "artist -
                        // title".
                        if (response.body() != null && response.body().getNow_playing() != null && response.body().getNow_playing().getSong() != null) {
                            itemTitle.setText(response.body().getNow_playing().getPlaylist());
                            itemDescription.setText(response.body().getNow_playing().getSong().getArtist() + " - " + response.body().getNow_playing().getSong().getTitle());

                            // Writes the same values into the item, so setData and later views
                            // show the latest now-playing text.
                            playableItem.setName(response.body().getNow_playing().getPlaylist());
                            playableItem.setDescription(response.body().getNow_playing().getSong().getArtist() + " - " + response.body().getNow_playing().getSong().getTitle());
                        }
                    } catch (Exception e) {

                    }
                }

                // Failures are ignored; the next poll ten seconds later tries again.
                @Override
                public void onFailure(Call<Snkazuracast> call, Throwable t) {
                }
            });
        } catch (Exception e) {

        }

    }

}
