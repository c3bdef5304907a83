/*
 * Prints the subtitle of the first screen and the name of each podcast in its grid, as a quick
 * look at the data.
 */
package com.nordedor.podcast;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.nordedor.podcast.domain.Podcast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app and prints what its first screen shows: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what is queued on the main looper so that the first screen is filled in.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(((TextView) activity.findViewById(R.id.subtitle)).getText());
        GridView radios = activity.findViewById(R.id.radios);
        for (int i = 0; i < radios.getAdapter().getCount(); i++) {
            // Each grid item is cast to Podcast, so this relies on the grid's adapter holding
            // Podcasts.
            System.out.println("  " + ((Podcast) radios.getAdapter().getItem(i)).getName());
        }
    }
}
