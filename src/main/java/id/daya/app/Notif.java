/*
 * Creates notification channels, posts local notifications and registers the periodic background
 * check, with one SharedPreferences file shared by the activity, worker and push service. show
 * posts booking notifications that open MainActivity, and showUrl posts update notices that open a
 * link instead, falling back to show when no link is given. schedule registers NotifWorker under a
 * unique name, so repeated calls after every login or launch keep a single job.
 */
package id.daya.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/** Utilitas notifikasi dan jadwal notifikasi latar belakang. */
public final class Notif {
  /**
   * File holding the auth session, the seen marker and the fcm token.
   */
  static final String PREF = "vt_notif";
  static final String CH = "vt_kabar";

  private Notif() {}

  static SharedPreferences prefs(Context c) {
    return c.getSharedPreferences(PREF, Context.MODE_PRIVATE);
  }

  static void channel(Context c) {
    // Channels exist only from API 26; creating an existing channel again leaves the user's
    // settings in place, so calling this often is harmless.
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel ch =
          new NotificationChannel(CH, "Kabar booking & pembayaran", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Booking baru, pembayaran, harga perjalanan, dana, dan poin");
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
  }

  static void show(Context c, int id, String title, String text) {
    // The channel is created here too because the worker or push service may post before the
    // activity has ever run.
    channel(c);
    // Request code 0 with FLAG_UPDATE_CURRENT means all booking notifications share one
    // PendingIntent that opens or brings back MainActivity.
    PendingIntent open = PendingIntent.getActivity(c, 0,
        new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(c, CH)
        : new Notification.Builder(c);
    b.setSmallIcon(R.drawable.ic_notif).setContentTitle(title).setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setColor(0xFF179A45).setAutoCancel(true).setContentIntent(open);
    // If posting is refused for lack of permission, the notification is dropped silently.
    try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build()); }
    catch (SecurityException ignored) {} // izin notifikasi ditolak
  }

  /**
   * Notifikasi pembaruan versi: ketuk membuka URL lewat aplikasi luar. Kanal
   * dipisah dari kanal booking. Tanpa URL, tampil sebagai notifikasi biasa.
   */
  static void showUrl(Context c, int id, String title, String text, String url) {
    // Without a URL there is nothing to open, so the notice is posted as an ordinary booking
    // notification.
    if (url == null || url.isEmpty()) { show(c, id, title, text); return; }
    if (Build.VERSION.SDK_INT >= 26) {
      NotificationChannel ch =
          new NotificationChannel("vt_update", "Pembaruan aplikasi", NotificationManager.IMPORTANCE_HIGH);
      ch.setDescription("Pemberitahuan versi baru aplikasi DAYA");
      ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(ch);
    }
    // Request code 7 keeps this PendingIntent apart from the code-0 one used by show, so the link
    // is not overwritten.
    PendingIntent open = PendingIntent.getActivity(c, 7,
        new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    Notification.Builder b = Build.VERSION.SDK_INT >= 26
        ? new Notification.Builder(c, "vt_update")
        : new Notification.Builder(c);
    b.setSmallIcon(R.drawable.ic_notif).setContentTitle(title).setContentText(text)
        .setStyle(new Notification.BigTextStyle().bigText(text))
        .setColor(0xFF179A45).setAutoCancel(true).setContentIntent(open);
    try { ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, b.build()); }
    catch (SecurityException ignored) {}
  }

  /** Pastikan pekerjaan berkala terdaftar (tiap 15 menit; sistem bisa menunda). */
  static void schedule(Context c) {
    Constraints con = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    // Fifteen minutes is the shortest interval WorkManager allows for periodic work, and runs wait
    // until a network connection is available.
    PeriodicWorkRequest req = new PeriodicWorkRequest.Builder(NotifWorker.class, 15, TimeUnit.MINUTES)
        .setConstraints(con).build();
    // KEEP leaves an already queued job untouched, so calling this again does not reset the
    // countdown.
    WorkManager.getInstance(c).enqueueUniquePeriodicWork("vt_notif", ExistingPeriodicWorkPolicy.KEEP, req);
  }
}
