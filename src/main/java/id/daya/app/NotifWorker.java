/*
 * Runs in the background to fetch the user's notifications from the API saved by the page, and
 * shows the ones newer than the stored seen marker. The stored auth JSON supplies the endpoint and
 * request body, the reply's data.notif array is scanned from its end, and the marker is advanced
 * to the newest time found. The marker is shared with the page bridge and the push service, so
 * items already shown elsewhere are not repeated. Network or parse failures ask WorkManager to
 * retry.
 */
package id.daya.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cek berkala: panggil API action=notif dengan sesi yang tersimpan, bandingkan
 * waktu dengan penanda terakhir, lalu tampilkan yang baru. Pertama kali hanya
 * menanda (tidak membanjiri notifikasi lama). Maksimal 5 notifikasi sekali cek.
 */
public class NotifWorker extends Worker {
  public NotifWorker(Context c, WorkerParameters p) { super(c, p); }

  @Override
  public Result doWork() {
    SharedPreferences p = Notif.prefs(getApplicationContext());
    String auth = p.getString("auth", null);
    // Without a session the run succeeds, so the periodic job simply waits for setAuth.
    if (auth == null) return Result.success(); // belum login: tunggu sesi pertama
    try {
      // The session is expected as {"api": url, "body": {...}}; a missing key throws and leads to
      // a retry.
      JSONObject a = new JSONObject(auth);
      String url = a.getString("api");
      JSONObject body = a.getJSONObject("body");
      // The saved request body is reused with action set to notif.
      body.put("action", "notif");
      HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
      c.setConnectTimeout(20000); c.setReadTimeout(30000);
      c.setRequestMethod("POST"); c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "text/plain;charset=utf-8");
      OutputStream os = c.getOutputStream();
      os.write(body.toString().getBytes("UTF-8")); os.close();
      int code = c.getResponseCode();
      // A single 3xx redirect is followed by reading the Location URL through a fresh connection.
      if (code >= 300 && code < 400) { // ikuti satu pengalihan
        String loc = c.getHeaderField("Location"); c.disconnect();
        c = (HttpURLConnection) new URL(loc).openConnection(); c.setReadTimeout(30000);
      }
      InputStream is = c.getInputStream();
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[8192]; int n;
      try { while ((n = is.read(buf)) > 0) bo.write(buf, 0, n); } finally { is.close(); }
      JSONObject r = new JSONObject(bo.toString("UTF-8"));
      // A reply without ok=true ends the run as a success, so it is not retried until the next
      // period.
      if (!r.optBoolean("ok")) return Result.success();
      JSONArray notif = r.getJSONObject("data").getJSONArray("notif");
      String seen = p.getString("seen", "");
      int baru = 0;
      String maks = seen;
      for (int i = notif.length() - 1; i >= 0; i--) {
        JSONObject it = notif.getJSONObject(i);
        String w = it.optString("waktu");
        // String order decides what is new, e.g. with seen "10:05" an item at "10:07" counts and
        // one at "10:05" does not.
        if (w.compareTo(seen) > 0) {
          // On the first run seen is empty, so nothing is shown and only the marker is set. Later
          // runs show at most 5, taken from the end of the array, while every new item still
          // counts toward the marker; with 7 new items, 2 are marked without a notification.
          if (!seen.isEmpty() && baru < 5) {  // yang lama cukup ditandai tanpa notif
            // Hashing the item id lets a repeated item replace its notification instead of adding
            // another.
            Notif.show(getApplicationContext(), it.optString("id").hashCode(), it.optString("judul"), it.optString("isi"));
            baru++;
          }
          if (w.compareTo(maks) > 0) maks = w;
        }
      }
      // Preferences are written only when the marker actually moved.
      if (!maks.equals(seen)) p.edit().putString("seen", maks).apply();
      return Result.success();
    } catch (Exception e) {
      // Any failure, network or JSON, returns retry so WorkManager repeats the run with backoff.
      return Result.retry();
    }
  }
}
