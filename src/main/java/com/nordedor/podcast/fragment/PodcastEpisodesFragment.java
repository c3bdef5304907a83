/*
 * Screen for one podcast. onCreateView builds a list of the podcast itself followed by its
 * episodes and shows it as PodcastRows. A tap sets that same list as MainActivity's play list and
 * replaces this screen with the detail of the tapped entry. The change goes on the back stack, so
 * Back returns here.
 */
package com.nordedor.podcast.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.nordedor.podcast.MainActivity;
import com.nordedor.podcast.R;
import com.nordedor.podcast.adapter.PodcastAdapter;
import com.nordedor.podcast.domain.Podcast;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists a podcast followed by its episodes. The entry tapped opens in DetailFragment, and this
 * list becomes the one that previous and next walk.
 */
public class PodcastEpisodesFragment extends Fragment {

    /** The podcast goes in the arguments, which the system keeps when it recreates the fragment. */
    public static PodcastEpisodesFragment newInstance(MainActivity mainActivity, Podcast podcast) {
        PodcastEpisodesFragment f = new PodcastEpisodesFragment();
        Bundle arguments = new Bundle();
        // The podcast travels as a Serializable, so everything reachable from it, episodes
        // included, must be serializable.
        arguments.putSerializable("podcast", podcast);
        f.setArguments(arguments);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Works only inside MainActivity; the cast fails in any other activity.
        final MainActivity mainActivity = (MainActivity) getActivity();
        Podcast podcast = (Podcast) getArguments().getSerializable("podcast");
        final List<Podcast> items = new ArrayList<>();
        items.add(podcast);
        // A podcast with no episodes gives a one-entry list, and tapping that entry opens the
        // podcast itself.
        if (podcast.getEpisodes() != null) {
            items.addAll(podcast.getEpisodes());
        }

        ListView episodes = new ListView(getActivity());
        episodes.setAdapter(new PodcastAdapter(getActivity(), items));
        episodes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Position i indexes items because the adapter shows exactly this list. Handing
                // over the same list makes previous and next walk what is shown here.
                mainActivity.setPlayList(items);
                mainActivity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_layout, DetailFragment.newInstance(mainActivity, items.get(i)), "DetailFragment")
                        .addToBackStack("PodcastEpisodesFragment")
                        .commit();
            }
        });
        return episodes;
    }
}
