package uk.co.selbebex.preview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class SavedDataTransferTest extends AppHarness {
    private static final String PASSWORD = "correct horse battery";

    @Test public void backupIsSavedCheckedAndRestored() throws Exception {
        preferences().edit().putBoolean("stock_enabled", true).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = webView(activity);
        ShadowWebView page = shadowOf(web);
        page.getWebViewClient().onPageFinished(web, MainActivityTest.PAGE);
        String device = SelbebexMessagingService.identity(activity).getString("device", "");
        Uri file = Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "backup.lt3d"));

        savedData(activity, "request", "export");
        AlertDialog dialog = enterPassword("too short", "too short");
        assertTrue(dialog.isShowing());
        assertEquals("Use 12–128 characters.", ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(1)).getError());
        enterPassword(PASSWORD, PASSWORD);
        assertFalse(dialog.isShowing());
        page.getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"selbebex-chat-name\":\"Ann</script><b>\"}"));
        pick(activity, Intent.ACTION_CREATE_DOCUMENT, file);
        waitFor(() -> page.getLastEvaluatedJavascript().contains("Backup saved and checked."));

        preferences().edit().putString("device", "another").putBoolean("stock_enabled", false).commit();
        savedData(activity, "request", "import");
        pick(activity, Intent.ACTION_OPEN_DOCUMENT, file);
        enterPassword(PASSWORD, null);
        waitFor(() -> dialog != ShadowAlertDialog.getLatestAlertDialog() && "Restore your saved information?".equals(
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> preferences().contains("migration_pending_web"));
        assertEquals(device, preferences().getString("device", ""));
        assertTrue(preferences().getBoolean("stock_enabled", false));

        String html = new String(page.getWebViewClient().shouldInterceptRequest(web, MainActivityTest.PAGE).getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("selbebex-chat-name") && html.contains("setItem") && html.contains("SavedData.complete()"));
        assertEquals(html.indexOf("</script>"), html.lastIndexOf("</script>"));
        savedData(activity, "complete");
        waitFor(() -> !preferences().contains("migration_pending_web"));
        page.getWebViewClient().onPageFinished(web, MainActivityTest.PAGE);
        assertTrue(page.getLastEvaluatedJavascript().contains("Saved information restored."));
    }

    @Test public void cipherRefusesWrongPasswordAndAlteredFile() throws Exception {
        byte[] plain = "{\"format\":1}".getBytes(StandardCharsets.UTF_8);
        byte[] file = MigrationCipher.encrypt(plain, PASSWORD.toCharArray());
        assertEquals(plain.length + 52, file.length);
        assertArrayEquals(plain, MigrationCipher.decrypt(file, PASSWORD.toCharArray()));
        assertThrows(Exception.class, () -> MigrationCipher.decrypt(file, "wrong password!".toCharArray()));
        file[file.length - 1] ^= 1;
        assertThrows(Exception.class, () -> MigrationCipher.decrypt(file, PASSWORD.toCharArray()));
    }

    @Test public void saveAndVerifyRefusesACopyThatDiffers() {
        byte[] data = {1, 2, 3};
        assertThrows(IOException.class, () -> MigrationFiles.saveAndVerify(data, ByteArrayOutputStream::new,
            () -> new ByteArrayInputStream(new byte[]{1, 2, 4})));
        assertThrows(IOException.class, () -> MigrationFiles.saveAndVerify(data, ByteArrayOutputStream::new,
            () -> new ByteArrayInputStream(new byte[]{1, 2})));
    }

    /** Waits for the picker the app opens and answers it with the file. */
    private static void pick(Activity activity, String action, Uri file) {
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
    }

    /** Fills the password dialog that shows and presses Continue. */
    private static AlertDialog enterPassword(String password, String repeat) {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) layout.getChildAt(1)).setText(password);
        if (repeat != null) ((EditText) layout.getChildAt(2)).setText(repeat);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }
}
