package com.nordedor.podcast.domain;

import java.util.List;

/**
 * A playable item with its episodes, which are podcasts too, so every item can be a favorite.
 */
public class Podcast extends PlayableItem {

    private List<Podcast> episodes;

    public List<Podcast> getEpisodes() {
        return episodes;
    }
}
