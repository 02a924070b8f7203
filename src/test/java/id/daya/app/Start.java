package id.daya.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.core.content.FileProvider;
import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.google.firebase.FirebaseApp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app under Robolectric, playing Android's part, and prints the address that the
 * WebView loaded and the title of the page that the activity's WebViewClient serves for it:
 * {@code mvn -q test -Dtest=Start}. The tests start the app through the same helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

  /** Android creates the manifest's content providers at start (WorkManager, Firebase, files). */
  @SuppressWarnings("unchecked")
  static void providers() throws Exception {
    // A new process: no library singleton is left from an earlier start, and each Robolectric
    // test has a new data folder (FileProvider caches its roots).
    ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
    FirebaseApp.clearInstancesForTest();
    Application app = RuntimeEnvironment.getApplication();
    ProviderInfo[] all =
        app.getPackageManager()
            .getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS)
            .providers;
    for (ProviderInfo p : all) {
      Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(p.name)).create(p);
    }
  }

  /** Starts the app, then MainActivity, from a saved state or none. */
  static ActivityController<MainActivity> launch(Bundle state) throws Exception {
    providers();
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class);
    return state == null ? c.setup() : c.setup(state);
  }

  /** The WebView: the first child of the activity's frame. */
  static WebView web(MainActivity a) {
    ViewGroup content = a.findViewById(android.R.id.content);
    return (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
  }

  /** A request as the WebView hands it to its client. */
  static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** What the activity's own WebViewClient serves for an address. */
  static String serve(WebView web, String url) throws Exception {
    InputStream in =
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, request(url)).getData();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    in.transferTo(out);
    return out.toString("UTF-8");
  }

  @Test
  public void start() throws Exception {
    WebView web = web(launch(null).get());
    String url = shadowOf(web).getLastLoadedUrl();
    Matcher title = Pattern.compile("<title>(.*)</title>").matcher(serve(web, url));
    System.out.println("Loaded: " + url);
    System.out.println("Title: " + (title.find() ? title.group(1) : "(none)"));
  }
}
