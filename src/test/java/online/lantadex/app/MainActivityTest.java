/*
 * Robolectric tests drive MainActivity through its WebView client, download listener, back
 * dispatcher and the "LantadexNative" JavaScript interface, then read the results from shadows of
 * the WebView, activity, content resolver and toasts. Each test starts with launch, which builds
 * and sets up a fresh activity and stores it in the shared fields, so later helpers always act on
 * the most recent launch. Time-based behaviour is driven by idling the main looper rather than by
 * waiting. Page loads never finish by themselves here, so tests call pageFinished to fire the
 * client's onPageFinished for the last loaded URL.
 */
package online.lantadex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MainActivityTest.LoadedWebView.class, MainActivityTest.NoServiceWorkers.class })
public class MainActivityTest {
  // Expected start URL; callback URLs in the assertions are built on it, so deep links resolve
  // against this origin.
  private static final String SITE = "https://app.example";
  // Replaced on every launch; newIntent and recreation go through it, so after recreation
  // controller.get() can differ from activity.
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private WebView webView;

  /** What a device's WebView gives and Robolectric doesn't: every page has finished loading. */
  @Implements(WebView.class)
  public static class LoadedWebView extends ShadowWebView {
    /**
     * Fixed at 100 so any check of load progress sees a finished page even though no real page
     * loads.
     */
    @Implementation
    protected int getProgress() {
      return 100;
    }
  }

  /** Capacitor registers a service worker client while loading; this machine has no WebView provider. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    /**
     * Static getInstance is shadowed to return a stub whose settings are null and which ignores
     * the registered client, so loading does not need a WebView provider.
     */
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  // Runs before every test so any code that reads the current WebView package finds one installed.
  @Before
  public void installWebView() {
    PackageInfo info = new PackageInfo();
    info.packageName = "com.google.android.webview";
    info.versionName = "130.0.1";
    ShadowWebView.setCurrentWebViewPackage(info);
  }

  private void launch(Intent intent) {
    // setup() moves the activity through create, start and resume, so the start URL has already
    // been requested when this returns.
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
    webView = activity.getBridge().getWebView();
  }

