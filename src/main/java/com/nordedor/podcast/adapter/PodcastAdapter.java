/*
 * Adapts a list of Podcast objects to a list or grid, one PodcastRow per position, with the
 * position as the item id.
 */
package com.nordedor.podcast.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nordedor.podcast.domain.Podcast;
import com.nordedor.podcast.view.PodcastRow;

import java.util.List;

/**
 * Shows each podcast as a PodcastRow.
 */
public class PodcastAdapter extends BaseAdapter {

    private Context context;
    private List<Podcast> podcasts;

    public PodcastAdapter(Context context, List<Podcast> podcasts) {
        this.context = context;
        this.podcasts = podcasts;
    }

    public void setPodcasts(List<Podcast> podcasts) {
        // Only swaps the reference; the caller must call notifyDataSetChanged for the view to
        // redraw.
        this.podcasts = podcasts;
    }

    @Override
    public int getCount() {
        return podcasts.size();
    }

    @Override
    public Object getItem(int i) {
        return podcasts.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled view is taken to be a PodcastRow made here, and it is rebound rather than
        // rebuilt.
        PodcastRow row = view == null ? new PodcastRow(context) : (PodcastRow) view;
        row.setPodcast(podcasts.get(i));
        return row;
    }
}
