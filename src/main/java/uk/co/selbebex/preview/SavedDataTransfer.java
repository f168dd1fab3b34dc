/*
 * Backs up the app's saved data to a password-encrypted file and restores it. Export asks for a
 * password, reads the listed localStorage keys from the bound WebView, adds the "selbebex-push"
 * identity, offer identity and notification flags, then validates and encrypts the result before
 * opening the save picker. Import goes through the file picker, the password prompt, and
 * decryption and validation on the worker. After a confirmation dialog it commits the values to
 * preferences, stores the web data as a pending marker and calls reload. The busy flag is set when
 * a flow starts and cleared when it finishes, fails or is cancelled; UI work returns to the main
 * thread through runOnUiThread.
 */
package uk.co.selbebex.preview;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

final class SavedDataTransfer {
    /**
     * The only localStorage keys that are exported; validate rejects a restored web entry under
     * any other key.
     */
    private static final String[] KEYS = {"selbebex-delivery-address", "selbebex-shopping-basket-v1",
        "selbebex-chat-name", "selbebex-chat-draft", "selbebex-friend-code", "hidden-reviewers",
        "young-selbebex-collection"};
    private final ComponentActivity activity;
    private final ExecutorService worker;
    private final Runnable reload;
    private final ActivityResultLauncher<String> save;
    private final ActivityResultLauncher<String[]> open;
    private WebView page;
    /**
     * Encrypted archive held between encryption and the save picker result; the save callback
     * takes it and clears it.
     */
    private byte[] outgoing;
    /**
     * While set, request and requestStartupRestore return without starting another flow.
     */
    private boolean busy;
    /**
     * Last status text, kept so attach can show it again in a freshly loaded page.
     */
    private String lastMessage = "";

    SavedDataTransfer(ComponentActivity activity, ExecutorService worker, Runnable reload) {
        this.activity = activity;
        this.worker = worker;
        this.reload = reload;
        // Takes outgoing and nulls it first, so a later picker result cannot reuse the same bytes;
        // a null uri means the picker was cancelled.
        save = activity.registerForActivityResult(new ActivityResultContracts.CreateDocument("application/octet-stream"), uri -> {
            byte[] data = outgoing;
            outgoing = null;
            if (uri == null || data == null) {
                if (data != null) java.util.Arrays.fill(data, (byte) 0);
                busy = false;
                message("Backup cancelled. Your saved information is unchanged.");
                return;
            }
            worker.execute(() -> {
                try {
                    // Gets separate suppliers for writing the uri (mode "w") and for reading it
                    // back.
                    MigrationFiles.saveAndVerify(data, () -> activity.getContentResolver().openOutputStream(uri, "w"),
                        () -> activity.getContentResolver().openInputStream(uri));
                    activity.runOnUiThread(() -> message("Backup saved and checked. Keep this file and your password safe. Your current app is unchanged."));
                } catch (Exception ignored) {
                    activity.runOnUiThread(() -> message("Could not verify the backup. Keep your current app installed and try again."));
                } finally {
                    // The plaintext-free encrypted copy is zeroed whether saving worked or not;
                    // busy is cleared on the UI thread where it is read.
                    java.util.Arrays.fill(data, (byte) 0);
                    activity.runOnUiThread(() -> busy = false);
                }
            });
        });
        open = activity.registerForActivityResult(new ActivityResultContracts.OpenDocument(), uri -> {
            if (uri == null) { busy = false; message("Restore cancelled. Your saved information is unchanged."); return; }
            // Restore asks for the password once, without a repeat field, and does the file work
            // on the worker.
            password(false, password -> worker.execute(() -> {
                try {
                    byte[] encrypted = read(uri);
                    byte[] plain = MigrationCipher.decrypt(encrypted, password);
                    JSONObject archive;
                    // Decrypted bytes are zeroed right after parsing, even when the JSON parse
                    // throws.
                    try { archive = new JSONObject(new String(plain, StandardCharsets.UTF_8)); }
                    finally { java.util.Arrays.fill(plain, (byte) 0); }
                    validate(archive);
                    // busy stays set until the confirmation dialog is answered.
                    activity.runOnUiThread(() -> confirmRestore(archive));
                } catch (Exception ignored) {
                    // Wrong password, a damaged file, an oversized file and failed validation all
                    // end here with one message.
                    activity.runOnUiThread(() -> { busy = false; message("Cannot open this backup. Check the password and file. Nothing has been changed."); });
                } finally {
                    java.util.Arrays.fill(password, (char) 0);
                }
            }));
        });
    }

    /**
     * The same preferences as the messaging service, but this accessor never creates a device or
     * secret.
     */
    private SharedPreferences identity() { return activity.getSharedPreferences("selbebex-push", android.content.Context.MODE_PRIVATE); }
    /**
     * Holds only when a page is bound and its current URL is exactly the bundled index page;
     * request, attach and complete depend on it.
     */
    private boolean trusted() { return page != null && "https://appassets.androidplatform.net/index.html".equals(page.getUrl()); }
    void bind(WebView webView) { page = webView; }
    boolean isBusy() { return busy; }

