package com.nordedor.podcast.util;

/**
 * A view that shows whether its item plays.
 */
public interface PlayableView {

    void onTrackStart();

    void onTrackPause();
}
