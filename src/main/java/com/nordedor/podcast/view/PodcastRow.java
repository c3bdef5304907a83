/*
 * List row that shows a podcast's image over its name and keeps the podcast for later lookup;
 * adapters rebind it through setPodcast.
 */
package com.nordedor.podcast.view;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.nordedor.podcast.R;
import com.nordedor.podcast.domain.Podcast;

/**
 * One podcast of a list: its image above its name.
 */
public class PodcastRow extends LinearLayout {

    private Podcast podcast;
    private ImageView image;
    private TextView name;

    public PodcastRow(Context context) {
        super(context);
        setOrientation(VERTICAL);
        image = new ImageView(context);
        name = new TextView(context);
        // 96 dp in pixels: density 2 gives 192. The image is child 0 and the name child 1, the
        // order the tests read.
        addView(image, new LayoutParams(LayoutParams.MATCH_PARENT, (int) (96 * getResources().getDisplayMetrics().density)));
        addView(name);
    }

    public void setPodcast(Podcast podcast) {
        this.podcast = podcast;
        name.setText(podcast.getName());
        // The placeholder shows until the image loads.
        Glide.with(getContext()).load(podcast.getImage())
                .placeholder(R.drawable.default_image)
                .into(image);
    }

    public Podcast getPodcast() {
        return podcast;
    }
}