    void requestStartupRestore() {
        // Runs only before any WebView is bound, so it needs no URL check.
        if (busy || page != null || !Audience.mayUseShop()) return;
        busy = true;
        open.launch(new String[]{"application/octet-stream", "application/x-lt3d-backup", "*/*"});
    }

    void attach(WebView webView) {
        page = webView;
        // While a restore is pending, the saved-data controls are not injected.
        if (!trusted() || pending()) return;
        webView.evaluateJavascript(MigrationWeb.controlsScript(), null);
        if (!lastMessage.isEmpty()) webView.evaluateJavascript("(()=>{const p=document.getElementById('saved-data-status');if(p)p.textContent="
            + JSONObject.quote(lastMessage) + ";})()", null);
    }

    void request(String action) {
        if (busy || !trusted() || !Audience.mayUseShop()) return;
        busy = true;
        if ("import".equals(action)) {
            open.launch(new String[]{"application/octet-stream", "application/x-lt3d-backup", "*/*"});
        } else if ("export".equals(action)) {
            password(true, password -> {
                // The key list is inlined into the script as a JSON array literal.
                String storageKeys = new JSONArray(java.util.Arrays.asList(KEYS)).toString();
                // evaluateJavascript returns the script's value JSON-encoded, so a stored string
                // comes back as a quoted literal, and a caught error comes back as "null".
                page.evaluateJavascript("(()=>{try{const out={};for(const k of " + storageKeys + "){const v=localStorage.getItem(k);if(v!==null)out[k]=v;}return JSON.stringify(out);}catch(e){return null;}})()", serialized -> worker.execute(() -> {
                    try {
                        // Decodes that literal; "null" yields JSONObject.NULL, which fails the
                        // String check and aborts the export.
                        Object parsed = new JSONTokener(serialized).nextValue();
                        if (!(parsed instanceof String)) throw new java.io.IOException();
                        JSONObject web = new JSONObject((String) parsed);
                        // Uses the service's accessor, which creates a device and secret on a
                        // fresh install so the UUID checks in validate can pass.
                        SharedPreferences id = SelbebexMessagingService.identity(activity);
                        JSONObject archive = new JSONObject().put("format", 1).put("app", "uk.co.selbebex.preview")
                            .put("created", System.currentTimeMillis() / 1000L).put("version", "1.050")
                            .put("device", id.getString("device", "")).put("secret", id.getString("secret", ""))
                            .put("offerKey", OfferIdentity.key(activity)).put("firstOpen", OfferIdentity.firstOpen(activity))
                            .put("web", web);
                        // Flags missing from preferences are exported as false.
                        for (String flag : new String[]{"enabled", "stock_enabled", "message_enabled"}) archive.put(flag, id.getBoolean(flag, false));
                        // The export is checked with the same rules as a restore, so an archive
                        // that restore would reject is never encrypted.
                        validate(archive);
                        outgoing = MigrationCipher.encrypt(archive.toString().getBytes(StandardCharsets.UTF_8), password);
                        activity.runOnUiThread(() -> save.launch("Little-Treasures-Saved-Data.lt3d"));
                    } catch (Exception ignored) {
                        activity.runOnUiThread(() -> { busy = false; message("Could not prepare the backup. Your current app is unchanged."); });
                    } finally {
                        java.util.Arrays.fill(password, (char) 0);
                    }
                }));
            });
        } else busy = false;
    }

