package uk.co.selbebex.preview;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.firebase.FirebaseApp;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Does the platform's part for each test: Firebase is set up before and cleared after. */
public abstract class AppHarness {
    @Before public void setUpFirebase() { FirebaseApp.initializeApp(RuntimeEnvironment.getApplication()); }

    @After public void clearFirebase() { FirebaseApp.clearInstancesForTest(); }

    public static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("selbebex-push", Context.MODE_PRIVATE);
    }

    public static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Calls the page's JavaScript interface SavedData, as the page's script does. */
    public static void savedData(MainActivity activity, String method, Object... args) throws Exception {
        Object savedData = shadowOf(webView(activity)).getJavascriptInterface("SavedData");
        for (Method candidate : savedData.getClass().getMethods()) {
            if (candidate.getName().equals(method)) { candidate.setAccessible(true); candidate.invoke(savedData, args); }
        }
    }

    /** Runs the main looper until the condition holds, while the app's worker threads go on. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("Timed out");
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }
}
