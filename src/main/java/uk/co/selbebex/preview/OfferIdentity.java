package uk.co.selbebex.preview;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

/**
 * This installation's introductory-offer identity. A value restored from a backup wins, so
 * introductory-offer dates stay with the original account; otherwise the installation's own key
 * and first-open time are created once and kept.
 */
final class OfferIdentity {
    private OfferIdentity() {
    }

    /**
     * Synchronized like SelbebexMessagingService.identity, so two callers cannot both find the key
     * empty and store different values.
     */
    static synchronized String key(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("selbebex-push", Context.MODE_PRIVATE);
        String migrated = preferences.getString("migrated_offer_key", "");
        if (!migrated.isEmpty()) return migrated;
        if (preferences.getString("offer_key", "").isEmpty()) {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            StringBuilder hex = new StringBuilder();
            for (byte b : random) hex.append(String.format("%02x", b));
            preferences.edit().putString("offer_key", hex.toString()).commit();
        }
        return preferences.getString("offer_key", "");
    }

    /** The first-open time in seconds, stamped on the first call. */
    static synchronized long firstOpen(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("selbebex-push", Context.MODE_PRIVATE);
        long migrated = preferences.getLong("migrated_first_open", 0);
        if (migrated > 0) return migrated;
        if (preferences.getLong("first_open", 0) <= 0) {
            preferences.edit().putLong("first_open", System.currentTimeMillis() / 1000L).commit();
        }
        return preferences.getLong("first_open", 0);
    }
}
