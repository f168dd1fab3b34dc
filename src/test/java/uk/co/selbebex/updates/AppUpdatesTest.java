package uk.co.selbebex.updates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import shop.ShopServer;
import uk.co.selbebex.preview.AppHarness;
import uk.co.selbebex.preview.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class AppUpdatesTest extends AppHarness {
    private static final String SHOP = "https://shop.example";
    private MainActivity activity;
    private ShopServer shop;

    /** Created but not resumed, so no automatic check from the start is still running when a test begins. */
    @Before public void start() { activity = Robolectric.buildActivity(MainActivity.class).create().get(); }

    @After public void stopShop() { shop.stop(); }

    @Test public void manualCheckFromTheMenuOffersTheNewerRelease() throws Exception {
        offer("1.051", 1051);
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        activity.onOptionsItemSelected(menu.findItem(0));
        AlertDialog prompt = result("Update available");
        assertTrue(shadowOf(prompt).getMessage().toString().startsWith("Sample Crafts 1.051 is ready."));
        download(prompt);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(SHOP + "/app/download", download.getDataString());
    }

    @Test public void manualCheckReportsUpToDateAndFailure() throws Exception {
        offer("1.050", 1050);
        AppUpdates.check(activity, SHOP, false, true);
        result("You're up to date").dismiss();
        shop.stop();
        offer("2.14", 2140);
        AppUpdates.check(activity, SHOP, false, true);
        result("Could not check for updates").dismiss();
    }

    @Test public void managerVariantReadsTheManagerRelease() throws Exception {
        offer("1.050", 1050);
        AppUpdates.check(activity, SHOP, true, true);
        download(result("Update available"));
        assertEquals("/app/manager/update", shop.requests.get(0));
        assertEquals(SHOP + "/app/manager/download", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test public void automaticChecksAreThrottledToOneInFiveMinutes() throws Exception {
        offer("1.051", 1051);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6));
        AppUpdates.check(activity, SHOP, false, false);
        result("Update available").dismiss();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        AppUpdates.check(activity, SHOP, false, false);
        // A manual check joins a check still running, so its own request shows that none was.
        AppUpdates.check(activity, SHOP, true, true);
        result("Update available").dismiss();
        assertEquals(List.of("/app/update", "/app/manager/update"), shop.requests);
    }

    @Test public void resultsShowAgainAfterThePromptsActivityIsDestroyed() throws Exception {
        offer("1.050", 1050);
        ActivityController<MainActivity> rotated = Robolectric.buildActivity(MainActivity.class).create();
        AppUpdates.check(rotated.get(), SHOP, true, true);
        result("Update available");
        rotated.destroy();
        AppUpdates.check(activity, SHOP, false, true);
        result("You're up to date").dismiss();
    }

    /** The app is offered this release, and the manager 1.051 (code 1051), newer than the installed 1050. */
    private void offer(String name, long code) throws Exception {
        shop = new ShopServer(0, name, code, "1.051", 1051);
        shop.route();
    }

    /** Presses "Download update"; the prompt's dismissal lets later results show. */
    private static void download(AlertDialog prompt) {
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> !prompt.isShowing());
    }

    private static AlertDialog result(String title) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }
}
