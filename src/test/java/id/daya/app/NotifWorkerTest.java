/*
 * Runs NotifWorker synchronously with TestWorkerBuilder against a DayaApi server on 127.0.0.1.
 * That server lists its notifications only for the notif action sent with its own token. Each test
 * checks the Result, the seen mark in prefs and the posted notifications. Every run builds a new
 * worker, so state carries between runs only through prefs and the server's list.
 */
package id.daya.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker.Result;
import androidx.work.testing.TestWorkerBuilder;

import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import stubs.DayaApi;

/** The background check, run as WorkManager runs it, against the stand-in API. */
@RunWith(RobolectricTestRunner.class)
public class NotifWorkerTest {
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * The worker reads this same preferences file for the application, so values committed here are
   * what doWork sees.
   */
  final SharedPreferences prefs = Notif.prefs(app);
  final ShadowNotificationManager shown = shadowOf(app.getSystemService(NotificationManager.class));
  DayaApi api;

  /**
   * Builds the session JSON in the same shape as BridgeTest's AUTH, then runs the worker with it.
   */
  Result run(String api, String token) {
    return run("{\"api\":\"" + api + "\",\"body\":{\"token\":\"" + token + "\"}}");
  }

  /** Runs the check with this stored session (none: null), as WorkManager runs it. */
  Result run(String auth) {
    // Null writes nothing, so in a new test the worker finds no session stored.
    if (auth != null) prefs.edit().putString("auth", auth).commit();
    return TestWorkerBuilder.from(app, NotifWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
  }

  @After
  public void stop() {
    // Stopping here releases the server's port even when an assertion has failed.
    if (api != null) api.stop();
  }

  @Test
  public void firstRunMarksThenAtMostFiveNewestShowAfterARedirect() throws Exception {
    api = new DayaApi(0, "rahasia");
    api.add("a", "2026-12-01 08:00:00", "Lama", "x");
    api.add("b", "2026-12-01 09:00:00", "Lama", "y");
    // With no seen mark yet, the first run only records the newest time among the held items and
    // shows nothing.
    assertEquals(Result.success(), run(api.url(), "rahasia"));
    assertEquals("2026-12-01 09:00:00", prefs.getString("seen", null));
    assertEquals(0, shown.size());

    // Seven newer items, at hours 1 to 7. With redirect set, the worker's POST gets a 302 to a GET
    // of the same reply. Only the five newest, n3 to n7, are shown, each under its id's hashCode,
    // and seen moves to the newest time.
    for (int i = 1; i <= 7; i++) api.add("n" + i, "2026-12-02 0" + i + ":00:00", "Booking " + i, "isi");
    api.redirect = true;
    assertEquals(Result.success(), run(api.url(), "rahasia"));
    assertEquals(5, shown.size());
    for (int i = 3; i <= 7; i++) {
      assertEquals("Booking " + i, shown.getNotification(("n" + i).hashCode()).extras.getString("android.title"));
    }
    assertEquals("2026-12-02 07:00:00", prefs.getString("seen", null));
  }

  @Test
  public void noSessionOrRefusedSessionEndsQuietly() throws Exception {
    assertEquals(Result.success(), run(null));
    api = new DayaApi(0, "rahasia");
    api.add("a", "2026-12-01 08:00:00", "Lama", "x");
    prefs.edit().putString("seen", "2026-11-30").commit();
    // The server answers an unknown token with ok false. The worker still returns success and
    // leaves seen and the notifications untouched.
    assertEquals(Result.success(), run(api.url(), "kedaluwarsa"));
    assertEquals("2026-11-30", prefs.getString("seen", null));
    assertEquals(0, shown.size());
  }

  @Test
  public void serverDownOrBadSessionRetries() throws Exception {
    api = new DayaApi(0, "rahasia");
    String url = api.url();
    // A closed port and unparseable session JSON both give retry rather than success.
    api.stop();
    assertEquals(Result.retry(), run(url, "rahasia"));
    assertEquals(Result.retry(), run("{"));
  }
}
