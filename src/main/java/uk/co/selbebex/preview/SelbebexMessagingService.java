/*
 * Turns data pushes into notifications, keeps the installation's device id and secret, and
 * registers the messaging token with the shop server. A token from refreshToken or onNewToken goes
 * to register. register reads the device and secret on the calling thread, then sends the flags
 * and token in a POST on one background thread and records the result in "registration_status".
 * onMessageReceived picks the category flag by kind, skips ids already in the "received" set and
 * builds the tap intent for that kind. Every entry point first checks Audience.mayUseShop().
 */
package uk.co.selbebex.preview;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Shows push messages and registers this installation's device, secret and token. Its flags and
 * identity share the "selbebex-push" preferences that SavedDataTransfer backs up and restores.
 */
public class SelbebexMessagingService extends FirebaseMessagingService {
    /**
     * Channel id used by createChannel and by every notification built here.
     */
    private static final String CHANNEL = "selbebex_messages";
    /**
     * A single thread, so registration POSTs run one at a time in the order submitted.
     */
    private static final ExecutorService REGISTRATION = Executors.newSingleThreadExecutor();

    /**
     * Each category needs both its stored flag, default false, and notifications being allowed for
     * the app at system level.
     */
    static boolean isEnabled(Context context) {
        return context.getSharedPreferences("selbebex-push", MODE_PRIVATE).getBoolean("enabled", false)
            && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static boolean isStockEnabled(Context context) {
        return context.getSharedPreferences("selbebex-push", MODE_PRIVATE).getBoolean("stock_enabled", false)
            && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    static boolean isMessageEnabled(Context context) {
        return context.getSharedPreferences("selbebex-push", MODE_PRIVATE).getBoolean("message_enabled", false)
            && NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Channels exist only from API 26; calling this again with the same id is allowed.
     */
    static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "Little Treasures 3D notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    static void refreshToken(Context context) {
        if (!Audience.mayUseShop()) return;
        // Keeps the application context so the async listeners do not hold an activity.
        Context app = context.getApplicationContext();
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> register(app, token))
            .addOnFailureListener(ignored -> app.getSharedPreferences("selbebex-push", MODE_PRIVATE).edit()
                .putString("registration_status", "Notifications could not connect. Open Settings to try again.").apply());
    }

    /**
     * Synchronized so concurrent first calls cannot each generate a different pair. If either
     * value is empty, both are replaced with new random UUIDs, and commit writes them before the
     * preferences are returned.
     */
    static synchronized SharedPreferences identity(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("selbebex-push", MODE_PRIVATE);
        if (preferences.getString("device", "").isEmpty() || preferences.getString("secret", "").isEmpty()) {
            preferences.edit().putString("device", UUID.randomUUID().toString())
                .putString("secret", UUID.randomUUID().toString()).commit();
        }
        return preferences;
    }

    private static synchronized void register(Context context, String token) {
        if (!Audience.mayUseShop()) return;
        SharedPreferences preferences = identity(context);
        String device = preferences.getString("device", "");
        String secret = preferences.getString("secret", "");
        // mayUseShop is checked again inside the task because it can change before the queued task
        // runs; the flags are read when the request is sent.
        REGISTRATION.execute(() -> {
            if (!Audience.mayUseShop()) return;
            HttpURLConnection connection = null;
            try {
                JSONObject payload = new JSONObject()
                    .put("deviceId", device).put("secret", secret).put("token", token)
                    .put("enabled", isEnabled(context)).put("stockEnabled", isStockEnabled(context))
                    .put("messageEnabled", isMessageEnabled(context))
                    .put("version", "1.050");
                byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
                connection = (HttpURLConnection) new URL("https://shop.example/app/push/register").openConnection();
                connection.setConnectTimeout(10_000); connection.setReadTimeout(15_000);
                // Redirects are not followed, so a 3xx response fails the HTTP 200 check.
                connection.setRequestMethod("POST"); connection.setInstanceFollowRedirects(false);
                connection.setRequestProperty("Content-Type", "application/json");
                // Fixed-length streaming sends the body with a known Content-Length.
                connection.setDoOutput(true); connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream output = connection.getOutputStream()) { output.write(body); }
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Registration unavailable");
                // The response body is read and discarded.
                try (InputStream input = connection.getInputStream()) { while (input.read() != -1) { } }
                preferences.edit().putString("registration_status", "Notification preferences saved.").apply();
            } catch (Exception ignored) {
                // Any failure, including a non-200 status, stores the retry status; the connection
                // is always disconnected.
                preferences.edit().putString("registration_status", "Notifications could not connect. Open Settings to try again.").apply();
            } finally {
                if (connection != null) connection.disconnect();
            }
        });
    }

    @Override public void onNewToken(String token) { register(this, token); }

    @Override public void onMessageReceived(RemoteMessage message) {
        if (!Audience.mayUseShop()) return;
        // "wishlist" is a restock and also counts as catalogue, so it is gated by the stock flag.
        // "chat" uses the message flag, and every other kind uses the general flag.
        boolean restock = "wishlist".equals(message.getData().get("kind"));
        boolean catalogue = restock || "stock".equals(message.getData().get("kind"));
        boolean chat = "chat".equals(message.getData().get("kind"));
        if (chat ? !isMessageEnabled(this) : (catalogue ? !isStockEnabled(this) : !isEnabled(this))) return;
        String id = message.getData().get("message_id");
        String title = message.getData().get("title");
        String body = message.getData().get("body");
        if (id == null || title == null || body == null) return;
        SharedPreferences preferences = getSharedPreferences("selbebex-push", MODE_PRIVATE);
        // Copied because the set that getStringSet returns must not be modified in place.
        Set<String> known = new HashSet<>(preferences.getStringSet("received", new HashSet<>()));
        if (known.contains(id)) return;
        createChannel(this);
        Intent intent = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String url = message.getData().get("download_url");
        if (restock) {
            intent.putExtra("open_wishlist", true);
        } else if (chat) {
            intent.putExtra("open_messages", true);
        } else if (catalogue) {
            // Stock notifications just open the app.
        } else if ("https://shop.example/app/download".equals(url) || "https://shop.example/app/manager/download".equals(url)) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        } else {
            return;
        }
        // The message id's hash serves as the request code and the notification id, so distinct
        // messages normally get separate entries.
        PendingIntent tap = PendingIntent.getActivity(this, id.hashCode(), intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(title).setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setContentIntent(tap).setAutoCancel(true);
        try {
            NotificationManagerCompat.from(this).notify(id.hashCode(), notification.build());
            // Clearing the whole set at 100 entries keeps storage bounded, and ids seen before the
            // clear can show again.
            if (known.size() >= 100) known.clear();
            known.add(id);
            preferences.edit().putStringSet("received", known).apply();
        } catch (SecurityException ignored) { }
    }
}
