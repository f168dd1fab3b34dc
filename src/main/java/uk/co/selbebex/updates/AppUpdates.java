/*
 * Checks a server for a newer app build and, on the UI thread, shows a download prompt, an
 * up-to-date or failure message, or nothing. Calls enter through check, which moves to the UI
 * thread. begin throttles automatic checks, lets only one request run at a time through a shared
 * flag, and hands the network work to a single background thread. That thread fetches and
 * validates a small JSON release and posts back to the UI thread. The UI thread clears the
 * in-flight flag and decides what to show from the manual-request flag and any prompt already on
 * screen.
 */
package uk.co.selbebex.updates;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class AppUpdates {
    /**
     * One worker thread, so queued requests never overlap on the network.
     */
    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
    /**
     * True from the moment begin accepts a request until that request's UI callback runs.
     */
    private static final AtomicBoolean CHECKING = new AtomicBoolean();

    /**
     * Elapsed-realtime milliseconds of the last automatic check that actually started; zero means
     * none has started yet.
     */
    private static long lastAutomaticCheck;
    /**
     * Set by any manual request, even one that arrives while a check is already running, so that
     * check's outcome is shown to the user.
     */
    private static volatile boolean manualRequested;
    /**
     * The update prompt this class is showing, cleared when it is dismissed.
     */
    private static AlertDialog visiblePrompt;

    private AppUpdates() {
    }

    /**
     * Can be called from any thread, because begin and all later state changes run on the UI
     * thread.
     */
    public static void check(final Activity activity, final String origin, final boolean manager, final boolean manual) {
        activity.runOnUiThread(() -> begin(activity, origin, manager, manual));
    }

    private static void begin(final Activity activity, final String origin, final boolean manager, final boolean manual) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        // Automatic checks within five minutes of the last one are skipped; for example, a last
        // check at 1,000,000 ms and now at 1,200,000 ms gives 200,000 < 300,000, so nothing
        // happens.
        if (!manual && lastAutomaticCheck > 0 && now - lastAutomaticCheck < 300000) {
            return;
        }
        // The flag is raised before the in-flight test, so a manual tap during a running automatic
        // check still gets a dialog from that check.
        if (manual) {
            manualRequested = true;
            Toast.makeText(activity, "Checking for updates...", Toast.LENGTH_SHORT).show();
        }
        // Only one request runs at a time, so a second caller returns here.
        if (!CHECKING.compareAndSet(false, true)) {
            return;
        }
        // Stamped only after the request is accepted, so a skipped automatic check does not
        // postpone the next one.
        if (!manual) {
            lastAutomaticCheck = now;
        }

        NETWORK.execute(() -> {
            // These defaults remain if an exception is thrown before the package lookup finishes.
            String currentVersion = "";
            long currentVersionCode = 0;
            JSONObject release = null;
            try {
                PackageInfo pkg = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                currentVersion = pkg.versionName;
                currentVersionCode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                        ? pkg.getLongVersionCode() : pkg.versionCode;
                URL url = new URL(origin + (manager ? "/app/manager/update" : "/app/update"));
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try {
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    // Redirects are not followed, so a 3xx response fails the status test below.
                    connection.setInstanceFollowRedirects(false);
                    connection.setUseCaches(false);
                    connection.setRequestProperty("Accept", "application/json");
                    connection.setRequestProperty("Cache-Control", "no-cache");
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IOException("Update check unavailable");
                    }
                    try (InputStream input = connection.getInputStream()) {
                        ByteArrayOutputStream output = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int count;
                        while ((count = input.read(buffer)) != -1) {
                            // Caps the body at 16384 bytes: sixteen full 1024-byte reads fit
                            // exactly, while a seventeenth would reach 17408 and fail.
                            if (output.size() + count > 16384) {
                                throw new IOException("Invalid update response");
                            }
                            output.write(buffer, 0, count);
                        }
                        release = new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
                        // The version name must be digits, a dot, then exactly three digits, so
                        // 2.014 passes and 2.14 fails, and versionCode must be at least 1. A
                        // missing key makes getString or getLong throw, which also counts as a
                        // failure.
                        if (!release.getString("versionName").matches("[0-9]+\\.[0-9]{3}") || release.getLong("versionCode") < 1) {
                            throw new IOException("Invalid update version");
                        }
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception ignored) {
                // The check failed; routine checks stay silent and manual checks explain the failure.
                release = null;
            }

            // Effectively final copies that the UI lambda can capture.
            JSONObject result = release;
            long installedVersionCode = currentVersionCode;
            String installedVersionName = currentVersion;
            activity.runOnUiThread(() -> {
                // The flag is read and cleared, and the in-flight guard released, before the
                // activity test, so a destroyed activity cannot leave CHECKING stuck at true.
                boolean showResult = manualRequested;
                manualRequested = false;
                CHECKING.set(false);
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                // A prompt whose activity was destroyed without dismissing it (e.g. on rotation) is
                // released. While an update prompt is showing, all results are dropped, including
                // manual ones.
                if (visiblePrompt != null && visiblePrompt.getOwnerActivity().isDestroyed()) {
                    visiblePrompt = null;
                }
                if (visiblePrompt != null && visiblePrompt.isShowing()) {
                    return;
                }
                String appName = manager ? "Sample Crafts Manager" : "Sample Crafts";
                // A null release stands for any failure above: network, status, size, JSON or
                // validation.
                if (result == null) {
                    if (showResult) {
                        new AlertDialog.Builder(activity)
                                .setTitle("Could not check for updates")
                                .setMessage("Check your connection and try again.")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                    return;
                }
                // Only a strictly larger server versionCode counts as an update; an equal code
                // gives the up-to-date message.
                if (result.optLong("versionCode") <= installedVersionCode) {
                    if (showResult) {
                        new AlertDialog.Builder(activity)
                                .setTitle("You're up to date")
                                .setMessage(appName + " " + installedVersionName + " is installed. No newer update is available.")
                                .setPositiveButton("OK", null)
                                .show();
                    }
                    return;
                }
                visiblePrompt = new AlertDialog.Builder(activity)
                        .setTitle("Update available")
                        .setMessage(appName + " " + result.optString("versionName") + " is ready.\nInstalled: " + installedVersionName + "\n\nDownload the update, open it, then confirm Install. Your saved details will be kept.")
                        .setNegativeButton("Later", null)
                        .setPositiveButton("Download update", (dialog, which) -> {
                            try {
                                // Opens the download address in whichever app handles that URL.
                                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(origin + (manager ? "/app/manager/download" : "/app/download"))));
                            } catch (ActivityNotFoundException ignored) {
                                Toast.makeText(activity, "No browser is available to download the update.", Toast.LENGTH_LONG).show();
                            }
                        })
                        .create();
                // The owner lets a later callback notice that the prompt belongs to a destroyed
                // activity.
                visiblePrompt.setOwnerActivity(activity);
                // Dismissal by either button or by cancelling frees the slot, so later results can
                // be shown.
                visiblePrompt.setOnDismissListener(dialog -> visiblePrompt = null);
                visiblePrompt.show();
            });
        });
    }
}
