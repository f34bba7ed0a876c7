package ru.renrotia.nmm;

import android.content.Context;

/**
 * Keeps the latest FCM token in the app's private preferences.
 */
final class NativePushTokenStore {
  static final String PREFERENCES = "nmm-push";
  static final String KEY_TOKEN = "fcmToken";

  private NativePushTokenStore() {
  }

  static void store(Context context, String token) {
    // apply writes in the background and replaces any earlier token, so only the latest one is
    // kept.
    context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
        .edit()
        .putString(KEY_TOKEN, token)
        .apply();
  }
}
