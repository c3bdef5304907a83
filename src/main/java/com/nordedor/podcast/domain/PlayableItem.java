package com.nordedor.podcast.domain;

import java.io.Serializable;

/**
 * Anything the player can play: a podcast, an episode or a radio stream. Field names match the
 * JSON of the data file and of the saved favorites. Two items are the same item when their url is.
 */
public class PlayableItem implements Serializable {

    private String name;
    private String description;
    private String image;
    private String url;
    private boolean streaming;
    private boolean flag_mid;
    private int timer_mid;
    private String apyUrl;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getImage() {
        return image;
    }

    public String getUrl() {
        return url;
    }

    public boolean getStreaming() {
        return streaming;
    }

    public boolean getFlag_mid() {
        return flag_mid;
    }

    public int getTimer_mid() {
        return timer_mid;
    }

    public String getApyUrl() {
        return apyUrl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PlayableItem && url != null && url.equals(((PlayableItem) o).url);
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }
}
