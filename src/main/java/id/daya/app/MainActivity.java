/*
 * Hosts the app's web UI in a full-screen WebView that loads HTML and JS from the APK assets over
 * an https asset domain, and connects that page to the device. A WebViewClient serves asset
 * requests and hands foreign links to other apps. A WebChromeClient turns page file inputs into
 * camera or gallery intents, and the result comes back through onActivityResult to the stored
 * callback. The Bridge object gives page JavaScript calls for login storage, notifications, the
 * push token and PDF saving, and shares Notif's SharedPreferences with the background checks. The
 * static aktif reference lets push code outside the activity reach the page through segarkan while
 * an instance is alive.
 */
package id.daya.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.webkit.WebViewAssetLoader;

import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MainActivity extends Activity {

  /**
   * Domain that the asset loader answers for; it also decides which navigations stay inside the
   * WebView.
   */
  private static final String HOST = "appassets.androidplatform.net";
  /**
   * Request code shared by the direct camera intent and the chooser, so onActivityResult handles
   * both with one check.
   */
  private static final int PICK = 7;
  /** Aktivitas yang sedang tampil (null jika aplikasi ditutup). */
  static MainActivity aktif;

  /**
   * fileCb holds the WebView callback of the chooser currently open and is answered once, then
   * cleared; camFile and camUri are replaced on every kamera() call.
   */
  private WebView web;
  private ValueCallback<Uri[]> fileCb;
  private File camFile;
  private Uri camUri;

  @SuppressLint("SetJavaScriptEnabled")
  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);
    FrameLayout frame = new FrameLayout(this);
    // Warna di belakang WebView, tampil di area status bar.
    frame.setBackgroundColor(BuildConfig.BAR_COLOR);
    web = new WebView(this);
    frame.addView(web);
    setContentView(frame);
    // Warna status bar mengikuti header.
    getWindow().setStatusBarColor(BuildConfig.BAR_COLOR);

    // Edge-to-edge: isi diberi padding sebesar inset bar sistem dan keyboard.
    if (Build.VERSION.SDK_INT >= 30) {
      // Without this the window fits itself inside the system bars, and the inset listener below
      // would have nothing to pad.
      getWindow().setDecorFitsSystemWindows(false);
      frame.setOnApplyWindowInsetsListener(
          (v, in) -> {
            Insets i =
                in.getInsets(
                    WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
            v.setPadding(i.left, i.top, i.right, i.bottom);
            // Returning CONSUMED stops the WebView child from applying the same insets a second
            // time on top of the frame padding.
            return WindowInsets.CONSUMED;
          });
    }

    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setAllowFileAccess(false); // HTML ada di aset (https), bukan file://
    s.setMediaPlaybackRequiresUserGesture(true);

    // HTML & JS dibaca dari aset lewat https://appassets...
    final WebViewAssetLoader loader =
        new WebViewAssetLoader.Builder()
            .setDomain(HOST)
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(this))
            .build();

    web.setWebViewClient(
        new WebViewClient() {
          @Override
          public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest req) {
            // The loader returns null for URLs outside HOST or outside /assets/, which lets the
            // WebView load them normally.
            return loader.shouldInterceptRequest(req.getUrl());
          }

          @Override
          public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
            Uri url = req.getUrl();
            // Returning false lets the WebView itself navigate to pages on the asset domain.
            if (HOST.equals(url.getHost())) return false; // muat di dalam webview
            openExternal(url); // tautan luar -> aplikasi luar
            return true;
          }
        });

    // Upload foto/file: kamera langsung bila diminta, selain itu pemilih
    // galeri dengan kamera sebagai pilihan tambahan.
    web.setWebChromeClient(
        new WebChromeClient() {
          @Override
          public boolean onShowFileChooser(WebView wv, ValueCallback<Uri[]> cb, FileChooserParams p) {
            // A chooser still waiting gets an empty answer before its callback is replaced, so the
            // page's earlier file input is not left hanging.
            if (fileCb != null) fileCb.onReceiveValue(null);
            fileCb = cb;
            try {
              // kamera() is built for the gallery path too, so the camera can be added to the
              // chooser; each call also creates a fresh target file and URI.
              Intent kamera = kamera();
              if (p.isCaptureEnabled() && kamera != null) {
                // Halaman meminta tangkapan kamera: buka kamera langsung.
                startActivityForResult(kamera, PICK);
              } else {
                Intent galeri = p.createIntent();
                if (p.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE) {
                  galeri.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                Intent chooser = Intent.createChooser(galeri, "Pilih foto");
                if (kamera != null) {
                  chooser.putExtra(
                      Intent.EXTRA_INITIAL_INTENTS, new Intent[] {kamera});
                }
                startActivityForResult(chooser, PICK);
              }
              return true;
            } catch (Exception e) {
              // With false the WebView treats the request as unhandled, so the stored callback is
              // dropped instead of being answered later.
              fileCb = null;
              Toast.makeText(
                      MainActivity.this, "Tidak bisa membuka galeri.", Toast.LENGTH_LONG)
                  .show();
              return false;
            }
          }
        });

    // Page scripts reach the Bridge methods as window.VTNative.
    web.addJavascriptInterface(new Bridge(), "VTNative");
    Notif.channel(this);
    // Periodic checks resume at start only when setAuth has saved a session earlier.
    if (Notif.prefs(this).getString("auth", null) != null) Notif.schedule(this);

    // Set before the page loads so segarkan can reach this instance as soon as a push arrives.
    aktif = this;
    ambilToken();

    if (state != null) web.restoreState(state);
    else web.loadUrl("https://" + HOST + "/assets/www/" + BuildConfig.START_PAGE);
  }

  /** Intent kamera berserta file cadangan dalam cache aplikasi. */
  private Intent kamera() {
    try {
      Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      // With no camera app, null makes onShowFileChooser fall back to the gallery chooser alone.
      if (i.resolveActivity(getPackageManager()) == null) return null;
      File dir = new File(getCacheDir(), "foto");
      if (!dir.exists()) dir.mkdirs();
      // The millisecond timestamp gives each capture its own file under cache/foto.
      camFile = new File(dir, "foto_" + System.currentTimeMillis() + ".jpg");
      // Wajib FileProvider: file:// tidak boleh dibagikan ke aplikasi lain.
      camUri = FileProvider.getUriForFile(this, getPackageName() + ".foto", camFile);
      i.putExtra(MediaStore.EXTRA_OUTPUT, camUri);
      i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
      return i;
    } catch (Exception e) {
      camUri = null;
      camFile = null; // jangan kirim URI/file usang ke onReceiveValue
      return null;
    }
  }

  @Override
  protected void onActivityResult(int code, int result, Intent data) {
    super.onActivityResult(code, result, data);
    // Results for other request codes, or ones arriving with no pending callback, are ignored.
    if (code != PICK || fileCb == null) return;
    Uri[] hasil = null;
    if (result == Activity.RESULT_OK) {
      // Multiple selection arrives as ClipData; for example, picking three photos gives a
      // three-element array in clip order.
      if (data != null && data.getClipData() != null) {
        // Pilih beberapa foto sekaligus.
        android.content.ClipData cd = data.getClipData();
        hasil = new Uri[cd.getItemCount()];
        for (int i = 0; i < hasil.length; i++) hasil[i] = cd.getItemAt(i).getUri();
      } else if (data != null && data.getData() != null) {
        hasil = new Uri[] {data.getData()}; // pilih dari galeri
      } else if (camUri != null && camFile != null && camFile.length() > 0) {
        hasil = new Uri[] {camUri}; // foto dari kamera (file terisi)
      }
      // File kamera kosong -> null, agar WebView tetap menerima jawaban.
    }
    // The callback gets its single answer here, null on cancel or failure, and is cleared so the
    // next chooser starts fresh.
    fileCb.onReceiveValue(hasil);
    fileCb = null;
  }

  /** Daftarkan perangkat agar dapat menerima push, lalu berlangganan topik. */
  private void ambilToken() {
    try {
      FirebaseMessaging.getInstance()
          .getToken()
          .addOnCompleteListener(
              t -> {
                // The token is kept under "fcm", where Bridge.getToken reads it for the page.
                if (t.isSuccessful() && t.getResult() != null)
                  Notif.prefs(this).edit().putString("fcm", t.getResult()).apply();
              });
      // Topic subscriptions let the server push to every device of this flavor or to all devices.
      FirebaseMessaging.getInstance().subscribeToTopic("daya_pengelola");
      FirebaseMessaging.getInstance().subscribeToTopic("daya_semua");
    } catch (Exception ignored) {
      // FCM tidak tersedia.
    }
  }

  /** Beri tahu halaman bahwa ada push masuk. */
  static void segarkan() {
    // The static field is copied once so a concurrent onDestroy cannot null it between the check
    // and the use.
    MainActivity a = aktif;
    if (a != null && a.web != null) {
      // Callers such as the push service run off the main thread, so the script is posted to the
      // UI thread; it calls VR.onPush only if the page defined it.
      a.runOnUiThread(() -> a.web.evaluateJavascript("window.VR&&VR.onPush&&VR.onPush()", null));
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // An intent delivered to the running instance refreshes the page the same way an incoming push
    // does.
    segarkan();
  }

  @Override
  protected void onDestroy() {
    // The field is cleared only if it still points here, so a newer instance that already took it
    // over keeps it.
    if (aktif == this) aktif = null;
    super.onDestroy();
  }

  private void openExternal(Uri url) {
    try {
      // Any link off the asset domain, such as a chat link, goes to whichever app handles
      // ACTION_VIEW; if none does, the toast explains.
      startActivity(new Intent(Intent.ACTION_VIEW, url));
    } catch (Exception e) {
      Toast.makeText(
              this,
              "Tidak ada aplikasi untuk membuka tautan ini. Pastikan WhatsApp terpasang.",
              Toast.LENGTH_LONG)
          .show();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle out) {
    super.onSaveInstanceState(out);
    // This saved WebView state is what onCreate passes to restoreState.
    web.saveState(out);
  }

  @Override
  public void onBackPressed() {
    // The page gets the first chance to handle Back. The callback receives the JSON-encoded
    // result, so the page's '1' arrives as "\"1\""; otherwise WebView history is used and the
    // activity finishes when it is empty.
    web.evaluateJavascript(
        "(window.dayaBack&&window.dayaBack())?'1':'0'",
        v -> {
          if ("\"1\"".equals(v)) return; // halaman menangani sendiri
          if (web.canGoBack()) web.goBack();
          else finish();
        });
  }

  /** Jembatan antara halaman dan aplikasi. */
  class Bridge {
    @JavascriptInterface
    public void setAuth(String json) {
      // Halaman mengirim alamat API + sesi login untuk cek berkala.
      Notif.prefs(MainActivity.this).edit().putString("auth", json).apply();
      // schedule uses KEEP, so an existing periodic job keeps its timing and reads the new session
      // on its next run.
      Notif.schedule(MainActivity.this); // login baru: mulai (ulang) cek berkala
    }

    @JavascriptInterface
    public void markSeen(String waktu) {
      // Notifikasi sampai `waktu` sudah tampil di halaman, jadi tidak perlu
      // dibunyikan lagi oleh cek latar.
      String s = Notif.prefs(MainActivity.this).getString("seen", "");
      // The marker only moves forward by string order; any non-empty time beats the initial empty
      // string, and null is ignored.
      if (waktu != null && waktu.compareTo(s) > 0) {
        Notif.prefs(MainActivity.this).edit().putString("seen", waktu).apply();
      }
    }

    @JavascriptInterface
    public void notify(String judul, String isi) {
      // The low 32 bits of the current time serve as the id, so separate calls post separate
      // notifications instead of replacing one.
      Notif.show(MainActivity.this, (int) System.currentTimeMillis(), judul, isi);
    }

    @JavascriptInterface
    public String appFlavor() {
      return BuildConfig.FLAVOR;
    }

    @JavascriptInterface
    public String getToken() {
      // Returns an empty string until the token listener in ambilToken has stored one.
      return Notif.prefs(MainActivity.this).getString("fcm", "");
    }

    @JavascriptInterface
    public boolean notifAllowed() {
      // Before API 33 notifications need no runtime permission.
      if (Build.VERSION.SDK_INT < 33) return true;
      return checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
          == android.content.pm.PackageManager.PERMISSION_GRANTED;
    }

    @JavascriptInterface
    public String simpanPdf(String b64, String nama) {
      // Simpan PDF (base64) ke cache dan ke folder Download/DAYA via
      // MediaStore, lalu tawarkan untuk dibuka atau dibagikan.
      try {
        // Malformed base64 throws here, and the outer catch turns that into a failure message for
        // the page.
        byte[] pdf = Base64.decode(b64, Base64.DEFAULT);
        // Characters outside letters, digits, dot, underscore and dash become underscores, e.g.
        // "Rekap Mei/1.pdf" becomes "Rekap_Mei_1.pdf"; null or empty uses the default name.
        String namaFile =
            (nama == null || nama.isEmpty() ? "Rekap-DAYA.pdf" : nama)
                .replaceAll("[^A-Za-z0-9._-]", "_");
        File cache = new File(getCacheDir(), "pdf");
        cache.mkdirs();
        // A later PDF with the same name overwrites this cache copy, which is the one shared with
        // viewers.
        File file = new File(cache, namaFile);
        try (FileOutputStream os = new FileOutputStream(file)) {
          os.write(pdf);
        }
        String status = "PDF siap dibuka.";
        // The MediaStore Downloads collection exists only from API 29; older devices get only the
        // cache copy and the first status.
        if (Build.VERSION.SDK_INT >= 29) {
          ContentValues cv = new ContentValues();
          cv.put(MediaStore.Downloads.DISPLAY_NAME, namaFile);
          cv.put(MediaStore.Downloads.MIME_TYPE, "application/pdf");
          cv.put(
              MediaStore.Downloads.RELATIVE_PATH,
              Environment.DIRECTORY_DOWNLOADS + "/DAYA");
          Uri uri =
              getContentResolver()
                  .insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
          // If the insert fails, only the cache copy exists and the status keeps saying the PDF is
          // ready to open.
          if (uri != null) {
            try (OutputStream os = getContentResolver().openOutputStream(uri)) {
              os.write(pdf);
            }
            status = "PDF tersimpan di Download/DAYA.";
          }
        }
        // The cache file is shared through the same FileProvider authority as camera photos.
        final Uri uriPdf =
            FileProvider.getUriForFile(
                MainActivity.this, getPackageName() + ".foto", file);
        // Bridge calls run off the main thread, so the chooser is started on the UI thread.
        runOnUiThread(
            () -> {
              Intent buka =
                  new Intent(Intent.ACTION_VIEW)
                      .setDataAndType(uriPdf, "application/pdf")
                      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              Intent kirim =
                  new Intent(Intent.ACTION_SEND)
                      .setType("application/pdf")
                      .putExtra(Intent.EXTRA_STREAM, uriPdf)
                      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
              // Opening is the main action; sending is offered as an extra choice in the same
              // chooser.
              Intent pilih = Intent.createChooser(buka, "Buka rekap PDF");
              pilih.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {kirim});
              try {
                startActivity(pilih);
              } catch (Exception e) {
                Toast.makeText(
                        MainActivity.this,
                        "Tidak ada aplikasi pembuka PDF.",
                        Toast.LENGTH_LONG)
                    .show();
              }
            });
        // The status reaches the page right away, before the posted chooser appears.
        return status;
      } catch (Exception e) {
        return "Gagal menyimpan PDF: " + e.getMessage();
      }
    }

    @JavascriptInterface
    public void requestPermission() {
      // The prompt appears only on API 33+ and only while the permission is not granted; 11 is the
      // request code.
      if (Build.VERSION.SDK_INT >= 33
          && checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
              != android.content.pm.PackageManager.PERMISSION_GRANTED) {
        runOnUiThread(
            () ->
                requestPermissions(
                    new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 11));
      }
    }

    @JavascriptInterface
    public int appVersion() {
      return BuildConfig.VERSION_CODE;
    }
  }
}
