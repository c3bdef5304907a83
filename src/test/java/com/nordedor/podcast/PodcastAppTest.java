/*
 * Drives the whole app under Robolectric. Each test builds MainActivity, taps and drags real
 * views, and advances the paused main looper to let time pass. ShadowMediaPlayer gives the ad URL
 * no preparation delay and every other URL a 500 ms one, which is why the tests idle 500 ms after
 * each play. The helpers share the activity field, which start() replaces. The assertions rest on
 * the bundled data file: three podcasts, the first with two episodes and the third a stream.
 */
package com.nordedor.podcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * What the app does, each from its start. Every item plays 185 s; the mid-roll ad as adInfo says.
 */
@RunWith(RobolectricTestRunner.class)
public class PodcastAppTest {

    private MainActivity activity;
    /**
     * A fresh instance for each test, so an error that one test schedules on it does not reach the
     * others. MediaInfo takes the duration and then the preparation delay, in ms.
     */
    private ShadowMediaPlayer.MediaInfo adInfo = new ShadowMediaPlayer.MediaInfo(15000, 0);

    @Before
    public void setUp() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                // Matched by data source, so the ad player and the content player get different
                // media.
                boolean ad = dataSource.equals(DataSource.toDataSource(RuntimeEnvironment.getApplication().getString(R.string.mid_ad_url)));
                return ad ? adInfo : new ShadowMediaPlayer.MediaInfo(185000, 500);
            }
        });
        start();
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what setup left queued on the main looper, without moving the clock.
        idle(0);
    }

    private void idle(long ms) {
        // Advances the looper clock by ms and runs every task due by then; the shadow players
        // advance their positions by the same time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle(0);
    }

    private void tapRow(AdapterView<?> list, int i) {
        // Builds a fresh row for position i and clicks it with id i, which matches
        // PodcastAdapter's getItemId.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        idle(0);
    }

    /** Taps podcast i of My Podcasts, then entry j of its episodes list. */
    private void openDetail(int i, int j) {
        tapRow((AdapterView<?>) activity.findViewById(R.id.radios), i);
        // The episodes fragment's root view is the list itself. Entry 0 is the podcast, so j = 1
        // is its first episode.
        tapRow((AdapterView<?>) activity.getSupportFragmentManager().findFragmentByTag("PodcastEpisodesFragment").getView(), j);
    }

    private int drawable(int id) {
        // The resource id the drawable was loaded from, which tells the play icon from the pause
        // icon.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void drag(SeekBar seekBar, int progress, int action) {
        seekBar.setProgress(progress);
        // Sets the progress first, then hands the event to the seek bar's own touch listener:
        // ACTION_MOVE for a drag in progress, ACTION_UP for its release.
        shadowOf(seekBar).getOnTouchListener().onTouch(seekBar, MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    @Test
    public void startShowsMyPodcasts() {
        assertEquals("My Podcasts (3)", text(R.id.subtitle));
        assertEquals(3, ((AdapterView<?>) activity.findViewById(R.id.radios)).getAdapter().getCount());
    }

    @Test
    public void searchFiltersIgnoringCaseAndTakingCharactersLiterally() {
        AdapterView<?> radios = activity.findViewById(R.id.radios);
        click(R.id.search);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_content).getVisibility());
        EditText searchText = activity.findViewById(R.id.search_text);

        searchText.setText("TALK");
        assertEquals("1 Found", text(R.id.result_count));
        // As a pattern, a dot would match every name; finding only one shows the dot is taken
        // literally.
        searchText.setText(".");
        assertEquals("1 Found", text(R.id.result_count));
        // Child 1 of a PodcastRow is its name.
        assertEquals("Mr. Science", ((TextView) ((ViewGroup) radios.getAdapter().getView(0, null, radios)).getChildAt(1)).getText());

        click(R.id.close_search);
        assertEquals(3, radios.getAdapter().getCount());
        assertEquals("", text(R.id.result_count));
        assertEquals(View.GONE, activity.findViewById(R.id.search_content).getVisibility());
    }

    @Test
    public void episodesOpenTheDetailAndTheTitleClosesIt() {
        openDetail(0, 1);
        assertEquals("Daily Talk: Monday", text(R.id.item_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.seekBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.streaming_title).getVisibility());

        // Tapping the title pops the detail off the back stack.
        click(R.id.titleContent);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("DetailFragment"));
        AdapterView<?> episodes = (AdapterView<?>) activity.getSupportFragmentManager().findFragmentByTag("PodcastEpisodesFragment").getView();
        assertEquals(3, episodes.getAdapter().getCount());
    }

    @Test
    public void streamingItemShowsTheProgressBarInsteadOfTheSeekBar() {
        openDetail(2, 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.streaming_title).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.streaming_dot).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.seekBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.remaining_time).getVisibility());
    }

    @Test
    public void playPauseAndResume() {
        openDetail(0, 2);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        // The loading view shows while the player prepares; 500 ms later the item is playing.
        click(R.id.play);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());

        idle(500);
        assertEquals(R.drawable.ic_pause, drawable(R.id.play));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.loading).getVisibility());
        // 185000 ms is 3 min 5 s, and the seek bar counts seconds.
        assertEquals("03:05", text(R.id.remaining_time));
        assertEquals(185, seekBar.getMax());
        idle(2000);
        assertEquals("00:02", text(R.id.current_time));
        assertEquals(2, seekBar.getProgress());

        click(R.id.play);
        assertEquals(R.drawable.ic_play, drawable(R.id.play));
        long paused = activity.getPlayingCurrentPosition();
        idle(3000);
        assertEquals(paused, activity.getPlayingCurrentPosition());
        assertEquals(2, seekBar.getProgress());

        click(R.id.play);
        idle(1000);
        // Resumed from where it paused: 1000 ms of play, give or take 150 ms.
        assertEquals(paused + 1000, activity.getPlayingCurrentPosition(), 150);
        assertEquals(R.drawable.ic_pause, drawable(R.id.play));

        // Reopened while playing, the detail shows the position itself.
        click(R.id.titleContent);
        tapRow((AdapterView<?>) activity.getSupportFragmentManager().findFragmentByTag("PodcastEpisodesFragment").getView(), 2);
        idle(1000);
        // The reopened detail reads the running player's position instead of starting at zero.
        assertEquals(activity.getPlayingCurrentPosition() / 1000, ((SeekBar) activity.findViewById(R.id.seekBar)).getProgress());
    }

    @Test
    public void previousAndNextWalkTheListWrapping() {
        openDetail(0, 1);
        click(R.id.forward);
        // Nothing is playing yet, so next is ignored and nothing starts.
        assertNull(activity.getPlayableItemPlaying());

        click(R.id.play);
        idle(500);
        // Each step waits 500 ms for the new item to prepare, since a step is ignored while
        // playing is false. The list is [Daily Talk, Monday, Tuesday]: Monday goes to Tuesday,
        // Tuesday wraps to Daily Talk at (2+1+3)%3 = 0, and back goes to index 2.
        click(R.id.forward);
        assertEquals("Daily Talk: Tuesday", text(R.id.item_title));
        idle(500);
        click(R.id.forward);
        assertEquals("Daily Talk", text(R.id.item_title));
        idle(500);
        click(R.id.backward);
        assertEquals("Daily Talk: Tuesday", text(R.id.item_title));
        idle(500);
        assertTrue(activity.isPlayableItemPlaying(activity.getPlayableItemPlaying()));
        assertEquals(R.drawable.ic_pause, drawable(R.id.play));
    }

    @Test
    public void seekGoesToTheDraggedTimeOrOneSecondBeforeTheEnd() {
        openDetail(0, 2);
        click(R.id.play);
        idle(500);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);

        drag(seekBar, 125, MotionEvent.ACTION_MOVE);
        idle(1000);
        // While the finger is down, the labels follow the drag rather than the player.
        assertEquals("02:05", text(R.id.current_time));
        assertEquals(125, seekBar.getProgress());
        drag(seekBar, 125, MotionEvent.ACTION_UP);
        idle(0);
        // Releasing seeks the player to exactly 125 s.
        assertEquals(125000, activity.getPlayingCurrentPosition());
        idle(1000);
        assertEquals(126, seekBar.getProgress(), 1);

        seekBar.setMax(300);
        drag(seekBar, 200, MotionEvent.ACTION_UP);
        idle(0);
        // 200 s is past the 185 s length, so the seek lands at 185000 - 1000 = 184000 ms.
        assertEquals(184000, activity.getPlayingCurrentPosition());
    }

    @Test
    public void midRollAdPlaysAfterItsTimerAndTheContentResumes() {
        openDetail(0, 1);
        click(R.id.play);
        idle(500 + 20000);
        // Seeks to 10 s when playback is 20 s in. The next checks bracket the start of the ad:
        // none 20 s after the seek, one 30 s after it.
        drag((SeekBar) activity.findViewById(R.id.seekBar), 10, MotionEvent.ACTION_UP);
        idle(20000);
        assertFalse(activity.isAdPlaying());
        idle(10000);
        assertTrue(activity.isAdPlaying());

        long position = activity.getPlayingCurrentPosition();
        // During the ad, a play tap and a seek change nothing: the item still counts as playing,
        // and the content position holds.
        click(R.id.play);
        drag((SeekBar) activity.findViewById(R.id.seekBar), 100, MotionEvent.ACTION_UP);
        idle(5000);
        assertTrue(activity.isPlayableItemPlaying(activity.getPlayableItemPlaying()));
        assertEquals(position, activity.getPlayingCurrentPosition());

        // The 15 s ad has played in full by now, and the content then runs on from where it
        // stopped.
        idle(10000);
        assertFalse(activity.isAdPlaying());
        idle(1000);
        assertEquals(position + 1000, activity.getPlayingCurrentPosition(), 150);
    }

    @Test
    public void pauseCancelsTheAdAndAFailingAdResumesTheContent() {
        // The ad player reports an error 100 ms into the ad.
        adInfo.scheduleErrorAtOffset(100, 1, 0);
        openDetail(0, 1);
        click(R.id.play);
        idle(500 + 20000);
        // Pausing 20 s in cancels the pending ad, so 40 s of pause bring none.
        click(R.id.play);
        idle(40000);
        assertFalse(activity.isAdPlaying());

        // After playing resumes, no ad is playing 30 s on, and the content moves a full second.
        click(R.id.play);
        idle(30000);
        long position = activity.getPlayingCurrentPosition();
        idle(1000);
        assertFalse(activity.isAdPlaying());
        assertEquals(position + 1000, activity.getPlayingCurrentPosition(), 150);
    }

    @Test
    public void theScreensComeBackWhenTheSystemRecreatesThem() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        openDetail(0, 1);
        // recreate destroys the activity and builds a new one from its saved state, so the
        // fragments are restored rather than built again; the activity field must follow the new
        // instance.
        activity = controller.recreate().get();
        idle(0);
        assertEquals("Daily Talk: Monday", text(R.id.item_title));
        click(R.id.favorite_button);
        click(R.id.titleContent);
        activity.getSupportFragmentManager().popBackStackImmediate();
        // The favorite added in the recreated activity shows in My Podcasts.
        assertEquals("My Podcasts (4)", text(R.id.subtitle));
    }

    @Test
    public void favoriteIsAddedAndRemovedAndSurvivesARestart() {
        openDetail(1, 1);
        assertEquals(R.drawable.ic_favorites_empty, drawable(R.id.favorite_button));
        click(R.id.favorite_button);
        assertEquals(R.drawable.ic_favorite, drawable(R.id.favorite_button));
        assertEquals("Item added to favorites.", ShadowToast.getTextOfLatestToast());
        boolean handedOn = false;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Looks for the extra that NotificationActionService puts on its rebroadcast, which
            // shows the event was handed on.
            handedOn |= "actionfavorite".equals(intent.getStringExtra("actionname"));
        }
        assertTrue(handedOn);

        // A new activity reads the favorites back from preferences, and the added episode comes
        // fourth.
        start();
        assertEquals("My Podcasts (4)", text(R.id.subtitle));
        // The favorite is the episode itself, so its own list has it at entry 0.
        openDetail(3, 0);
        assertEquals("Mr. Science: Stars", text(R.id.item_title));
        click(R.id.favorite_button);
        assertEquals("Item removed from favorites.", ShadowToast.getTextOfLatestToast());
        start();
        assertEquals("My Podcasts (3)", text(R.id.subtitle));
    }

    @Test
    public void nowPlayingIsShownAndAFailureLeavesTheViews() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("{\"now_playing\":{\"playlist\":\"Late Show\",\"song\":{\"artist\":\"Ana\",\"title\":\"Blue\"}}}"));
        server.enqueue(new MockResponse().setBody("not json"));
        server.start();
        // commit writes synchronously, before start() makes the activity that reads it. A saved
        // list takes precedence over the data file, so this one streaming radio is the only
        // podcast.
        RuntimeEnvironment.getApplication().getSharedPreferences("favorites", Context.MODE_PRIVATE).edit()
                .putString("favorites", "[{\"name\":\"Radio\",\"url\":\"http://radio/stream\",\"streaming\":true,\"apyUrl\":\""
                        + server.url("/api/nowplaying/1") + "\"}]").commit();
        start();
        openDetail(0, 0);
        // Before any answer arrives, the title is the item's name.
        assertEquals("Radio", text(R.id.item_title));

        waitForRequests(server, 1);
        // The first answer puts the playlist in the title and "artist - title" in the description.
        assertEquals("Late Show", text(R.id.item_title));
        assertEquals("Ana - Blue", text(R.id.item_description));

        idle(10000);
        // The second answer is not JSON, and the views keep the first answer.
        waitForRequests(server, 2);
        assertEquals("Late Show", text(R.id.item_title));
        assertEquals("Ana - Blue", text(R.id.item_description));
        server.shutdown();
    }

    private void waitForRequests(MockWebServer server, int count) throws InterruptedException {
        // Network replies come on real threads, so this waits up to 100 x 20 ms = 2 s for the
        // request. It then allows 300 ms for the reply to be parsed and its callback handed to the
        // main looper, and idle(0) runs that callback.
        for (int i = 0; i < 100 && server.getRequestCount() < count; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(300);
        idle(0);
    }
}
