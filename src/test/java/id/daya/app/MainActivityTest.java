/*
 * Tests how MainActivity hosts its WebView. It covers the start page and the bar colour, and
 * restoring the last page from saved state. It also covers which addresses stay in the WebView and
 * which go to other apps, the order of fallbacks for the back key, and the page refresh on a new
 * intent. ShadowWebView records the last script evaluated and its callback, so each test feeds the
 * page's answer in by hand.
 */
package id.daya.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  /**
   * The address the WebView loads first. Its content comes from the app's assets through the
   * activity's WebViewClient, as Start.serve shows.
   */
  static final String PAGE = "https://appassets.androidplatform.net/assets/www/pengelola.html";

  @Test
  public void startLoadsTheStartPageFromAssetsOrTheSavedPage() throws Exception {
    ActivityController<MainActivity> c = Start.launch(null);
    WebView web = Start.web(c.get());
    // The WebView's parent background and the status bar both take BuildConfig.BAR_COLOR.
    assertEquals(BuildConfig.BAR_COLOR, ((ColorDrawable) ((View) web.getParent()).getBackground()).getColor());
    assertEquals(BuildConfig.BAR_COLOR, c.get().getWindow().getStatusBarColor());
    assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
    assertTrue(Start.serve(web, PAGE).contains("<title>DAYA</title>"));

    String other = "https://appassets.androidplatform.net/assets/www/lain.html";
    // Pushing another history entry before saving state makes the restored activity load that page
    // instead of the start page.
    shadowOf(web).pushEntryToHistory(other);
    Bundle saved = new Bundle();
    c.saveInstanceState(saved);
    WebView restored = Start.web(Start.launch(saved).get());
    assertEquals(other, shadowOf(restored).getLastLoadedUrl());
  }

  @Test
  public void ownHostStaysInsideOthersOpenOutside() throws Exception {
    MainActivity a = Start.launch(null).get();
    WebView web = Start.web(a);
    WebViewClient client = shadowOf(web).getWebViewClient();
    // An address on the app's own host, even with a fragment, stays in the WebView and starts
    // nothing. Another host is consumed and handed to an ACTION_VIEW activity.
    assertFalse(client.shouldOverrideUrlLoading(web, Start.request(PAGE + "#menu")));
    assertNull(shadowOf(a).getNextStartedActivity());

    String wa = "https://wa.me/6281234567890";
    assertTrue(client.shouldOverrideUrlLoading(web, Start.request(wa)));
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals(wa, view.getDataString());

    // With checkActivities on, the view intent resolves to no app. The client still consumes the
    // address and shows a toast instead.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertTrue(client.shouldOverrideUrlLoading(web, Start.request(wa)));
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Tidak ada aplikasi"));
  }

  @Test
  public void backAsksThePageThenHistoryThenFinishes() throws Exception {
    MainActivity a = Start.launch(null).get();
    ShadowWebView web = shadowOf(Start.web(a));
    a.onBackPressed();
    // Back first asks the page through dayaBack. The callback receives a JSON-quoted string, so a
    // handled back arrives as "1" with its quotes.
    assertEquals("(window.dayaBack&&window.dayaBack())?'1':'0'", web.getLastEvaluatedJavascript());
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"1\"");
    assertEquals(0, web.getGoBackInvocations());
    assertFalse(a.isFinishing());

    // When the page answers 0, back uses WebView history if there is any. The activity finishes
    // only when there is no history.
    web.setCanGoBack(true);
    a.onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
    assertEquals(1, web.getGoBackInvocations());
    assertFalse(a.isFinishing());

    web.setCanGoBack(false);
    a.onBackPressed();
    web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"0\"");
    assertTrue(a.isFinishing());
  }

  @Test
  public void newIntentTellsThePageToRefresh() throws Exception {
    ActivityController<MainActivity> c = Start.launch(null);
    // A new intent for the running activity asks the page to refresh through VR.onPush. The guard
    // means a page without that function ignores it.
    c.newIntent(new Intent(c.get(), MainActivity.class));
    assertEquals(
        "window.VR&&VR.onPush&&VR.onPush()",
        shadowOf(Start.web(c.get())).getLastEvaluatedJavascript());
  }
}
