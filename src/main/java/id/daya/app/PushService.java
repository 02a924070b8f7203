package id.daya.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Notifikasi melalui Firebase Cloud Messaging: pengumuman dan update versi
 * (payload tipe=update).
 */
public class PushService extends FirebaseMessagingService {

  @Override
  public void onNewToken(String token) {
    // Simpan token dan tandai sebagai baru.
    Notif.prefs(this).edit().putString("fcm", token).putBoolean("fcm_baru", true).apply();
  }

  @Override
  public void onMessageReceived(RemoteMessage m) {
    // Judul/isi bisa datang dari data (title/body) maupun dari objek
    // notification; yang terakhir diutamakan bila ada.
    Map<String, String> d = m.getData();
    String tipe = d.get("tipe");
    String judul = d.get("title");
    String isi = d.get("body");
    String waktu = d.get("waktu");

    RemoteMessage.Notification notif = m.getNotification();
    if (notif != null) {
      if (notif.getTitle() != null) judul = notif.getTitle();
      if (notif.getBody() != null) isi = notif.getBody();
    }
    // Empty or missing titles fall back to the app name, so a notification always has a title.
    if (judul == null || judul.isEmpty()) judul = getString(R.string.app_name);
    if (isi == null) isi = "";

    if ("update".equals(tipe)) {
      // Abaikan push update untuk versi yang sudah terpasang.
      int v = 0;
      // A missing or non-numeric versi leaves v at 0, and such pushes are still shown.
      try { v = Integer.parseInt(d.get("versi")); } catch (Exception ignored) {}
      if (v <= 0 || v > BuildConfig.VERSION_CODE) {
        // The fixed id 777 means a newer update push replaces the earlier one.
        Notif.showUrl(this, 777, judul, isi, d.get("url"));
        MainActivity.segarkan();
      }
      return;
    }
    // Tampilkan pengumuman/push lain + segarkan beranda.
    Notif.show(this, (int) (System.currentTimeMillis() % 100000), judul, isi);
    // Samakan penanda dengan pengecekan berkala agar notifikasi yang sama
    // tidak tampil dua kali.
    String s = Notif.prefs(this).getString("seen", "");
    // Moving the shared marker stops NotifWorker from showing the same item again. It is only
    // moved forward, by string order.
    if (waktu != null && waktu.compareTo(s) > 0)
      Notif.prefs(this).edit().putString("seen", waktu).apply();
    MainActivity.segarkan();
  }
}
