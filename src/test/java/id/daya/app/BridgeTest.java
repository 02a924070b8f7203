/*
 * Drives the JavaScript bridge that MainActivity registers on its WebView under the name VTNative,
 * calling it as the page would. Each test checks the effects: values in the shared preferences
 * from Notif.prefs, the unique WorkManager work named vt_notif, posted notifications and
 * permission requests. Each test starts a fresh activity through Start.launch, which first resets
 * the library singletons, so work scheduled in one test is not seen by the next. FilesTest and
 * PushServiceTest reuse the page helper.
 */
package id.daya.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.NetworkType;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The page's calls to VTNative, handed in as the page would make them. */
@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
  /**
   * A session in the shape the page hands to setAuth: an API address and a body holding the token.
   * These tests only compare it as a whole string.
   */
  static final String AUTH = "{\"api\":\"http://127.0.0.1:9/api\",\"body\":{\"token\":\"t\"}}";

  static MainActivity.Bridge page(MainActivity a) {
    // Fetches the object the activity registered on its WebView through Robolectric's shadow. The
    // cast fails if a different type is registered under that name.
    return (MainActivity.Bridge) shadowOf(Start.web(a)).getJavascriptInterface("VTNative");
  }

  static List<WorkInfo> check(Context c) throws Exception {
    // get() blocks on WorkManager's future. It yields an empty list when nothing is enqueued under
    // vt_notif.
    return WorkManager.getInstance(c).getWorkInfosForUniqueWork("vt_notif").get();
  }

  @Test
  public void setAuthStoresTheSessionAndSchedulesTheCheck() throws Exception {
    MainActivity a = Start.launch(null).get();
    // Nothing is scheduled before a session exists, so the work found below comes from setAuth.
    assertTrue(check(a).isEmpty());
    page(a).setAuth(AUTH);
    assertEquals(AUTH, Notif.prefs(a).getString("auth", null));
    WorkInfo w = check(a).get(0);
    // The check repeats every 15 × 60 000 = 900 000 ms and needs a connected network.
    assertEquals(15 * 60_000L, w.getPeriodicityInfo().getRepeatIntervalMillis());
    assertEquals(NetworkType.CONNECTED, w.getConstraints().getRequiredNetworkType());
  }

  @Test
  public void launchWithStoredSessionSchedulesTheCheck() throws Exception {
    // commit writes synchronously, so the session is stored before the activity starts and reads
    // it.
    Notif.prefs(RuntimeEnvironment.getApplication()).edit().putString("auth", AUTH).commit();
    assertEquals(1, check(Start.launch(null).get()).size());
  }

  @Test
  public void markSeenOnlyMovesForward() throws Exception {
    MainActivity a = Start.launch(null).get();
    // The timestamps are compared as strings. The earlier value and the null that follow are both
    // ignored, so the later value stays.
    page(a).markSeen("2026-12-02 10:00:00");
    page(a).markSeen("2026-12-01 10:00:00");
    page(a).markSeen(null);
    assertEquals("2026-12-02 10:00:00", Notif.prefs(a).getString("seen", null));
  }

  @Test
  public void notifyPostsOnTheNewsChannelAndOpensTheApp() throws Exception {
    MainActivity a = Start.launch(null).get();
    page(a).notify("Booking baru", "Kursi 3A");
    List<Notification> all =
        shadowOf(a.getSystemService(NotificationManager.class)).getAllNotifications();
    assertEquals(1, all.size());
    Notification n = all.get(0);
    // The notification uses the vt_kabar channel and the app's own small icon. Its content intent
    // targets MainActivity, so tapping it reopens the app.
    assertEquals("vt_kabar", n.getChannelId());
    assertEquals(R.drawable.ic_notif, n.getSmallIcon().getResId());
    assertEquals("Booking baru", n.extras.getString(Notification.EXTRA_TITLE));
    assertEquals(
        MainActivity.class.getName(),
        shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
  }

  @Test
  public void pageHelpersAnswer() throws Exception {
    MainActivity a = Start.launch(null).get();
    MainActivity.Bridge page = page(a);
    // getToken answers an empty string, not null, until an fcm token is stored.
    assertEquals("pengelola", page.appFlavor());
    assertEquals(33, page.appVersion());
    assertEquals("", page.getToken());
    Notif.prefs(a).edit().putString("fcm", "tok").commit();
    assertEquals("tok", page.getToken());

    // With the permission granted, requestPermission asks for nothing. Once it is denied, the
    // activity asks for POST_NOTIFICATIONS.
    shadowOf(a.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertTrue(page.notifAllowed());
    page.requestPermission();
    assertNull(shadowOf(a).getLastRequestedPermission());

    shadowOf(a.getApplication()).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
    assertFalse(page.notifAllowed());
    page.requestPermission();
    assertEquals(
        Manifest.permission.POST_NOTIFICATIONS,
        shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
  }
}
