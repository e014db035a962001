/*
 * Robolectric tests of MainActivity against the test server that TestSupport drives. They cover
 * the grid's cards and the navigation header's branding after a launch, a pull-to-refresh that
 * picks up changed server data, the error dialog when the metadata request fails, and cards that
 * load before the grid pages exist. TestSupport.fetch on the server's set path changes what the
 * server returns next. waitFor and waitForRequest poll until the asynchronous loads are done.
 */
package com.raltarex.mobileaccessforandroid;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltarex.mobileaccessforandroid.appmark.AppmarkAdapter;
import com.raltarex.mobileaccessforandroid.model.Data;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

/** The app grid with the server's branding and cards. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.acceptEula();
    }

    @Test
    public void gridShowsServerCardsAndBranding() throws Exception {
        MainActivity activity = TestSupport.launchMain(TestSupport.registerAccount());

        AppmarkAdapter all = TestSupport.page(activity, 0).getAdapter();
        // Page 0 lists all seven server cards in this order, and the favourites page starts empty.
        assertEquals(List.of("Mail", "News", "Notes", "Portal", "Timesheet", "Webmail", "Wiki"), TestSupport.names(all));
        assertEquals(0, TestSupport.page(activity, 1).getAdapter().getCount());
        View cell = TestSupport.page(activity, 0).getGridView().getChildAt(0);
        TextView label = cell.findViewById(R.id.textView1);
        assertEquals("Mail", label.getText().toString());
        // The label colour comes from the server's branding; parseColor turns the hex string into
        // the same packed int that the view reports.
        assertEquals(Color.parseColor("#1B1B1B"), label.getCurrentTextColor());
        assertNotNull(((ImageView) cell.findViewById(R.id.imageView1)).getDrawable());

        View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Stand-in Access", ((TextView) header.findViewById(R.id.branding_app_name)).getText().toString());
        assertTrue(((ImageView) header.findViewById(R.id.branding_image)).getDrawable() instanceof BitmapDrawable);
        // The header background is a gradient of the two branding colours, with the first colour
        // at the start.
        assertArrayEquals(new int[] {Color.parseColor("#2E7D32"), Color.parseColor("#1B5E20")},
                ((GradientDrawable) header.getBackground()).getColors());
        // Waits until TestSupport has logged the metadata request with these user agent types and
        // a 200 answer.
        TestSupport.waitForRequest("userAgentTypes=android~googlechrome,android~internal,android~native-app,android~user-choice -> 200");

        // a finger pulls the grid down at its top: the layout refreshes and the server is read again
        TestSupport.fetch("/stub/set?displayName=Renamed&withoutCard=wiki");
        // The server was just told to rename the app and drop the wiki card, so the refreshed
        // state must differ from the first load.
        final MySwipeRefreshLayout pull = activity.findViewById(R.id.main_container);
        long down = SystemClock.uptimeMillis();
        float x = pull.getWidth() / 2f;
        // Touches go straight to the layout: a down near the top, moves every 80 pixels from 60 to
        // 620, and an up at 620. That is far enough to start a refresh, as the assertion after the
        // up checks.
        pull.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, 20, 0));
        for (int y = 60; y <= 620; y += 80) {
            pull.dispatchTouchEvent(MotionEvent.obtain(down, down + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        pull.dispatchTouchEvent(MotionEvent.obtain(down, down + 700, MotionEvent.ACTION_UP, x, 620, 0));
        assertTrue(pull.isRefreshing());
        // the spinner's animation ends: the one call the framework makes then
        Field circle = SwipeRefreshLayout.class.getDeclaredField("mCircleView");
        circle.setAccessible(true);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        end.invoke(circle.get(pull));
        final TextView title = header.findViewById(R.id.branding_app_name);
        // The reload finishes asynchronously, so the test polls first for the new name and then
        // for the end of refreshing.
        TestSupport.waitFor("new name", () -> "Renamed".equals(title.getText().toString()));
        TestSupport.waitFor("refresh done", () -> !pull.isRefreshing());
        // Without the wiki card, page 0 has six cards.
        assertEquals(List.of("Mail", "News", "Notes", "Portal", "Timesheet", "Webmail"),
                TestSupport.names(TestSupport.page(activity, 0).getAdapter()));
        // The empty favourites grid must still report a scroll position of 0 after the refresh.
        assertEquals("the empty favourites grid has not scrolled", 0, TestSupport.page(activity, 1).getGridView().getGridScrollY());
    }

    @Test
    public void failingServerShowsAccountError() throws Exception {
        // The account is registered once. Each pass then resets the state and the dialog shadow,
        // sets the failing metadata answer and opens a new screen.
        Intent intent = TestSupport.registerAccount();
        // 500, and 200 with a page where the metadata JSON should be
        for (String status : new String[] {"500", "200"}) {
            TestSupport.reset();
            ShadowAlertDialog.reset();
            TestSupport.fetch("/stub/set?metadataStatus=" + status);
            ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, intent).setup();
            // The error dialog appears asynchronously, so the test waits until the latest dialog
            // exists and is showing.
            TestSupport.waitFor("error dialog for " + status, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                    && ShadowAlertDialog.getLatestAlertDialog().isShowing());
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Only the title is compared exactly; the message only has to be non-empty, because
            // its text depends on the failure.
            assertEquals(TestSupport.context().getString(R.string.title_err_account), shadowOf(dialog).getTitle().toString());
            assertFalse(shadowOf(dialog).getMessage().toString().isEmpty());
            // Taking the screen through pause, stop and destroy must leave no registered change
            // handlers, as counted by TestSupport.changeHandlers.
            screen.pause().stop().destroy();
            assertEquals("the closed screen leaves no handler behind", 0, TestSupport.changeHandlers());
        }
    }

    @Test
    public void cardsLoadedBeforeThePagesExistShowWithThem() throws Exception {
        // Only create and start run at first, so the cards can reach Data before resume and
        // visible build the grid pages.
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, TestSupport.registerAccount())
                .create().start();
        TestSupport.waitFor("cards", () -> Data.getData().getCurrentAccount() != null
                && Data.getData().getCurrentAccount().getCards().getCards().size() == 7);
        // The pages are built after all seven cards are already in Data, and page 0 must still
        // show all seven.
        screen.resume().visible();
        TestSupport.waitFor("grid", () -> TestSupport.page(screen.get(), 0) != null
                && TestSupport.page(screen.get(), 0).getAdapter().getCount() == 7);
    }
}
