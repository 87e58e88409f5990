/*
 * Hosts the bridge's web view, forcing dark night mode at start and covering it with a native
 * splash overlay until the first page load, a load error or a 20 s fallback. An incoming auth app
 * link becomes a site callback URL, held in pendingAuthTarget and in shared preferences, and is
 * loaded once the first page has loaded; restorePendingAuth recovers it after recreation if it is
 * under ten minutes old. Page scripts reach native code through NativeBridge for version, theme,
 * external sign-in and image saving, including blob downloads that the download listener fetches
 * back through the page.
 */
package online.lantadex.app;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.WebViewListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class MainActivity extends BridgeActivity {
  private static final String SITE = "https://app.example";
  private static final String APP_SCHEME = "online.lantadex.app";
  private static final String AUTH_PREFS = "lantadex_auth";
  private static final String KEY_PENDING = "pending_callback";
  private static final String KEY_PENDING_AT = "pending_callback_at";
  /**
   * 10 × 60 × 1000 = 600000 ms; restorePendingAuth discards a stored callback at least this old.
   */
  private static final long PENDING_MAX_AGE_MS = 10 * 60 * 1000L;
  /**
   * Fallback for when neither onPageLoaded nor onReceivedError fires; a later hideSplash call does
   * nothing once the overlay is gone.
   */
  private static final long SPLASH_MAX_MS = 20_000L;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private FrameLayout splashOverlay;
  private AnimatorSet splashAnimation;
  /**
   * Until the first page load, handleAppLink only stores the target and onPageLoaded loads it.
   */
  private boolean firstPageLoaded = false;
  /**
   * Callback URL waiting to be loaded; loadPendingAuth nulls it so it is loaded once.
   */
  private String pendingAuthTarget;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Set before super.onCreate so the first layout already uses dark mode; NativeBridge.setTheme
    // can switch it later.
    getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_YES);
    super.onCreate(savedInstanceState);
    WebView webView = getBridge().getWebView();
    webView.getSettings().setSupportMultipleWindows(false);
    webView.addJavascriptInterface(new NativeBridge(), "LantadexNative");
    webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
      // Only blob: downloads are handled; any other URL is ignored by this listener.
      if (url == null || !url.startsWith("blob:")) return;
      // The name always ends in .png, while the stored MIME type comes from the blob's own type,
      // falling back to image/png.
      String filename = "lantadex-slip-" + System.currentTimeMillis() + ".png";
      // Blob URLs are only readable inside the page, so fetch them there and pass the data URL to save()
      String script = "(async function(){try{var r=await fetch(" + jsString(url) + ");var b=await r.blob();var fr=new FileReader();fr.onloadend=function(){LantadexNative.save(fr.result," + jsString(filename) + ",b.type||'image/png');};fr.readAsDataURL(b);}catch(e){LantadexNative.failed(String(e));}})();";
      // Posted so the script is evaluated on the web view's thread.
      webView.post(() -> webView.evaluateJavascript(script, null));
    });
    showSplash();
    getBridge().addWebViewListener(new WebViewListener() {
      @Override
      public void onPageLoaded(WebView webView) {
        hideSplash();
        firstPageLoaded = true;
        // Loading the callback fires onPageLoaded again, which then finds pendingAuthTarget null
        // and returns.
        loadPendingAuth(webView);
      }

      @Override
      public void onReceivedError(WebView webView) {
        hideSplash();
      }

      @Override
      public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail) {
        // Returning true keeps the app process alive after the renderer dies; recreate builds a
        // fresh activity and web view.
        runOnUiThread(MainActivity.this::recreate);
        return true;
      }
    });
    // Runs before handleAppLink below, so a link in the launching intent replaces any restored
    // target.
    restorePendingAuth();
    handler.postDelayed(this::hideSplash, SPLASH_MAX_MS);
    getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
      @Override
      public void handleOnBackPressed() {
        WebView activeWebView = getBridge().getWebView();
        if (activeWebView != null && activeWebView.canGoBack()) {
          activeWebView.goBack();
        } else {
          // Disabling this callback first lets the dispatcher fall through to the next handler,
          // usually finishing the activity, instead of re-entering here; it is re-enabled right
          // after.
          setEnabled(false);
          getOnBackPressedDispatcher().onBackPressed();
          setEnabled(true);
        }
      }
    });
    handleAppLink(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    handleAppLink(intent);
  }

  private void handleAppLink(Intent intent) {
    if (intent == null || intent.getData() == null) return;
    Uri uri = intent.getData();
    if (!APP_SCHEME.equals(uri.getScheme()) || !"auth".equals(uri.getHost()) || !"/callback".equals(uri.getPath())) return;
    String query = uri.getEncodedQuery();
    String target = SITE + "/auth/callback?" + (query == null || query.isEmpty() ? "" : query + "&") + "native=1";
    // Removing the data makes a later handleAppLink on this same intent return at the null check.
    intent.setData(null);
    pendingAuthTarget = target;
    // Saved with a timestamp so restorePendingAuth can recover the target if the activity is
    // recreated before the page loads.
    getSharedPreferences(AUTH_PREFS, MODE_PRIVATE).edit().putString(KEY_PENDING, target).putLong(KEY_PENDING_AT, System.currentTimeMillis()).apply();
    if (firstPageLoaded) loadPendingAuth(getBridge().getWebView());
  }

  private void restorePendingAuth() {
    // A target already set in this instance takes precedence over the stored one.
    if (pendingAuthTarget != null) return;
    SharedPreferences preferences = getSharedPreferences(AUTH_PREFS, MODE_PRIVATE);
    String target = preferences.getString(KEY_PENDING, null);
    long savedAt = preferences.getLong(KEY_PENDING_AT, 0);
    // savedAt defaults to 0, so a target stored without a timestamp counts as expired.
    if (target != null && System.currentTimeMillis() - savedAt < PENDING_MAX_AGE_MS) {
      pendingAuthTarget = target;
    } else if (target != null) {
      preferences.edit().clear().apply();
    }
  }

  private void loadPendingAuth(WebView webView) {
    if (pendingAuthTarget == null || webView == null) return;
    String target = pendingAuthTarget;
    pendingAuthTarget = null;
    // Field and stored copy are cleared before loading, so the callback is loaded only once.
    getSharedPreferences(AUTH_PREFS, MODE_PRIVATE).edit().clear().apply();
    webView.post(() -> webView.loadUrl(target));
  }

  private int dp(float value) {
    // Converts density-independent pixels to whole pixels, e.g. 112 dp at density 2.0 gives 224
    // px.
    return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
  }

  private void showSplash() {
    splashOverlay = new FrameLayout(this);
    splashOverlay.setBackgroundColor(Color.parseColor("#090B0A"));
    // Clickable so touches on the overlay do not reach the web view beneath it.
    splashOverlay.setClickable(true);
    LinearLayout content = new LinearLayout(this);
    content.setOrientation(LinearLayout.VERTICAL);
    content.setGravity(Gravity.CENTER_HORIZONTAL);
    // Clipping is off here and on the overlay so the logo can rise 18 dp and grow 4% beyond its
    // bounds.
    content.setClipChildren(false);
    content.setClipToPadding(false);
    content.setPadding(0, dp(28), 0, 0);
    splashOverlay.setClipChildren(false);
    splashOverlay.setClipToPadding(false);
    ImageView logo = new ImageView(this);
    logo.setImageResource(R.drawable.mk_splash_logo);
    logo.setAdjustViewBounds(true);
    LinearLayout.LayoutParams logoLayout = new LinearLayout.LayoutParams(dp(112), dp(112));
    content.addView(logo, logoLayout);
    TextView caption = new TextView(this);
    caption.setText("Opening Lantadex");
    // #AARRGGBB form: the first byte is alpha, so the caption is partly transparent.
    caption.setTextColor(Color.parseColor("#ADF7F7F4"));
    caption.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
    caption.setTypeface(Typeface.DEFAULT_BOLD);
    LinearLayout.LayoutParams captionLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    captionLayout.topMargin = dp(18);
    content.addView(caption, captionLayout);
    FrameLayout.LayoutParams contentLayout = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
    splashOverlay.addView(content, contentLayout);
    // Added over the existing content at full size, so it hides the web view until removed.
    addContentView(splashOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    ObjectAnimator jump = ObjectAnimator.ofFloat(logo, View.TRANSLATION_Y, 0, -dp(18));
    ObjectAnimator scaleX = ObjectAnimator.ofFloat(logo, View.SCALE_X, 1f, 1.04f);
    ObjectAnimator scaleY = ObjectAnimator.ofFloat(logo, View.SCALE_Y, 1f, 1.04f);
    ObjectAnimator[] animations = new ObjectAnimator[] { jump, scaleX, scaleY };
    for (ObjectAnimator animation : animations) {
      // Each animator repeats forever, reversing every 550 ms, so the logo bobs until hideSplash
      // cancels the set.
      animation.setRepeatCount(ObjectAnimator.INFINITE);
      animation.setRepeatMode(ObjectAnimator.REVERSE);
      animation.setDuration(550);
    }
    splashAnimation = new AnimatorSet();
    splashAnimation.playTogether(jump, scaleX, scaleY);
    splashAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
    splashAnimation.start();
  }

  private void hideSplash() {
    runOnUiThread(() -> {
      // Page load, error and the timer can all call this; nulling the field first means only the
      // first call fades and removes the overlay.
      if (splashOverlay == null) return;
      final FrameLayout overlay = splashOverlay;
      splashOverlay = null;
      overlay.animate().alpha(0f).setDuration(250).withEndAction(() -> {
        if (splashAnimation != null) splashAnimation.cancel();
        // Removed only after the 250 ms fade finishes, together with stopping the bounce
        // animation.
        ViewGroup parent = (ViewGroup) overlay.getParent();
        if (parent != null) parent.removeView(overlay);
      }).start();
    });
  }

  private static String jsString(String value) {
    // Backslashes are escaped before quotes so the added escapes are not doubled; e.g. a'b becomes
    // 'a\'b'.
    return "'" + value.replace("\\", "\\\\").replace("'", "\\'") + "'";
  }

  private void toast(String message) {
    runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
  }

  /**
   * Exposed to page scripts as LantadexNative; these methods are not called on the UI thread, so
   * UI work goes through runOnUiThread or toast.
   */
  private class NativeBridge {
    @JavascriptInterface
    public String appVersion() {
      try {
        PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
        // getLongVersionCode exists from API 28; older releases use the int versionCode.
        long build = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
        return info.versionName + " (" + build + ")";
      } catch (Exception error) {
        // On any lookup failure the page gets an empty string.
        return "";
      }
    }

    @JavascriptInterface
    public void setTheme(String theme) {
      // Any value other than "light", including null, selects dark mode.
      final int requested = "light".equals(theme) ? AppCompatDelegate.MODE_NIGHT_NO : AppCompatDelegate.MODE_NIGHT_YES;
      runOnUiThread(() -> {
        if (getDelegate().getLocalNightMode() != requested) getDelegate().setLocalNightMode(requested);
      });
    }

    @JavascriptInterface
    public boolean openAuthUrl(String value) {
      Uri uri;
      try {
        uri = Uri.parse(value);
      } catch (Exception error) {
        return false;
      }
      String host = uri.getHost();
      // Only https URLs whose host ends in the fixed suffix and whose path starts with
      // /auth/v1/authorize are opened; any other value returns false.
      if (
        !"https".equals(uri.getScheme()) ||
        host == null ||
        !host.endsWith(".supabase.co") ||
        uri.getPath() == null ||
        !uri.getPath().startsWith("/auth/v1/authorize")
      ) return false;
      // Cookies are written to storage before the browser takes over.
      CookieManager.getInstance().flush();
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      // BROWSABLE limits the match to activities that accept links from a browser.
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      try {
        startActivity(intent);
        return true;
      } catch (ActivityNotFoundException error) {
        toast("No browser is available to sign in with Google");
        return false;
      }
    }

    @JavascriptInterface
    public void save(String dataUrl, String filename, String mimeType) {
      try {
        int comma = dataUrl.indexOf(',');
        // Everything after the first comma is decoded; with no comma indexOf gives -1 and the
        // whole string is decoded. Bad Base64 ends in the catch below.
        byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
        // Each character outside letters, digits, dot, underscore and hyphen becomes a hyphen,
        // e.g. "a b/c.png" becomes "a-b-c.png".
        String safeName = filename.replaceAll("[^A-Za-z0-9._-]", "-");
        // From API 29 the image goes into the shared media store under Pictures/Lantadex; older
        // releases write into the app's own external pictures directory.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          ContentValues values = new ContentValues();
          values.put(MediaStore.MediaColumns.DISPLAY_NAME, safeName);
          values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
          values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Lantadex");
          Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
          if (uri == null) throw new IllegalStateException("No media store");
          try (OutputStream output = getContentResolver().openOutputStream(uri)) {
            if (output == null) throw new IllegalStateException("No output stream");
            output.write(bytes);
          }
        } else {
          File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
          File file = new File(dir, safeName);
          try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(bytes);
          }
        }
        toast("Saved to Pictures/Lantadex");
      } catch (Exception error) {
        // Any failure in decoding, inserting or writing ends here with a single message.
        toast("Could not save image");
      }
    }

    @JavascriptInterface
    public void failed(String reason) {
      toast("Could not save image");
    }
  }
}
