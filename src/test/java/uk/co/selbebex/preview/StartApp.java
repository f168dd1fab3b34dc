package uk.co.selbebex.preview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import shop.ShopServer;

/**
 * Starts the app in its host, Robolectric, against the shop stand-in offering 1.051, and prints
 * what the screen holds. Run by name: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp extends AppHarness {
    @Test public void start() throws Exception {
        ShopServer shop = new ShopServer(0, "1.051", 1051, "1.051", 1051);
        shop.route();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A new installation is offered a restore first; the user closes the document picker.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        controller.pause();
        shadowOf(activity).receiveResult(picker, Activity.RESULT_CANCELED, null);
        controller.resume();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Page: " + webView(activity).getUrl());
        System.out.println("Dialog: " + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            System.out.println("Menu: " + item.getTitle() + (item.isCheckable() ? (item.isChecked() ? " [on]" : " [off]") : ""));
        }
        shop.stop();
    }
}