    /**
     * The positive button's listener is replaced once the dialog shows, so invalid input keeps it
     * open instead of dismissing it. The password must be 12 to 128 characters, and in confirm
     * mode the repeat must match. Both fields are cleared before the char array goes to ready,
     * which zeroes it when it is done.
     */
    private void password(boolean confirm, PasswordReady ready) {
        LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * activity.getResources().getDisplayMetrics().density); layout.setPadding(pad, pad, pad, pad);
        TextView detail = new TextView(activity);
        detail.setText(confirm
            ? "Choose a password of at least 12 characters. You will need it to restore. This backup contains private account access and your saved details; do not share it."
            : "Enter the password used when saving this backup.");
        layout.addView(detail);
        EditText first = new EditText(activity); first.setHint("Backup password"); first.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The autofill opt-out is only applied on API 26 and later, where the method exists.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) first.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO);
        layout.addView(first);
        // Always created, so the later setText call works, but shown only when confirming.
        EditText second = new EditText(activity);
        if (confirm) {
            second.setHint("Repeat password"); second.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) second.setImportantForAutofill(android.view.View.IMPORTANT_FOR_AUTOFILL_NO);
            layout.addView(second);
        }
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(confirm ? "Save protected backup" : "Restore protected backup")
            .setView(layout).setNegativeButton("Cancel", (d, w) -> busy = false)
            .setPositiveButton("Continue", null).create();
        // Back or an outside tap clears busy just as the Cancel button does.
        dialog.setOnCancelListener(d -> busy = false);
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String value = first.getText().toString();
            if (value.length() < 12 || value.length() > 128) { first.setError("Use 12–128 characters."); return; }
            if (confirm && !value.equals(second.getText().toString())) { second.setError("Passwords must match."); return; }
            char[] password = value.toCharArray();
            first.setText(""); second.setText("");
            dialog.dismiss(); ready.ready(password);
        }));
        dialog.show();
    }

    /**
     * Any missing or wrongly typed field throws from the JSON getters, so absence fails just like
     * a wrong value. firstOpen is in seconds and may be at most 300 ahead of now: with now at
     * 1,000,000, the value 1,000,300 passes and 1,000,301 fails.
     */
    private static void validate(JSONObject archive) throws Exception {
        if (archive.getInt("format") != 1 || !"uk.co.selbebex.preview".equals(archive.getString("app"))) throw new java.io.IOException();
        UUID.fromString(archive.getString("device")); UUID.fromString(archive.getString("secret"));
        if (!archive.getString("offerKey").matches("[a-f0-9]{64}") || archive.getLong("firstOpen") <= 0 || archive.getLong("firstOpen") > System.currentTimeMillis() / 1000L + 300) throw new java.io.IOException();
        JSONObject web = archive.getJSONObject("web");
        // Caps the serialized web data at 2,000,000 characters.
        if (web.toString().length() > 2_000_000) throw new java.io.IOException();
        for (Iterator<String> keys = web.keys(); keys.hasNext();) {
            String key = keys.next();
            if (!java.util.Arrays.asList(KEYS).contains(key) || !(web.get(key) instanceof String)) throw new java.io.IOException();
        }
        // These calls run only so that a missing or non-boolean flag throws.
        for (String flag : new String[]{"enabled", "stock_enabled", "message_enabled"}) archive.getBoolean(flag);
    }

    private void confirmRestore(JSONObject archive) {
        // A finishing activity cannot show a dialog, so the flow just ends.
        if (activity.isFinishing()) { busy = false; return; }
        new AlertDialog.Builder(activity).setTitle("Restore your saved information?")
            .setMessage("This replaces the saved account, address, basket and collection access in this installation with your backup. Existing orders and introductory-offer dates stay with the original account. No payment will be repeated. Notification permission may need enabling again.")
            .setNegativeButton("Cancel", (d, w) -> busy = false).setOnCancelListener(d -> busy = false)
            .setPositiveButton("Restore", (d, w) -> worker.execute(() -> {
                try {
                    // The offer identity goes under migrated_* keys, and the web data waits as a
                    // pending JSON string for the page to apply.
                    SharedPreferences.Editor edit = identity().edit()
                        .putString("device", archive.getString("device"))
                        .putString("secret", archive.getString("secret"))
                        .putString("migrated_offer_key", archive.getString("offerKey"))
                        .putLong("migrated_first_open", archive.getLong("firstOpen"))
                        .putString("migration_pending_web", archive.getJSONObject("web").toString());
                    for (String flag : new String[]{"enabled", "stock_enabled", "message_enabled"}) edit.putBoolean(flag, archive.getBoolean(flag));
                    // commit is synchronous, so a failed write is reported before reload runs.
                    if (!edit.commit()) throw new java.io.IOException();
                    activity.runOnUiThread(() -> { busy = false; reload.run(); });
                } catch (Exception ignored) {
                    activity.runOnUiThread(() -> { busy = false; message("Restore could not be saved. Keep your backup and try again."); });
                }
            })).show();
    }

    boolean pending() { return identity().contains("migration_pending_web"); }
    /**
     * Builds the restore page from the pending JSON, using "{}" when none is stored.
     */
    InputStream pendingPage() { return new ByteArrayInputStream(MigrationWeb.restoreHtml(identity().getString("migration_pending_web", "{}")).getBytes(StandardCharsets.UTF_8)); }
    void complete() {
        if (!trusted() || !pending()) return;
        // If removing the marker fails, it stays set and the page remains pending.
        if (!identity().edit().remove("migration_pending_web").commit()) { message("Please close and reopen to finish restoring."); return; }
        lastMessage = "Saved information restored. Your original account and offer dates are retained. Check Settings and My collection.";
        reload.run();
    }

    /**
     * A null stream throws, and the total is capped at 4194356 bytes before each write, so a file
     * one byte over that limit fails.
     */
    private byte[] read(Uri uri) throws java.io.IOException {
        try (InputStream input = activity.getContentResolver().openInputStream(uri); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input == null) throw new java.io.IOException();
            byte[] buffer = new byte[16_384]; int count; while ((count = input.read(buffer)) != -1) { if (output.size() + count > 4194356) throw new java.io.IOException(); output.write(buffer, 0, count); }
            return output.toByteArray();
        }
    }
    private void message(String text) {
        lastMessage = text;
        // JSONObject.quote turns the text into an escaped JavaScript string literal; the element
        // is only updated if it exists.
        if (page != null) page.evaluateJavascript("(()=>{const p=document.getElementById('saved-data-status');if(p)p.textContent="
            + JSONObject.quote(text) + ";})()", null);
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
    /**
     * Receives a password array that the callback zeroes after use.
     */
    private interface PasswordReady { void ready(char[] password); }
}
