/*
 * Tests the Popular and Favourites grids on MainActivity and the pager they open, against three
 * morning pictures with ids 1 to 3. Each test sets up users, likes and comments through direct
 * server calls before building the activity, so the grids built at start see them. Helpers tap a
 * grid cell, follow the started intent and build ImagePagerActivity from it, so the pager gets the
 * extras the app sends.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.priralin.dailyconfesson.customviews.HeaderGridView;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.CurrentUser;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.time.LocalDate;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The Popular and Favourites grids and the image pager they open. */
public class GridsAndPagerTest extends AppTest {

    private static final String TWO_DAYS_AGO = LocalDate.now().minusDays(2).toString();

    private MainActivity activity;

    /** Ids follow the dates: two days ago 1, yesterday 2, today 3. */
    @Override
    protected int[] daysBack() {
        return new int[] {0, 1, 2};
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
    }

    /**
     * Returns null until the app has given that grid an adapter, as with Favourites and no user.
     */
    private ListAdapter grid(int id) {
        return ((GridView) activity.findViewById(id)).getAdapter();
    }

    private String dateAt(int gridId, int position) {
        return ((BlessingPicture) grid(gridId).getItem(position)).getShowDate();
    }

    /** Taps a grid cell and opens the pager the way the app starts it. */
    private ImagePagerActivity tap(int gridId, int position) {
        return open(gridId, position).get();
    }

    private ActivityController<ImagePagerActivity> open(int gridId, int position) {
        GridView grid = activity.findViewById(gridId);
        grid.performItemClick(grid.getChildAt(position), position, position);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the pager through create, start and resume, and settle lets its first
        // requests come back.
        ActivityController<ImagePagerActivity> pager = Robolectric.buildActivity(ImagePagerActivity.class, intent).setup();
        settle();
        return pager;
    }

    private static String pagerText(ImagePagerActivity pager, int id) {
        return ((TextView) pager.findViewById(id)).getText().toString();
    }

    private static String pagerComment(ImagePagerActivity pager, int index) {
        // Reads comment_tv inside the index-th child of the comments container, index 0 being the
        // top entry.
        return ((TextView) ((ViewGroup) pager.findViewById(R.id.image_comments_container)).getChildAt(index)
                .findViewById(R.id.comment_tv)).getText().toString();
    }

    @Test
    public void popularShowsLikedPicturesMostLikedFirstAndOpensThePager() throws Exception {
        // Ann likes 1 and 3, Bob likes 3: today's picture 3 has two likes, picture 1 from two days
        // ago has one, picture 2 none, so Popular lists two pictures, today's first.
        CurrentUser ann = signIn("ann");
        CurrentUser bob = signIn("bob");
        call("like", "picture_id", "1", "user_id", String.valueOf(ann.getId()));
        call("like", "picture_id", "3", "user_id", String.valueOf(ann.getId()));
        call("like", "picture_id", "3", "user_id", String.valueOf(bob.getId()));
        start();

        assertEquals(2, grid(R.id.popular_images_grid).getCount());
        assertEquals(TODAY, dateAt(R.id.popular_images_grid, 0));
        assertEquals(TWO_DAYS_AGO, dateAt(R.id.popular_images_grid, 1));
        String thumbnail = ((BlessingPicture) grid(R.id.popular_images_grid).getItem(0)).getThumbnail();
        // Waits until the image loader's memory cache has a key starting with the top thumbnail's
        // URL, showing that thumbnail was loaded.
        idleUntil(() -> ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(key -> key.startsWith(thumbnail)));

        // The pager opens on index 1, the tapped cell, and its count shows Ann's single like on
        // picture 1.
        ImagePagerActivity pager = tap(R.id.popular_images_grid, 1);
        assertEquals(1, ((ViewPager) pager.findViewById(R.id.images_pager)).getCurrentItem());
        assertEquals("1", pagerText(pager, R.id.image_likes_count));
    }

    @Test
    public void favouritesShowTheUsersLikesOrNothingWithoutAUser() throws Exception {
        start();
        // Without a signed-in user Favourites gets no adapter at all, not an empty one.
        assertEquals(null, grid(R.id.favourite_images_grid));

        CurrentUser cy = signIn("cy");
        call("like", "picture_id", "2", "user_id", String.valueOf(cy.getId()));
        // A fresh start picks up the signed-in user and the like on picture 2, yesterday's.
        start();
        assertEquals(1, grid(R.id.favourite_images_grid).getCount());
        assertEquals(YESTERDAY, dateAt(R.id.favourite_images_grid, 0));
        ImagePagerActivity pager = tap(R.id.favourite_images_grid, 0);
        assertEquals("1", pagerText(pager, R.id.image_likes_count));
    }

