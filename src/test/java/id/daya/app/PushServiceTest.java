/*
 * Feeds RemoteMessage objects, built from key-value bundles, into PushService. It checks the
 * notifications posted, the seen mark in prefs and the refresh script run in the open page. launch
 * must run first in each test: it starts MainActivity, whose WebView receives the script, and
 * creates the service under test.
 */
package id.daya.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Bundle;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowWebView;

/** Pushes handed to PushService as Firebase Cloud Messaging hands them in. */
@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
  /**
   * The same refresh script that MainActivityTest expects on a new intent.
   */
  static final String REFRESH = "window.VR&&VR.onPush&&VR.onPush()";
  MainActivity a;
  ShadowWebView page;
  ShadowNotificationManager shown;
  PushService fcm;

  void launch() throws Exception {
    a = Start.launch(null).get();
    page = shadowOf(Start.web(a));
    shown = shadowOf(a.getSystemService(NotificationManager.class));
    fcm = Robolectric.setupService(PushService.class);
  }

  /**
   * Arguments alternate key then value. An odd count reads past the end of the array and throws.
   */
  static RemoteMessage push(String... keyValues) {
    Bundle b = new Bundle();
    for (int i = 0; i < keyValues.length; i += 2) b.putString(keyValues[i], keyValues[i + 1]);
    return new RemoteMessage(b);
  }

  static String title(Notification n) {
    return n.extras.getString(Notification.EXTRA_TITLE);
  }

  @Test
  public void launchStartsFirebaseAndNewTokenReachesThePage() throws Exception {
    launch();
    assertNotNull(FirebaseMessaging.getInstance());
    // A new token is stored for getToken and flagged under fcm_baru.
    fcm.onNewToken("tok-1");
    assertTrue(Notif.prefs(a).getBoolean("fcm_baru", false));
    assertEquals("tok-1", BridgeTest.page(a).getToken());
  }

  @Test
  public void updatePushShowsOnlyNewerVersions() throws Exception {
    launch();
    String url = "https://daya.example/unduh";
    // Version 33 equals appVersion, so nothing is shown or refreshed. Version 34 is newer: it
    // shows on vt_update under the fixed id 777, with a content intent that opens the given url.
    fcm.onMessageReceived(push("tipe", "update", "versi", "33", "url", url));
    assertEquals(0, shown.size());
    assertNull(page.getLastEvaluatedJavascript());

    fcm.onMessageReceived(push("tipe", "update", "versi", "34", "title", "Versi baru", "url", url));
    Notification n = shown.getNotification(777);
    assertEquals("vt_update", n.getChannelId());
    assertEquals("Versi baru", title(n));
    assertEquals(url, shadowOf(n.contentIntent).getSavedIntent().getDataString());
    assertEquals(REFRESH, page.getLastEvaluatedJavascript());

    // An update push without versi still replaces id 777, but on vt_kabar and with the default
    // title DAYA.
    fcm.onMessageReceived(push("tipe", "update"));
    assertEquals("vt_kabar", shown.getNotification(777).getChannelId());
    assertEquals("DAYA", title(shown.getNotification(777)));
  }

  @Test
  public void otherPushIsShownMovesSeenAndTellsThePage() throws Exception {
    launch();
    Notif.prefs(a).edit().putString("seen", "2026-12-01 00:00:00").commit();
    // The gcm.n. keys form the notification part of the message, and its title wins over the data
    // title. The waktu value moves seen forward.
    fcm.onMessageReceived(
        push("gcm.n.e", "1", "gcm.n.title", "Pembayaran", "gcm.n.body", "Lunas",
            "title", "Dari data", "waktu", "2026-12-02 10:00:00"));
    Notification n = shown.getAllNotifications().get(0);
    assertEquals("Pembayaran", title(n));
    assertEquals("Lunas", n.extras.getString(Notification.EXTRA_TEXT));
    assertEquals("2026-12-02 10:00:00", Notif.prefs(a).getString("seen", null));
    assertEquals(REFRESH, page.getLastEvaluatedJavascript());

    // With no title at all, the notification falls back to DAYA. An older waktu leaves seen
    // unchanged.
    fcm.onMessageReceived(push("body", "Tanpa judul", "waktu", "2026-11-01 00:00:00"));
    assertTrue(shown.getAllNotifications().stream().anyMatch(m -> "DAYA".equals(title(m))));
    assertEquals("2026-12-02 10:00:00", Notif.prefs(a).getString("seen", null));
  }
}