  private static Intent link(String uri) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
  }

  // Runs main-looper tasks due within the given time; idle(0) runs only what is already posted,
  // such as work handed to the UI thread.
  private void idle(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  private WebViewClient client() {
    return shadowOf(webView).getWebViewClient();
  }

  // Fires onPageFinished for whatever URL was last loaded, then drains posted work so any URL
  // loaded in response is visible to lastUrl.
  private void pageFinished() {
    client().onPageFinished(webView, lastUrl());
    idle(0);
  }

  private String lastUrl() {
    return shadowOf(webView).getLastLoadedUrl();
  }

  // Finds the bridge method by name alone and invokes the first match, so overloads are not told
  // apart and arguments must fit that first method; setAccessible lets invoke work even when the
  // bridge class itself is not public.
  private Object call(String name, Object... args) throws Exception {
    Object bridge = shadowOf(webView).getJavascriptInterface("LantadexNative");
    for (Method method : bridge.getClass().getMethods()) {
      if (method.getName().equals(name)) {
        method.setAccessible(true);
        return method.invoke(bridge, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private boolean splashShown() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The splash is counted as shown while the content frame holds two children, the second being
    // the splash overlay above the web content.
    return content.getChildCount() == 2;
  }

  @Test
  public void launchLoadsSiteInDarkModeWithBridge() {
    launch(null);
    assertEquals(SITE, lastUrl());
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, activity.getDelegate().getLocalNightMode());
    assertNotNull(shadowOf(webView).getJavascriptInterface("LantadexNative"));
  }

  @Test
  public void splashShowsLogoAndCaptionUntilLoadErrorOrTimeout() {
    launch(null);
    // 18.5 s in, the splash is still up; at 21 s it is gone, so the timeout falls between the two.
    idle(18_500);
    assertTrue(splashShown());
    idle(2_500);
    assertFalse(splashShown());

    launch(null);
    ViewGroup content = activity.findViewById(android.R.id.content);
    // The overlay's first child is a container holding the logo image, then the caption text.
    ViewGroup splash = (ViewGroup) ((ViewGroup) content.getChildAt(1)).getChildAt(0);
    assertEquals(R.drawable.mk_splash_logo, shadowOf(((ImageView) splash.getChildAt(0)).getDrawable()).getCreatedFromResId());
    assertEquals("Opening Lantadex", ((TextView) splash.getChildAt(1)).getText().toString());
    pageFinished();
    idle(300);
    assertFalse(splashShown());

    launch(null);
    // Every call on this proxy answers false, so isForMainFrame reports a sub-frame error; even
    // that hides the splash.
    WebResourceRequest subFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebResourceRequest.class }, (proxy, method, args) -> false);
    client().onReceivedError(webView, subFrame, null);
    idle(300);
    assertFalse(splashShown());
  }

  @Test
  public void callbackBeforeFirstLoadIsLoadedOnceAfterIt() {
    // A custom-scheme link with host "auth" and path "/callback" is held until the first page
    // finishes, then loaded once as SITE + path + its query + "native=1".
    launch(link("online.lantadex.app://auth/callback?code=abc"));
    assertEquals(SITE, lastUrl());
    pageFinished();
    assertEquals(SITE + "/auth/callback?code=abc&native=1", lastUrl());
    webView.loadUrl(SITE + "/home");
    pageFinished();
    assertEquals(SITE + "/home", lastUrl());
  }

  @Test
  public void callbackAfterFirstLoadLoadsAtOnceAndOtherLinksAreIgnored() {
    launch(null);
    pageFinished();
    // Only the custom scheme with host "auth" and path "/callback" counts, so https, the "login"
    // host and the "other" path all leave the URL unchanged.
    controller.newIntent(link("https://auth/callback?code=abc"));
    controller.newIntent(link("online.lantadex.app://login/callback?code=abc"));
    controller.newIntent(link("online.lantadex.app://auth/other?code=abc"));
    idle(0);
    assertEquals(SITE, lastUrl());
    // With no query the flag becomes the whole query, giving "?native=1".
    controller.newIntent(link("online.lantadex.app://auth/callback"));
    idle(0);
    assertEquals(SITE + "/auth/callback?native=1", lastUrl());
  }

  @Test
  public void savedCallbackIsRestoredOnlyUnderTenMinutesOld() {
    SharedPreferences preferences = RuntimeEnvironment.getApplication().getSharedPreferences("lantadex_auth", 0);
    String target = SITE + "/auth/callback?code=abc&native=1";
    // A stored callback nine minutes old is still restored after the first page finishes.
    preferences.edit().putString("pending_callback", target).putLong("pending_callback_at", System.currentTimeMillis() - 9 * 60_000L).commit();
    launch(null);
    pageFinished();
    assertEquals(target, lastUrl());

    // At eleven minutes it is dropped instead, and both keys are removed, leaving the preferences
    // empty.
    preferences.edit().putString("pending_callback", target).putLong("pending_callback_at", System.currentTimeMillis() - 11 * 60_000L).commit();
    launch(null);
    pageFinished();
    assertEquals(SITE, lastUrl());
    assertTrue(preferences.getAll().isEmpty());
  }

  @Test
  public void openAuthUrlOpensOnlySupabaseAuthorizeInBrowser() throws Exception {
    launch(null);
    String url = "https://project.supabase.co/auth/v1/authorize?provider=google";
    // Only an https URL on a supabase.co subdomain with path /auth/v1/authorize opens; it is sent
    // as a browsable VIEW intent and the call answers true.
    assertEquals(true, call("openAuthUrl", url));
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    assertTrue(intent.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertEquals(url, intent.getDataString());

    assertEquals(false, call("openAuthUrl", "http://project.supabase.co/auth/v1/authorize"));
    // A host that merely contains the domain, plain http, or another path is refused without
    // starting anything.
    assertEquals(false, call("openAuthUrl", "https://supabase.co.evil.example/auth/v1/authorize"));
    assertEquals(false, call("openAuthUrl", "https://project.supabase.co/rest/v1/authorize"));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // Makes startActivity fail when nothing resolves the intent, so the refusal path with its
    // toast is exercised.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    assertEquals(false, call("openAuthUrl", url));
    assertEquals("No browser is available to sign in with Google", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void blobDownloadIsFetchedInPageAndOtherDownloadsIgnored() {
    launch(null);
    // A plain https download gets no fetch script; only blob: URLs are handled.
    shadowOf(webView).getDownloadListener().onDownloadStart("https://app.example/slip.png", "", "", "image/png", 1);
    idle(0);
    String before = shadowOf(webView).getLastEvaluatedJavascript();
    assertFalse(String.valueOf(before).contains("fetch("));
    shadowOf(webView).getDownloadListener().onDownloadStart("blob:https://app.example/it's", "", "", "image/png", 1);
    idle(0);
    String script = shadowOf(webView).getLastEvaluatedJavascript();
    // The single quote in the URL is escaped before being embedded in the quoted script string.
    assertTrue(script.contains("fetch('blob:https://app.example/it\\'s')"));
    assertTrue(script.contains("LantadexNative.save(fr.result,'lantadex-slip-"));
    assertTrue(script.contains("catch(e){LantadexNative.failed(String(e));}"));
  }

  @Test
  public void saveWritesImageThroughMediaStore() throws Exception {
    launch(null);
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // The shadow resolver's insert returns this URI, so everything the save writes lands in the
    // local stream.
    shadowOf(activity.getContentResolver()).registerOutputStream(Uri.parse("content://media/external/images/media/1"), output);
    call("save", "data:image/png;base64,aW1hZ2U=", "a b/c.png", "image/png");
    assertEquals("image", output.toString());
    ContentValues values = shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues();
    // Spaces and slashes in the suggested name each become a dash before it is used as the display
    // name.
    assertEquals("a-b-c.png", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
    assertEquals("image/png", values.getAsString(MediaStore.MediaColumns.MIME_TYPE));
    assertEquals("Pictures/Lantadex", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
    assertEquals("Saved to Pictures/Lantadex", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void saveOfBadDataAndFailedToastCouldNotSave() throws Exception {
    launch(null);
    // Base64 that cannot be decoded ends in the same toast that the page's failed callback shows.
    call("save", "data:image/png;base64,***", "a.png", "image/png");
    assertEquals("Could not save image", ShadowToast.getTextOfLatestToast());
    ShadowToast.reset();
    call("failed", "TypeError");
    assertEquals("Could not save image", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void setThemeSwitchesNightModeOnSameActivity() throws Exception {
    launch(null);
    call("setTheme", "light");
    idle(0);
    assertEquals(AppCompatDelegate.MODE_NIGHT_NO, activity.getDelegate().getLocalNightMode());
    // Any value other than "light", here "dusk", falls back to night mode.
    call("setTheme", "dusk");
    idle(0);
    assertEquals(AppCompatDelegate.MODE_NIGHT_YES, activity.getDelegate().getLocalNightMode());
    // The theme changes in place: the controller still holds the same, unfinished activity.
    assertSame(activity, controller.get());
    assertFalse(activity.isFinishing());
  }

  @Test
  public void appVersionAnswersManifestVersion() throws Exception {
    launch(null);
    // Answers versionName, then versionCode in parentheses.
    assertEquals("1.0 (1)", call("appVersion"));
  }

  @Test
  public void backGoesBackInWebViewElseFinishes() {
    launch(null);
    // With history available, back calls goBack once and leaves the activity open; without it,
    // back finishes the activity.
    shadowOf(webView).setCanGoBack(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(1, shadowOf(webView).getGoBackInvocations());
    assertFalse(activity.isFinishing());
    shadowOf(webView).setCanGoBack(false);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void rendererGoneRecreatesActivity() {
    launch(null);
    // The client reports the lost renderer as handled, and once posted work runs, the controller
    // holds a new activity instance.
    assertTrue(client().onRenderProcessGone(webView, null));
    idle(0);
    assertNotSame(activity, controller.get());
  }
}
