/*
 * Lists MainActivity's favorite podcasts in a grid with a live, case-insensitive name filter.
 * onViewCreated wires the back button, count subtitle, adapter, grid clicks and search bar. Each
 * text change either narrows the list with filterPodcasts or restores it with
 * deleteFilterPodcasts; both give the adapter a list and refresh it. Tapping a cell opens
 * PodcastEpisodesFragment for that podcast and pushes it on the back stack.
 */
package com.nordedor.podcast.fragment;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.nordedor.podcast.MainActivity;
import com.nordedor.podcast.R;
import com.nordedor.podcast.adapter.PodcastAdapter;
import com.nordedor.podcast.domain.Podcast;
import com.nordedor.podcast.view.PodcastRow;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class FavoritePodcastFragment extends Fragment {

    private MainActivity mainActivity;
    private GridView radiosGridView;
    private PodcastAdapter podcastAdapter;
    private EditText searchText;
    private TextView resultCount;

    /**
     * Reused by every search: cleared and refilled on each filter and cleared when the search is
     * emptied.
     */
    private List<Podcast> filteredPodcasts = new ArrayList<>();

    /**
     * The activity stored here is set again in onViewCreated.
     */
    public static FavoritePodcastFragment newInstance(MainActivity mainActivity) {
        FavoritePodcastFragment f = new FavoritePodcastFragment();

        f.mainActivity = mainActivity;
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_favorite_podcast, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set here too, since a fragment that the system recreates did not pass newInstance.
        mainActivity = (MainActivity) getActivity();
        resultCount = view.findViewById(R.id.result_count);

        ImageView back = view.findViewById(R.id.back_button);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        TextView subtitle = view.findViewById(R.id.subtitle);
        // The count is read once, when the view is created.
        subtitle.setText("My Podcasts (" + mainActivity.getFavoritePodcast().size() + ")");

        // The adapter starts with the full favorite list; searching later swaps in other lists.
        podcastAdapter = new PodcastAdapter(getActivity(), mainActivity.getFavoritePodcast());

        radiosGridView = view.findViewById(R.id.radios);
        radiosGridView.setAdapter(podcastAdapter);
        radiosGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view1, int i, long l) {
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_layout,
                                PodcastEpisodesFragment.newInstance((MainActivity) getActivity(), ((PodcastRow) view1).getPodcast()),
                                "PodcastEpisodesFragment")
                        .addToBackStack("ListFragment")
                        .commit();
            }
        });

        final ConstraintLayout searchContent = view.findViewById(R.id.search_content);

        ImageView search = view.findViewById(R.id.search);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchContent.setVisibility(View.VISIBLE);
            }
        });

        ImageView closeSearch = view.findViewById(R.id.close_search);
        closeSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires onTextChanged with length 0, which restores the full
                // list before the bar is hidden.
                searchText.setText(null);
                ((MainActivity)getActivity()).hideKeyboard();
                searchContent.setVisibility(View.GONE);
            }
        });

        searchText = view.findViewById(R.id.search_text);
        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // An empty query shows all favorites again, instead of filtering on an empty
                // string.
                if (charSequence.length() != 0) {
                    filterPodcasts(charSequence.toString());
                } else {
                    deleteFilterPodcasts();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }


    /**
     * Keeps favorites whose name contains the query anywhere, ignoring case. Pattern.quote makes
     * characters such as "." or "(" match literally, so "ra" matches "Radio Uno" and "Aurora". No
     * matches leaves an empty grid and "0 Found".
     */
    private void filterPodcasts(String info) {

        filteredPodcasts.clear();

        for (Podcast podcast : mainActivity.getFavoritePodcast()) {
            Pattern p = Pattern.compile(Pattern.quote(info), Pattern.CASE_INSENSITIVE);
            if (p.matcher(podcast.getName()).find()) {
                filteredPodcasts.add(podcast);
            }
        }

        podcastAdapter.setPodcasts(filteredPodcasts);
        podcastAdapter.notifyDataSetChanged();

        resultCount.setText(filteredPodcasts.size() + " Found");
    }

    /**
     * Gives the adapter the full favorite list and blanks the result count shown during a search.
     */
    private void deleteFilterPodcasts() {

        filteredPodcasts.clear();

        podcastAdapter.setPodcasts(mainActivity.getFavoritePodcast());
        podcastAdapter.notifyDataSetChanged();

        resultCount.setText("");
    }

}
