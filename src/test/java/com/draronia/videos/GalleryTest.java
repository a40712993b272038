/*
 * Exercises GalleryActivity and VideoAdapter end to end against the ten seeded videos. open starts
 * the activity with a grid tall enough for every row and waits for the first load. item forces a
 * measure and layout so each adapter position has a bound holder to read from, and types, titles
 * and position build on it. Clicks on cards, chips and tabs are each followed by an idle, so
 * queued main-thread work and started activities are recorded before the next assertion.
 */
package com.draronia.videos;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 4: the gallery grid through VideoAdapter, against the stand-in's ten seeded videos. */
public class GalleryTest extends AppTestBase {

    private GalleryActivity open() {
        GalleryActivity a = start(GalleryActivity.class, new Intent(ctx, GalleryActivity.class));
        // Tall enough that every item is laid out and bound, so no card is recycled mid-click.
        grid(a).setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, TALL));
        // Waits until the loadVideos callback has been posted and run; any row count above zero
        // means the list arrived.
        waitUntil(() -> grid(a).getAdapter().getItemCount() > 0);
        return a;
    }

    private static RecyclerView grid(GalleryActivity a) {
        return a.findViewById(R.id.videoGrid);
    }

    /**
     * Used for both the layout params and the measure spec in item, so the two agree.
     */
    private static final int TALL = 40000;

    /** Lays the grid out now (as the next frame would), then returns one bound holder's view. */
    private static View item(GalleryActivity a, int pos) {
        RecyclerView g = grid(a);
        // Before the first real layout the width is 0, so 1080 px is used instead.
        int w = g.getWidth() > 0 ? g.getWidth() : 1080;
        g.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(TALL, View.MeasureSpec.EXACTLY));
        g.layout(0, 0, w, TALL);
        // The holder lookup returns null for a position that was not laid out, and then this line
        // throws.
        return g.findViewHolderForAdapterPosition(pos).itemView;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Item types in adapter order. */
    private static List<Integer> types(GalleryActivity a) {
        List<Integer> t = new ArrayList<>();
        RecyclerView.Adapter<?> ad = grid(a).getAdapter();
        // Types come from the adapter, not from views, so no layout is needed.
        for (int i = 0; i < ad.getItemCount(); i++) t.add(ad.getItemViewType(i));
        return t;
    }

    /** Titles of the video cards in grid order. */
    private static List<String> titles(GalleryActivity a) {
        List<String> out = new ArrayList<>();
        List<Integer> t = types(a);
        for (int i = 0; i < t.size(); i++) {
            // Hero, header and ad rows are skipped; only TYPE_VIDEO rows are read for a title.
            if (t.get(i) == VideoAdapter.TYPE_VIDEO) out.add(text(item(a, i), R.id.videoTitle));
        }
        return out;
    }

    private static int position(GalleryActivity a, String title) {
        List<Integer> t = types(a);
        for (int i = 0; i < t.size(); i++) {
            // Returns the first card with exactly this title, or fails the test.
            if (t.get(i) == VideoAdapter.TYPE_VIDEO && text(item(a, i), R.id.videoTitle).equals(title)) return i;
        }
        throw new AssertionError("no card " + title);
    }

    private void clickCard(GalleryActivity a, String title) {
        // Idles 300 ms afterwards so the dialog or the started activity is in place before the
        // caller checks.
        item(a, position(a, title)).findViewById(R.id.cardRoot).performClick();
        idle(300);
    }

    private void clickTab(GalleryActivity a, String tab) {
        // Finds the tab by a view tag expected to equal the tab's name.
        a.findViewById(R.id.bottomNavContainer).findViewWithTag(tab).performClick();
        idle(300);
    }

    /**
     * The server's list order, which Home keeps.
     */
    private static final List<String> SERVER_ORDER = Arrays.asList("City Lights Timelapse", "Cat vs. Cucumber",
            "Street Food Tour", "Behind the Scenes", "Mountain Bike Descent", "Full Concert Recording",
            "Prank Gone Wrong", "Director's Cut", "Morning Routine", "Drone Over the Coast");

    /** Home lists the videos in the server's order under the hero and header, an ad slot after the 7th; none when ad-free. */
    @Test
    public void homeListsVideosWithHeroHeaderAndAdSlot() {
        GalleryActivity a = open();
        int H = VideoAdapter.TYPE_HERO, S = VideoAdapter.TYPE_SECTION_HEADER, V = VideoAdapter.TYPE_VIDEO,
                AD = VideoAdapter.TYPE_AD_SLOT;
        // Hero, header, seven cards, the ad slot, then the last three cards: 13 rows for 10
        // videos.
        assertEquals(Arrays.asList(H, S, V, V, V, V, V, V, V, AD, V, V, V), types(a));
        // The hero shows the first video in server order.
        assertEquals("City Lights Timelapse", text(item(a, 0), R.id.heroTitle));
        // The header's action text counts all ten videos.
        assertEquals("10 videos", text(item(a, 1), R.id.headerAction));
        assertEquals(SERVER_ORDER, titles(a));
        View locked = item(a, position(a, "Behind the Scenes"));
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lockOverlay).getVisibility());
        // This card belongs to category exclusive and costs 100 coins.
        assertEquals("100 coins", text(locked, R.id.lockCost));
        assertEquals(View.GONE, item(a, position(a, "Street Food Tour")).findViewById(R.id.lockOverlay).getVisibility());

        // commit writes synchronously before the second gallery opens, and that gallery reads the
        // flag on its first refresh.
        ctx.getSharedPreferences("viral_prefs", 0).edit().putBoolean("ad_free", true).commit();
        GalleryActivity adFree = open();
        assertFalse(types(adFree).contains(AD));
        // The same rows without the ad slot: 13 - 1 = 12.
        assertEquals(12, types(adFree).size());
    }

    /** Trending sorts the videos by views, most first; New by upload time, newest first, the undated one last. */
    @Test
    public void trendingAndNewSortTheGrid() {
        GalleryActivity a = open();
        clickTab(a, "Trending");
        // Highest seeded viewCount first.
        assertEquals(Arrays.asList("Cat vs. Cucumber", "Prank Gone Wrong", "Mountain Bike Descent",
                "Drone Over the Coast", "City Lights Timelapse", "Morning Routine", "Street Food Tour",
                "Behind the Scenes", "Full Concert Recording", "Director's Cut"), titles(a));
        clickTab(a, "New");
        // Newest createdAt first; the undated video comes last because nullsFirst, once reversed,
        // puts null at the end.
        assertEquals(Arrays.asList("Prank Gone Wrong", "Street Food Tour", "Mountain Bike Descent",
                "City Lights Timelapse", "Director's Cut", "Behind the Scenes", "Drone Over the Coast",
                "Cat vs. Cucumber", "Full Concert Recording", "Morning Routine"), titles(a));
        clickTab(a, "Home");
        // Home restores server order, since refreshGrid sorts a fresh copy of videos each time.
        assertEquals(SERVER_ORDER, titles(a));
    }

    /** Search and a category chip narrow the grid, each on its own and together, and drop the hero and header. */
    @Test
    public void searchAndCategoryNarrowTheGrid() {
        GalleryActivity a = open();
        EditText search = a.findViewById(R.id.searchInput);
        // Trimmed to "THE" and then lowercased, so it matches "the" anywhere in a title regardless
        // of case, which two of the ten titles contain.
        search.setText("THE ");
        idle(100);
        assertEquals(Arrays.asList("Behind the Scenes", "Drone Over the Coast"), titles(a));
        // With a query active, the adapter leaves out the hero and the header.
        assertFalse(types(a).contains(VideoAdapter.TYPE_HERO));
        assertFalse(types(a).contains(VideoAdapter.TYPE_SECTION_HEADER));

        LinearLayout chips = a.findViewById(R.id.categoryChips);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < chips.getChildCount(); i++) names.add(((TextView) chips.getChildAt(i)).getText().toString());
        // "All" comes first, then the categories in order of first appearance, with case kept as
        // the server sent it.
        assertEquals(Arrays.asList("All", "Trending", "Funny", "General", "exclusive", "premium", "vip"), names);
        // Index 1 is the Trending category chip, not the Trending nav tab.
        chips.getChildAt(1).performClick();
        idle(100);
        // Both filters apply: category Trending and "the" in the title.
        assertEquals(Arrays.asList("Drone Over the Coast"), titles(a));

        search.setText("");
        idle(100);
        // The category filter alone keeps the three Trending-category videos in server order,
        // still without the hero.
        assertEquals(Arrays.asList("City Lights Timelapse", "Mountain Bike Descent", "Drone Over the Coast"), titles(a));
        assertFalse(types(a).contains(VideoAdapter.TYPE_HERO));
    }

    /** A locked video stays locked when the coins don't cover it; with enough coins it is paid, opened and stays unlocked. */
    @Test
    public void lockedVideoUnlocksOnlyWithEnoughCoins() {
        String token = signIn("Ana");
        // The account holds 60 coins, below the card's price of 100.
        backend.giveCoins(token, 60);
        GalleryActivity a = open();

        clickCard(a, "Behind the Scenes");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The server refuses, so no screen opens and the balance stays at 60.
        waitUntil(() -> "❌ Not enough coins!".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(nextStarted(a));
        assertEquals(60, backend.coins(token));
        // Still locked, since nothing was stored.
        assertEquals(View.VISIBLE, item(a, position(a, "Behind the Scenes")).findViewById(R.id.lockOverlay).getVisibility());

        // 60 + 90 = 150 covers the 100; after payment, 50 remain.
        backend.giveCoins(token, 90);
        clickCard(a, "Behind the Scenes");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "✅ Unlocked!".equals(ShadowToast.getTextOfLatestToast()));
        Intent page = nextStarted(a);
        assertEquals(VideoDetailActivity.class.getName(), page.getComponent().getClassName());
        // The id travels as a string extra.
        assertEquals("4", page.getStringExtra("videoId"));
        assertEquals("Behind the Scenes", page.getStringExtra("title"));
        assertEquals("https://t.me/example_channel/104", page.getStringExtra("telegramLink"));
        assertEquals("exclusive", page.getStringExtra("category"));
        assertEquals(256, page.getIntExtra("viewCount", 0));
        assertEquals(50, backend.coins(token));

        View card = item(a, position(a, "Behind the Scenes"));
        assertEquals(View.GONE, card.findViewById(R.id.lockOverlay).getVisibility());
        // The last dialog is kept so the test can show that clicking an unlocked card creates no
        // new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // The stored unlock opens the page straight away, with no dialog and no charge.
        clickCard(a, "Behind the Scenes");
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("4", nextStarted(a).getStringExtra("videoId"));
        assertEquals(50, backend.coins(token));
    }

    /** A free video opens its page with its extras; Profile in the nav opens the profile. */
    @Test
    public void freeVideoAndProfileOpenTheirScreens() {
        GalleryActivity a = open();
        clickCard(a, "Mountain Bike Descent");
        // A free card never shows the unlock dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Intent page = nextStarted(a);
        assertEquals(VideoDetailActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("5", page.getStringExtra("videoId"));
        assertEquals("Mountain Bike Descent", page.getStringExtra("title"));
        assertEquals("Helmet camera, no brakes.", page.getStringExtra("description"));
        // An empty thumbnail: either sent as "" or missing and filled in by the fallback in
        // loadVideos.
        assertEquals("", page.getStringExtra("thumbnailUrl"));
        assertEquals("https://t.me/example_channel/105", page.getStringExtra("telegramLink"));
        // The video's category is Trending, which shares its name with the nav tab but is
        // unrelated to it.
        assertEquals("Trending", page.getStringExtra("category"));
        assertEquals(3310, page.getIntExtra("viewCount", 0));

        clickTab(a, "Profile");
        // Profile starts ProfileActivity rather than changing the grid.
        assertEquals(ProfileActivity.class.getName(), nextStarted(a).getComponent().getClassName());
    }
}