    @Test
    public void aLikeOnTheMainScreenRefreshesBothGrids() throws Exception {
        signIn("dee");
        start();
        // No likes exist yet, so Popular starts empty.
        assertEquals(0, grid(R.id.popular_images_grid).getCount());
        activity.findViewById(R.id.todayBtn).performClick();
        idleUntil(() -> ((ImageView) activity.findViewById(R.id.blessing_image)).getDrawable() != null);

        activity.findViewById(R.id.like_btn).performClick();
        // One like on today's picture fills both grids without restarting the activity.
        idleUntil(() -> grid(R.id.popular_images_grid).getCount() == 1 && grid(R.id.favourite_images_grid).getCount() == 1);
        assertEquals(TODAY, dateAt(R.id.favourite_images_grid, 0));
    }

    @Test
    public void pagerLikesAndCommentsFollowThePage() throws Exception {
        CurrentUser eve = signIn("eve");
        String eveId = String.valueOf(eve.getId());
        // Eve likes pictures 2 and 3 but comments only on 3; Favourites lists yesterday's first,
        // so the pager opens on a picture with no comments.
        call("like", "picture_id", "2", "user_id", eveId);
        call("like", "picture_id", "3", "user_id", eveId);
        call("comment", "picture_id", "3", "user_id", eveId, "content", "today's");
        start();
        assertEquals(YESTERDAY, dateAt(R.id.favourite_images_grid, 0));
        ImagePagerActivity pager = tap(R.id.favourite_images_grid, 0);
        assertEquals(0, ((ViewGroup) pager.findViewById(R.id.image_comments_container)).getChildCount());

        ((ViewPager) pager.findViewById(R.id.images_pager)).setCurrentItem(1);
        // Paging to index 1, today's picture, loads its single comment into the container.
        idleUntil(() -> ((ViewGroup) pager.findViewById(R.id.image_comments_container)).getChildCount() == 1);
        assertEquals("today's", pagerComment(pager, 0));

        // Eve already likes today's picture, so the first tap removes the like, hiding the count,
        // and the server confirms it; the second tap likes again and the count reads 1.
        pager.findViewById(R.id.like_btn).performClick();
        idleUntil(() -> pager.findViewById(R.id.image_likes_count).getVisibility() != android.view.View.VISIBLE);
        assertFalse(call("has_liked", "picture_id", "3", "user_id", eveId).getBoolean("liked"));
        pager.findViewById(R.id.like_btn).performClick();
        idleUntil(() -> pagerText(pager, R.id.image_likes_count).equals("1"));

        EditText box = pager.findViewById(R.id.comment_et);
        box.setText("Thanks");
        // IME_ACTION_DONE sends the comment: it appears at the top, the box is cleared, and the
        // server then holds two comments on today's picture.
        box.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idleUntil(() -> pagerComment(pager, 0).equals("Thanks"));
        assertEquals("", box.getText().toString());
        assertEquals(2, call("picture", "show_date", TODAY, "show_time", "morning").getJSONObject("pic")
                .getJSONArray("comments").length());
    }

    @Test
    public void closingThePagerWhileALikeIsSentClosesItsWait() throws Exception {
        CurrentUser fay = signIn("fay");
        call("like", "picture_id", "2", "user_id", String.valueOf(fay.getId()));
        start();
        // open keeps the controller so the pager can be paused, stopped and destroyed while the
        // like request is still pending.
        ActivityController<ImagePagerActivity> pager = open(R.id.favourite_images_grid, 0);
        pager.get().findViewById(R.id.like_btn).performClick();
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        pager.pause().stop().destroy();
        // Destroying the pager must close its wait; settle then lets the late like reply arrive
        // with the activity gone.
        assertFalse(wait.isShowing());
        settle();
    }

    @Test
    public void headerTakesAWholeRowAboveTheItems() {
        HeaderGridView grid = new HeaderGridView(RuntimeEnvironment.getApplication());
        grid.setNumColumns(2);
        grid.addHeaderView(new TextView(RuntimeEnvironment.getApplication()));
        // With two columns and one header the adapter counts 5: the header, a filler cell
        // completing its row, then the three items.
        grid.setAdapter(new ArrayAdapter<>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1,
                new String[] {"a", "b", "c"}));
        // OR-ing a size with EXACTLY forms an exact measure spec, here 400 by 800 pixels.
        grid.measure(400 | android.view.View.MeasureSpec.EXACTLY, 800 | android.view.View.MeasureSpec.EXACTLY);
        grid.layout(0, 0, 400, 800);

        assertEquals(5, grid.getAdapter().getCount());
        // Position 1 is the disabled filler, so the first item "a" sits at 2.
        assertFalse(grid.getAdapter().isEnabled(1));
        assertEquals("a", grid.getItemAtPosition(2));
        // The header spans the full 400-pixel width and the first item starts on the row below it.
        assertEquals(400, grid.getChildAt(0).getWidth());
        assertTrue(grid.getChildAt(2).getTop() >= grid.getChildAt(0).getBottom());
    }
}
