package com.draronia.videos;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Job 5: the video page of the stand-in's video 1, its comments, reactions, watch now and related videos. */
public class VideoDetailTest extends AppTestBase {

    private VideoDetailActivity open() {
        // The telegramLink given here is what watch now must hand to the player as videoUrl, and
        // the title is what the related list must leave out.
        Intent i = new Intent(ctx, VideoDetailActivity.class)
                .putExtra("videoId", "1").putExtra("title", "City Lights Timelapse")
                .putExtra("description", "A night drive through the city, sped up.")
                .putExtra("thumbnailUrl", "").putExtra("telegramLink", "https://t.me/example_channel/101")
                .putExtra("category", "Trending").putExtra("viewCount", 1520);
        return start(VideoDetailActivity.class, i);
    }

    private void post(VideoDetailActivity a, String text) {
        ((EditText) a.findViewById(R.id.commentInput)).setText(text);
        // Only sets the text and clicks; the caller waits for whatever the click leads to.
        a.findViewById(R.id.sendCommentBtn).performClick();
    }

    /** Finds the visible TextView showing exactly this text under root, or null. */
    private static TextView find(View root, String text) {
        // A hidden view hides its whole subtree from the search. The first match in child order
        // wins.
        if (root.getVisibility() != View.VISIBLE) return null;
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView t = find(((ViewGroup) root).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** A comment is posted and listed with its author; a blank one is not sent; a non-admin sees no delete mark. */
    @Test
    public void postsAndListsComment() {
        signIn("Ana");
        VideoDetailActivity a = open();
        LinearLayout list = a.findViewById(R.id.commentsList);
        View send = a.findViewById(R.id.sendCommentBtn);
        waitUntil(() -> shows(list, "No comments yet — be the first!"));

        // Whitespace only: the send button staying enabled is the sign that no request went out.
        post(a, "   ");
        assertTrue("a blank comment must not be sent", send.isEnabled());

        post(a, "Great \"night\" shots");
        waitUntil(() -> shows(list, "Great \"night\" shots"));
        assertTrue(shows(list, "Ana"));
        // Exactly one child shows the empty-list placeholder was replaced by the comment, not
        // joined by it.
        assertEquals(1, list.getChildCount());
        // An emptied input, an enabled button and no toast together mark the success path.
        assertEquals("", ((EditText) a.findViewById(R.id.commentInput)).getText().toString());
        assertTrue(send.isEnabled());
        assertNull(ShadowToast.getTextOfLatestToast());
        // " ✕", with its leading space, is the delete mark's exact text, which a non-admin must
        // not see.
        assertFalse(shows(list, " ✕"));
    }

    /** Tapping a reaction sends it and shows the new count, marked as the user's own. */
    @Test
    public void reactionCountUpdates() {
        signIn("Ana");
        VideoDetailActivity a = open();
        // Child 1 of the reactions bar is the like reaction: its child 0 is the emoji and child 1
        // the count. Child 0 of the bar is the fire reaction checked at the end.
        ViewGroup like = (ViewGroup) ((ViewGroup) a.findViewById(R.id.reactionsBar)).getChildAt(1);
        TextView emoji = (TextView) like.getChildAt(0), count = (TextView) like.getChildAt(1);
        assertEquals("👍", emoji.getText().toString());
        // A count of zero shows as empty text rather than "0", which both this wait and the final
        // fire check rely on.
        waitUntil(() -> count.getText().length() == 0);

        emoji.performClick();
        waitUntil(() -> "1".equals(count.getText().toString()));
        // RED text marks the count as the user's own reaction.
        assertEquals(AppConstants.RED, count.getCurrentTextColor());
        TextView fire = (TextView) ((ViewGroup) ((ViewGroup) a.findViewById(R.id.reactionsBar)).getChildAt(0)).getChildAt(1);
        assertEquals("", fire.getText().toString());
    }

    /** An admin sees the delete mark on a comment and deleting it removes it from the list. */
    @Test
    public void adminDeletesComment() {
        String token = signIn("Boss");
        backend.setAdmin(token);
        ctx.getSharedPreferences("viral_prefs", 0).edit().putBoolean("is_admin", true).commit();
        VideoDetailActivity a = open();
        LinearLayout list = a.findViewById(R.id.commentsList);
        waitUntil(() -> shows(list, "No comments yet — be the first!"));

        post(a, "Spam here");
        waitUntil(() -> shows(list, "Spam here"));
        assertTrue(shows(list, " 🛡 ADMIN"));
        // If no delete mark is shown, find returns null and this click throws, failing the test.
        find(list, " ✕").performClick();
        waitUntil(() -> shows(list, "No comments yet — be the first!"));
        assertEquals("Comment deleted", ShadowToast.getTextOfLatestToast());
        assertFalse(shows(list, "Spam here"));
    }

    /** Watch now, for a channel member, opens the player on the video's link. */
    @Test
    public void watchNowOpensPlayerForChannelMember() {
        String token = signIn("Ana");
        backend.joinChannel(token);
        VideoDetailActivity a = open();
        a.findViewById(R.id.watchNowBtn).performClick();
        idle(300);
        Intent[] started = new Intent[1];
        waitUntil(() -> (started[0] = nextStarted(a)) != null);
        assertEquals(VideoPlayerActivity.class.getName(), started[0].getComponent().getClassName());
        assertEquals("https://t.me/example_channel/101", started[0].getStringExtra("videoUrl"));
        assertEquals("City Lights Timelapse", started[0].getStringExtra("title"));
        assertEquals("1", started[0].getStringExtra("videoId"));
    }

    /** Related videos list up to eight others in the server's order, leaving out the current one. */
    @Test
    public void relatedVideosLeaveOutCurrent() {
        signIn("Ana");
        VideoDetailActivity a = open();
        LinearLayout related = a.findViewById(R.id.relatedContainer);
        // The related section is ready once the container's first child is a HorizontalScrollView.
        // The cards sit in that scroll view's single child row.
        waitUntil(() -> related.getChildCount() > 0 && related.getChildAt(0) instanceof HorizontalScrollView);
        ViewGroup row = (ViewGroup) ((ViewGroup) related.getChildAt(0)).getChildAt(0);
        List<String> expected = Arrays.asList("Cat vs. Cucumber", "Street Food Tour", "Behind the Scenes",
                "Mountain Bike Descent", "Full Concert Recording", "Prank Gone Wrong", "Director's Cut",
                "Morning Routine");
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            // Each card is matched against every expected title, so shown collects titles in card
            // order. Comparing the lists checks both the titles and their order.
            for (String t : expected) if (shows(row.getChildAt(i), t)) shown.add(t);
        }
        assertEquals(expected, shown);
        // Eight cards in all, so no card beyond the expected titles was added.
        assertEquals(8, row.getChildCount());
        assertFalse(shows(related, "City Lights Timelapse"));
    }
}
