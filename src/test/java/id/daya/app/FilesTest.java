/*
 * Tests two routes for files between the page and the device. The first is the WebView's file
 * input, which MainActivity's WebChromeClient answers by starting a camera or gallery activity for
 * a result. The second is the bridge's simpanPdf: it decodes base64, writes the PDF to the cache
 * and to a Downloads entry, then starts a chooser for it. Answers reach the page through the
 * ValueCallback passed to onShowFileChooser. Here a method reference appends each answer to a
 * list, so the list index counts answers in order. ShadowActivity records the activities started
 * and delivers their results with receiveResult.
 */
package id.daya.app;

import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/** Photo upload from the page's file input, and PDF saving, through the app's FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
  /**
   * A small PDF as bytes, so the saved file can be compared byte for byte with what was encoded.
   */
  static final byte[] PDF =
      ("%PDF-1.4\n1 0 obj<</Type/Catalog/Pages 2 0 R>>endobj\n"
              + "2 0 obj<</Type/Pages/Kids[]/Count 0>>endobj\ntrailer<</Root 1 0 R>>\n%%EOF\n")
          .getBytes(StandardCharsets.US_ASCII);

  /** The page's file input, as the WebView describes it. */
  static WebChromeClient.FileChooserParams input(boolean capture, int mode) {
    // The capture flag and the mode are chosen per call. The accept type is always images, and
    // createIntent gives a plain image GET_CONTENT intent.
    return new WebChromeClient.FileChooserParams() {
      public int getMode() { return mode; }
      public String[] getAcceptTypes() { return new String[] {"image/*"}; }
      public boolean isCaptureEnabled() { return capture; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
    };
  }

  @Test
  public void uploadOpensCameraOrGalleryAndAnswersThePage() throws Exception {
    MainActivity a = Start.launch(null).get();
    ShadowActivity act = shadowOf(a);
    // The device's camera app.
    ComponentName camApp = new ComponentName("com.kamera", "com.kamera.Foto");
    ShadowPackageManager pm = shadowOf(a.getPackageManager());
    pm.addActivityIfNotPresent(camApp);
    IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
    capture.addCategory(Intent.CATEGORY_DEFAULT);
    pm.addIntentFilterForActivity(camApp, capture);
    WebView web = Start.web(a);
    WebChromeClient chrome = shadowOf(web).getWebChromeClient();
    List<Uri[]> page = new ArrayList<>();

    // With capture on and a single file, the camera is started directly, with an EXTRA_OUTPUT uri
    // under the app's FileProvider authority. Writing two bytes into that uri makes the file
    // non-empty, so RESULT_OK answers the page with exactly that uri.
    assertTrue(chrome.onShowFileChooser(web, page::add, input(true, MODE_OPEN)));
    Intent camera = act.getNextStartedActivityForResult().intent;
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
    assertEquals("id.daya.pengelola.foto", photo.getAuthority());
    try (OutputStream os = a.getContentResolver().openOutputStream(photo)) {
      os.write(new byte[] {(byte) 0xFF, (byte) 0xD8});
    }
    act.receiveResult(camera, Activity.RESULT_OK, null);
    assertArrayEquals(new Uri[] {photo}, page.get(0));

    // Here the file is never written. RESULT_OK alone does not produce an answer with a uri; the
    // file's content decides.
    chrome.onShowFileChooser(web, page::add, input(true, MODE_OPEN));
    act.receiveResult(act.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
    assertNull(page.get(1)); // the camera left its file empty

    // Without capture and with MODE_OPEN_MULTIPLE, a chooser titled Pilih foto wraps an intent
    // that allows several picks, and it offers the camera as an initial intent.
    chrome.onShowFileChooser(web, page::add, input(false, MODE_OPEN_MULTIPLE));
    Intent chooser = act.getNextStartedActivityForResult().intent;
    assertEquals("Pilih foto", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
    assertTrue(chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
        .getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Intent extra = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, extra.getAction());

    // This chooser is still unanswered when a new one opens, so the old callback is answered first
    // with null. That makes three answers before any result. The next result goes only to the new
    // callback, at index 3.
    chrome.onShowFileChooser(web, page::add, input(false, MODE_OPEN));
    assertEquals(3, page.size());
    assertNull(page.get(2)); // a new chooser answers the unanswered one
    Uri one = Uri.parse("content://galeri/1");
    Uri two = Uri.parse("content://galeri/2");
    Intent picked = new Intent();
    // Several picks arrive as ClipData items and are answered in item order. The single pick
    // further down arrives as the intent's data instead.
    picked.setClipData(ClipData.newRawUri("", one));
    picked.getClipData().addItem(new ClipData.Item(two));
    act.receiveResult(chooser, Activity.RESULT_OK, picked);
    assertArrayEquals(new Uri[] {one, two}, page.get(3));

    chrome.onShowFileChooser(web, page::add, input(false, MODE_OPEN));
    act.receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(two));
    assertArrayEquals(new Uri[] {two}, page.get(4));

    chrome.onShowFileChooser(web, page::add, input(false, MODE_OPEN));
    // A cancelled result answers null, so the page's callback does not stay pending.
    act.receiveResult(chooser, Activity.RESULT_CANCELED, null);
    assertNull(page.get(5));
  }

  @Test
  public void simpanPdfSavesToCacheAndDownloadsThenOffersIt() throws Exception {
    MainActivity a = Start.launch(null).get();
    MainActivity.Bridge page = BridgeTest.page(a);
    // The default Base64 flags insert line breaks, which simpanPdf must accept. It returns a
    // message string for the page.
    String b64 = Base64.encodeToString(PDF, Base64.DEFAULT);
    // Spaces and slashes in the name become underscores, so Rekap Mei/2.pdf is saved as
    // Rekap_Mei_2.pdf. It goes in the cache's pdf folder and in Download/DAYA.
    assertEquals("PDF tersimpan di Download/DAYA.", page.simpanPdf(b64, "Rekap Mei/2.pdf"));
    File saved = new File(a.getCacheDir(), "pdf/Rekap_Mei_2.pdf");
    assertArrayEquals(PDF, Files.readAllBytes(saved.toPath()));
    ContentValues download =
        shadowOf(a.getContentResolver()).getInsertStatements().get(0).getContentValues();
    assertEquals("Rekap_Mei_2.pdf", download.getAsString(MediaStore.Downloads.DISPLAY_NAME));
    assertEquals("Download/DAYA", download.getAsString(MediaStore.Downloads.RELATIVE_PATH));

    // The chooser opens the cached copy through a FileProvider content uri whose pdf path maps to
    // the cache folder. It offers ACTION_SEND as an extra choice.
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals("Buka rekap PDF", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
    Intent open = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    assertEquals("content://id.daya.pengelola.foto/pdf/Rekap_Mei_2.pdf", open.getDataString());
    Intent share = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(Intent.ACTION_SEND, share.getAction());

    // An empty name falls back to Rekap-DAYA.pdf. Input that fails to decode gives a message
    // starting with Gagal menyimpan PDF: rather than an exception.
    page.simpanPdf(b64, "");
    assertTrue(new File(a.getCacheDir(), "pdf/Rekap-DAYA.pdf").exists());
    assertTrue(page.simpanPdf("QQ==QQ", "x.pdf").startsWith("Gagal menyimpan PDF: "));
  }
}
