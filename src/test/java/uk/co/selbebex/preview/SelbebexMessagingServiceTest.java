package uk.co.selbebex.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import shop.ShopServer;

@RunWith(RobolectricTestRunner.class)
public class SelbebexMessagingServiceTest extends AppHarness {
    private final SelbebexMessagingService service = Robolectric.setupService(SelbebexMessagingService.class);
    private final ShadowNotificationManager shown = shadowOf(service.getSystemService(NotificationManager.class));

    @Test public void stockMessageShowsOnceAndOnlyWhenStockNotificationsAreOn() {
        service.onMessageReceived(message("stock", "m1", null));
        assertEquals(0, shown.size());
        preferences().edit().putBoolean("stock_enabled", true).commit();
        service.onMessageReceived(message("stock", "m1", null));
        assertEquals(1, shown.size());
        service.getSystemService(NotificationManager.class).cancelAll();
        service.onMessageReceived(message("stock", "m1", null));
        assertEquals(0, shown.size());
    }

    @Test public void tapsOpenTheWishListOrTheShopsDownload() {
        preferences().edit().putBoolean("stock_enabled", true).putBoolean("enabled", true).commit();
        service.onMessageReceived(message("wishlist", "w1", null));
        Intent wishlist = tapIntent();
        assertEquals(MainActivity.class.getName(), wishlist.getComponent().getClassName());
        assertTrue(wishlist.getBooleanExtra("open_wishlist", false));

        service.getSystemService(NotificationManager.class).cancelAll();
        service.onMessageReceived(message("app", "d1", "https://elsewhere.example/app/download"));
        assertEquals(0, shown.size());
        service.onMessageReceived(message("app", "d2", "https://shop.example/app/download"));
        assertEquals(Intent.ACTION_VIEW, tapIntent().getAction());
        assertEquals("https://shop.example/app/download", tapIntent().getDataString());
    }

    @Test public void newTokenRegistersWithTheShop() throws Exception {
        ShopServer shop = new ShopServer(0, "1.050", 1050, "1.050", 1050);
        shop.route();
        preferences().edit().putBoolean("message_enabled", true).commit();
        service.onNewToken("token-1");
        waitFor(() -> preferences().contains("registration_status"));
        assertEquals("Notification preferences saved.", preferences().getString("registration_status", ""));
        JSONObject sent = shop.registration(preferences().getString("device", ""));
        assertEquals(preferences().getString("secret", ""), sent.getString("secret"));
        assertEquals("token-1", sent.getString("token"));
        assertEquals("1.050", sent.getString("version"));
        assertTrue(sent.getBoolean("messageEnabled") && !sent.getBoolean("enabled") && !sent.getBoolean("stockEnabled"));

        shop.stop();
        preferences().edit().remove("registration_status").commit();
        service.onNewToken("token-2");
        waitFor(() -> preferences().contains("registration_status"));
        assertEquals("Notifications could not connect. Open Settings to try again.", preferences().getString("registration_status", ""));
    }

    private static RemoteMessage message(String kind, String id, String url) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("shop@fcm.googleapis.com")
            .addData("kind", kind).addData("message_id", id).addData("title", "Title").addData("body", "Body");
        if (url != null) message.addData("download_url", url);
        return message.build();
    }

    private Intent tapIntent() {
        Notification notification = shown.getAllNotifications().get(0);
        return shadowOf(notification.contentIntent).getSavedIntent();
    }
}
