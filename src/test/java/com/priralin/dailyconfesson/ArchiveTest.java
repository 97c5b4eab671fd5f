/*
 * Tests the archive screens against pictures from two years: three March mornings and a May
 * evening in 2020, plus yesterday's and today's mornings. The set comes from
 * servePicturesOfTwoYears, which JUnit runs after AppTest's startServer, so it replaces the
 * default set. The archive is opened from the main screen's archive button or built directly, and
 * the month grid and pager are built from the intents the previous screen started.
 */
package com.priralin.dailyconfesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.priralin.dailyconfesson.model.ArchivePictureHolder;
import com.priralin.dailyconfesson.model.BlessingPicture;
import com.priralin.dailyconfesson.model.YearArchiveHolder;
import com.priralin.dailyconfesson.util.Helper;
import com.priralin.dailyconfesson.webhelpers.GetArchivePicturesHelper;

import java.time.LocalDate;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The archive by year and month, and a month's grid. */
public class ArchiveTest extends AppTest {

    /** The archive's last year: today's picture is not in the archive, yesterday's is. */
    private static final String LAST_YEAR_SHOWN = YESTERDAY.substring(0, 4);

    @Before
    public void servePicturesOfTwoYears() throws Exception {
        serve("2020-03-14_morning", "2020-03-15_morning", "2020-03-20_morning", "2020-05-01_evening",
                YESTERDAY + "_morning", TODAY + "_morning");
    }

    private ArchiveActivity openFromMainScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.archive_btn).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class, intent).setup().get();
        // The grid gets an adapter only once the archive reply has been handled, so this wait
        // keeps the test from racing the request.
        idleUntil(() -> grid(archive).getAdapter() != null);
        settle();
        return archive;
    }

    private static GridView grid(ArchiveActivity archive) {
        return archive.findViewById(R.id.archives_grid);
    }

    private static ArchivePictureHolder month(ArchiveActivity archive, int position) {
        return (ArchivePictureHolder) grid(archive).getAdapter().getItem(position);
    }

    @Test
    public void monthsAreBucketedFromTheEarliestPictureAfterTheCut() {
        // reply builds GetArchivePicturesHelper with its own handler, runs it on this thread and
        // returns the first message, whose obj is cast to the year list unchecked.
        List<YearArchiveHolder> years = (List<YearArchiveHolder>) reply(GetArchivePicturesHelper::new).obj;
        assertEquals(2, years.size());
        List<ArchivePictureHolder> months2020 = years.get(0).getArchivePictureHolderList();
        // Ten buckets run MAR to DEC; MAR holds two pictures though three March mornings are
        // served, and index 2 is MAY, expected empty although a 2020-05-01 evening picture is
        // served.
        assertEquals(10, months2020.size());
        assertEquals("MAR", months2020.get(0).getMonthText());
        assertEquals(2, months2020.get(0).getArchivePictures().size());
        assertTrue(months2020.get(2).getArchivePictures().isEmpty());

        List<ArchivePictureHolder> monthsNow = years.get(1).getArchivePictureHolderList();
        // The current year gets all twelve months and, across them, only yesterday's picture;
        // today's is left out.
        assertEquals(12, monthsNow.size());
        int pictures = 0;
        for (ArchivePictureHolder month : monthsNow) {
            for (BlessingPicture picture : month.getArchivePictures()) {
                assertEquals(YESTERDAY, picture.getShowDate());
                pictures++;
            }
        }
        assertEquals(1, pictures);
    }

    @Test
    public void onlyMonthsUpToTheCurrentOneCanBeSeen() {
        LocalDate now = LocalDate.now();
        // The current year and month, and any month of the year before, may be seen; a month of
        // next year may not.
        assertTrue(Helper.canSeeArchive(String.valueOf(now.getYear()), Helper.monthToString(now.getMonthValue())));
        assertTrue(Helper.canSeeArchive(String.valueOf(now.getYear() - 1), "DEC"));
        assertFalse(Helper.canSeeArchive(String.valueOf(now.getYear() + 1), "JAN"));
    }

    @Test
    public void yearsPageWithPrevAndNextAndRefreshReloads() {
        ArchiveActivity archive = openFromMainScreen();
        View prev = archive.findViewById(R.id.prev_archive_btn);
        View next = archive.findViewById(R.id.next_archive_btn);
        assertEquals("2020", month(archive, 0).getYear());
        assertEquals(View.GONE, prev.getVisibility());
        // The first cell is laid out a third of the grid's width wide.
        assertEquals(grid(archive).getWidth() / 3, grid(archive).getChildAt(0).getLayoutParams().width);

        next.performClick();
        assertEquals(LAST_YEAR_SHOWN, month(archive, 0).getYear());
        assertEquals(View.GONE, next.getVisibility());
        prev.performClick();
        assertEquals("2020", month(archive, 0).getYear());
        assertEquals(View.GONE, prev.getVisibility());

        // The old adapter is kept so the wait ends only once refresh sets a different one.
        ListAdapter before = grid(archive).getAdapter();
        archive.findViewById(R.id.refresh_archives).performClick();
        idleUntil(() -> grid(archive).getAdapter() != before);
        assertEquals("2020", month(archive, 0).getYear());

        // Refreshing from the last year's page stays on that year and keeps prev visible.
        next.performClick();
        ListAdapter later = grid(archive).getAdapter();
        archive.findViewById(R.id.refresh_archives).performClick();
        idleUntil(() -> grid(archive).getAdapter() != later);
        assertEquals(LAST_YEAR_SHOWN, month(archive, 0).getYear());
        assertEquals(View.VISIBLE, prev.getVisibility());
    }

    @Test
    public void aMonthOpensItsGridNewestFirstAndAPictureOpensThePager() {
        ArchiveActivity archive = openFromMainScreen();
        // Position 0 is MAR 2020; its grid lists the 20th before the 15th, newest first.
        grid(archive).performItemClick(grid(archive).getChildAt(0), 0, 0);
        Intent intent = shadowOf(archive).getNextStartedActivity();
        ArchiveGridActivity monthGrid = Robolectric.buildActivity(ArchiveGridActivity.class, intent).setup().get();
        assertEquals("MAR 2020", ((TextView) monthGrid.findViewById(R.id.archive_grid_year_tv)).getText().toString());
        GridView pictures = monthGrid.findViewById(R.id.archive_images_grid);
        assertEquals("2020-03-20", ((BlessingPicture) pictures.getAdapter().getItem(0)).getShowDate());
        assertEquals("2020-03-15", ((BlessingPicture) pictures.getAdapter().getItem(1)).getShowDate());

        pictures.performItemClick(pictures.getChildAt(1), 1, 1);
        Intent pager = shadowOf(monthGrid).getNextStartedActivity();
        assertEquals(ImagePagerActivity.class.getName(), pager.getComponent().getClassName());
        // Tapping the second cell starts the pager at index 1 with the month's two pictures.
        assertEquals(1, pager.getIntExtra("image_position_extra", -1));
        assertEquals(2, pager.getParcelableArrayListExtra("pics_array_extra").size());
    }

    @Test
    public void aServerFailureClosesTheWait() {
        // With the server stopped the archive request fails; the latest dialog, the wait, must
        // close and the grid stays without an adapter.
        server.stop();
        ArchiveActivity archive = Robolectric.buildActivity(ArchiveActivity.class).setup().get();
        Dialog wait = ShadowDialog.getLatestDialog();
        idleUntil(() -> !wait.isShowing());
        assertEquals(null, grid(archive).getAdapter());
    }
}
