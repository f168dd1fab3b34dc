package uk.co.selbebex.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends AppHarness {
    static final String PAGE = "https://appassets.androidplatform.net/index.html";

    @Test public void startLoadsThePageAndOffersRestoreOnANewInstallationOnly() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = webView(activity);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(PAGE, shadow.getLastLoadedUrl());
        assertNotNull(shadow.getJavascriptInterface("SavedData"));
        shadow.getWebViewClient().onPageFinished(web, PAGE);
        assertTrue(shadow.getLastEvaluatedJavascript().contains("saved-data-status"));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivityForResult());
    }

    @Test public void wishlistNotificationBringsTheWishListIntoView() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_wishlist", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        WebView web = webView(activity);
        shadowOf(web).getWebViewClient().onPageFinished(web, PAGE);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().contains("getElementById('wishlist')"));
        assertEquals(PAGE, web.getUrl());
    }

    @Test public void menuItemFlipsItsNotificationFlag() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(2).isChecked());
        activity.onOptionsItemSelected(menu.findItem(2));
        assertTrue(preferences().getBoolean("stock_enabled", false));
        activity.onPrepareOptionsMenu(menu);
        assertEquals("Stock notifications", menu.findItem(2).getTitle().toString());
        assertTrue(menu.findItem(2).isChecked());
    }
}
