/*
 * Drives MainActivity through the banner fallback, the side menu and the back key, checking what
 * each action starts or shows. The first test stores the banner-ads flag before launch, and with
 * that flag back opens an exit dialog. The second test leaves the flag unset, so leaving takes a
 * double press of back. Side menu items are found by their visible text through select, which
 * clicks the row and returns the intent the click started.
 */
package app.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.dranotia.barometer.activities.HistoryActivity;
import com.dranotia.barometer.domain.main.MainActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import applib.R;
import common.LocationUtils;
import dialogs.ExitDialog;
import testing.Phone;

/** Banner fallback, side menu items, and back press on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {
    @Test
    public void bannerSideMenuAndBackPress() {
        // Only the constructor's effects on the test environment are needed; the instance isn't
        // kept.
        new Phone();
        // The stored banner-ads flag makes back ask before leaving.
        LocationUtils.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("Feat", 2).commit();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();

        ImageView fallback = activity.findViewById(R.id.ad_fallback_image);
        assertEquals(View.VISIBLE, fallback.getVisibility());
        assertNotNull(fallback.getDrawable());
        // online, with no app for the store link: a tap tells so instead of crashing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        fallback.performClick();
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.START, false);
        ListView list = activity.findViewById(R.id.side_menu_list);
        // Drops any earlier recorded starts, so each select call returns the intent of its own
        // tap.
        shadowOf(activity).clearNextStartedActivities();
        assertEquals(activity.getString(R.string.store_link), select(activity, list, R.string.menu_store).getDataString());
        assertEquals(activity.getString(R.string.more_apps_url), select(activity, list, R.string.menu_more_apps).getDataString());
        // Feedback and share start a chooser, which carries the intent it offers in EXTRA_INTENT.
        Intent feedback = select(activity, list, R.string.menu_feedback).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, feedback.getAction());
        Intent share = select(activity, list, R.string.menu_share).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(HistoryActivity.class.getName(),
                select(activity, list, com.dranotia.barometersensor.R.string.menu_history).getComponent().getClassName());
        // Remove ads starts no activity; the log line shows the purchase flow ending without a
        // purchase, and the app keeps its ads.
        assertEquals(null, select(activity, list, R.string.menu_remove_ads));
        assertTrue(ShadowLog.getLogsForTag("PurchaseHelper").stream().anyMatch(log -> log.msg.contains("without a purchase")));
        assertFalse(LocationUtils.isAdFree(activity));

        drawer.openDrawer(GravityCompat.START, false);
        idle();
        activity.onBackPressed();
        // the drawer slides shut over the next frames
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // computeScroll advances the drawer's scroll-driven animation, which otherwise moves only
        // when drawn, so the drawer is fully shut before the check.
        drawer.computeScroll();
        idle();
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // With the drawer shut, back no longer closes it and shows the ExitDialog because of the
        // flag stored above; the dialog's positive button finishes the activity.
        activity.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(exit instanceof ExitDialog && exit.isShowing());
        exit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutTheExitDialogBackAsksForASecondPress() {
        new Phone();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        // Without the banner-ads flag the first back only shows a toast, and only the second press
        // finishes.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * Builds each row fresh from the adapter, with no recycled view, and matches it by text.
     * Returns the next started activity, or null when the click started none, and fails if no row
     * has that title.
     */
    private static Intent select(MainActivity activity, ListView list, int title) {
        String text = activity.getString(title);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof TextView && text.contentEquals(((TextView) row).getText())) {
                list.performItemClick(row, i, list.getAdapter().getItemId(i));
                idle();
                return shadowOf(activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no side menu item " + text);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
