/*
 * Robolectric tests that drive the home activity the way a user would and then assert on the
 * shadows of its WebView, download manager, toasts and started activities. The static helpers near
 * the top are also pulled into ScreensTest by a static import, so changing their signatures
 * affects both classes. Time moves only through idle, which advances the main looper's clock.
 * Checks that depend on delayed work, such as the progress bar hiding or timed reloads, therefore
 * idle first. Each test builds its own activity through home or start.
 */
package com.raltemex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.raltemex.Home.MainActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Drives the app as its user does, from the home screen: taps, keys, gestures and answers. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
  /**
   * The page the tests treat as the dashboard. dashboardAloneReloadsEachMinuteWhileResumed shows
   * that following it starts the periodic reloads.
   */
  static final String DASHBOARD = "https://app.example/crm/user/dashboard";

  /**
   * Advances the paused main looper's clock by ms and runs every task that falls due by then.
   * idle(0) runs only what is already due.
   */
  static void idle(long ms) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /**
   * Builds whichever activity the intent's component names and takes it through create, start and
   * resume. The cast trusts the caller's T, and an intent without a component throws a
   * NullPointerException here.
   */
  static <T extends Activity> T start(Intent intent) throws Exception {
    Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
    return Robolectric.buildActivity(type, intent).setup().get();
  }

  static MainActivity home() {
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Taps the view and returns the intent of the activity that the tap started, if any. */
  static Intent tap(Activity a, int id) {
    // performClick runs the listener at once, so any activity it starts is already recorded.
    // Reading it also removes it, and null comes back when nothing was started.
    a.findViewById(id).performClick();
    return shadowOf(a).getNextStartedActivity();
  }

  /** Answers the activity's last permission request, which must have asked for this one. */
  static void answer(Activity a, String permission, int... results) {
    // Only the most recent request is returned, and only its first permission is compared.
    PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
    assertEquals(permission, asked.requestedPermissions[0]);
    // Returning the recorded request code and the results lets the activity's own handler run as
    // if the system dialog had closed. An empty results array stands for a cancelled dialog.
    a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, results);
  }

  static ShadowDownloadManager downloads(Activity a) {
    return shadowOf((DownloadManager) a.getSystemService(Context.DOWNLOAD_SERVICE));
  }

  static ShadowWebView web(Activity a) {
    return shadowOf((WebView) a.findViewById(R.id.webView));
  }

  static void follow(Activity a, String url) {
    // Calls the client's shouldOverrideUrlLoading directly, as a tapped link would. The tests
    // therefore see the client's own handling, and the boolean it returns is ignored.
    web(a).getWebViewClient().shouldOverrideUrlLoading(a.findViewById(R.id.webView), url);
  }

  static void pull(Activity a) throws Exception {
    ViewGroup refresh = a.findViewById(R.id.refresh_lout);
    // Drags down at x 50, from y 10 through 100 to 400, then lifts at 400. That is a 390-pixel
    // pull.
    for (int[] m : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 100},
        {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
      refresh.dispatchTouchEvent(MotionEvent.obtain(0, 0, m[0], 50, m[1], 0));
    }
    // Lets the spinner's animation play out before it is ended by hand below.
    idle(1000);
    // Robolectric runs the spinner's animation but never calls the spinner's onAnimationEnd,
    // where the layout starts the refresh: end it as the last drawn frame would.
    Method end = View.class.getDeclaredMethod("onAnimationEnd");
    // onAnimationEnd is protected on View, so it can only be called from here through reflection.
    end.setAccessible(true);
    end.invoke(refresh.getChildAt(1)); // the spinner, added after the page
  }

  static void back(Activity a, int action) {
    // Sends a single back key event with the given action and idles, so the animations it starts
    // finish before assertions. Tests pick down or up because the home activity is expected to
    // treat them differently.
    a.dispatchKeyEvent(new KeyEvent(action, KeyEvent.KEYCODE_BACK));
    idle(1000);
  }

  /** The start: prints the page that the launcher activity loads and saves target/launch.png. */
  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void launcherActivityLoadsTheCrmSite() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    // Starting from the package's launch intent also checks which activity the manifest marks as
    // the launcher.
    Activity a = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    idle(1000);
    System.out.println("Loaded " + web(a).getLastLoadedUrl());
    View root = a.getWindow().getDecorView();
    // setup has laid out the decor view, so its size sets the screenshot's size. NATIVE graphics
    // mode makes draw paint real pixels.
    Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(shot));
    // The relative path needs a target directory under the working directory; otherwise the stream
    // throws.
    try (FileOutputStream out = new FileOutputStream("target/launch.png")) {
      shot.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    assertEquals("https://app.example/crm/", web(a).getLastLoadedUrl());
    WebSettings settings = ((WebView) a.findViewById(R.id.webView)).getSettings();
    assertTrue(settings.getJavaScriptEnabled() && settings.getDomStorageEnabled() && settings.getUseWideViewPort());
    assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
    assertTrue(web(a).getWebViewClient() instanceof MainActivity.myWebClient);
    assertTrue(web(a).getWebChromeClient() instanceof MainActivity.myChromeClient);
  }

  @Test
  public void followedLinkStaysInWebViewUntilPageFinishes() {
    MainActivity a = home();
    SwipeRefreshLayout refresh = a.findViewById(R.id.refresh_lout);
    // The refresh spinner is switched on here so the test can show that finishing the followed
    // page also clears it.
    refresh.setRefreshing(true);
    web(a).performSuccessfulPageLoadClientCallbacks();
    follow(a, DASHBOARD);
    assertEquals(View.VISIBLE, a.findViewById(R.id.progressBar).getVisibility());
    assertEquals(DASHBOARD, web(a).getLastLoadedUrl());
    // Runs what is already posted. The progress bar is expected visible before this and gone after
    // it.
    idle(0);
    assertEquals(View.GONE, a.findViewById(R.id.progressBar).getVisibility());
    assertFalse(refresh.isRefreshing());
  }

  @Test
  public void backKeyCollapsesMenuThenGoesBackInHistoryThenLeaves() {
    MainActivity a = home();
    tap(a, R.id.menu_button);
    idle(1000);
    // History is made available before the first press, so that press shows collapsing the menu
    // takes priority over going back.
    web(a).setCanGoBack(true);
    back(a, KeyEvent.ACTION_DOWN);
    assertEquals(BottomSheetBehavior.STATE_COLLAPSED, a.getBottomSheetBehavior().getState());
    assertEquals(0, web(a).getGoBackInvocations());
    back(a, KeyEvent.ACTION_DOWN);
    assertEquals(1, web(a).getGoBackInvocations());
    web(a).setCanGoBack(false);
    back(a, KeyEvent.ACTION_DOWN);
    assertFalse(a.isFinishing());
    back(a, KeyEvent.ACTION_UP);
    assertTrue(a.isFinishing());
  }

  @Test
  public void pullToRefreshReloadsThePage() throws Exception {
    MainActivity a = home();
    pull(a);
    assertEquals(1, web(a).getReloadInvocations());
  }

  @Test
  public void dashboardAloneReloadsEachMinuteWhileResumed() {
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    String profile = "https://app.example/crm/user/profile";
    follow(c.get(), profile);
    // A minute on a page that is not the dashboard brings no reload.
    idle(60_000);
    assertEquals(0, web(c.get()).getReloadInvocations());
    follow(c.get(), DASHBOARD);
    // Two minutes on the dashboard at one reload a minute gives 2.
    idle(120_000);
    assertEquals(2, web(c.get()).getReloadInvocations());
    c.pause();
    // While paused, three minutes pass and no reload happens.
    idle(180_000);
    assertEquals(2, web(c.get()).getReloadInvocations());
    c.resume();
    web(c.get()).setCanGoBack(true);
    back(c.get(), KeyEvent.ACTION_DOWN); // back to the profile, which the WebView then finishes
    web(c.get()).getWebViewClient().onPageFinished(c.get().findViewById(R.id.webView), profile);
    // After resuming, one more reload falls within this minute, making 3, even though the last
    // page finished is the profile.
    idle(60_000);
    assertEquals(3, web(c.get()).getReloadInvocations());
  }

  @Test
  public void storagePermissionIsAskedAtStartAndDenialIsShown() {
    // setup alone makes the activity ask for storage access, so the answer needs no tap first.
    answer(home(), Manifest.permission.READ_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
    assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void menuButtonExpandsSheetAndTouchOutsideCollapsesIt() {
    MainActivity a = home();
    tap(a, R.id.menu_button);
    idle(1000);
    assertEquals(BottomSheetBehavior.STATE_EXPANDED, a.getBottomSheetBehavior().getState());
    Rect sheet = new Rect();
    a.findViewById(R.id.main_bottomsheet).getGlobalVisibleRect(sheet);
    // Touches one pixel above the sheet's top edge, at its horizontal centre, which is just
    // outside the sheet.
    a.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, sheet.centerX(), sheet.top - 1, 0));
    idle(1000);
    assertEquals(BottomSheetBehavior.STATE_COLLAPSED, a.getBottomSheetBehavior().getState());
  }

  @Test
  public void shareEntryOffersTheStoreLinkInAChooser() {
    Intent chooser = tap(home(), R.id.share_item);
    assertEquals("choose one", chooser.getStringExtra(Intent.EXTRA_TITLE));
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND + " text/plain", send.getAction() + " " + send.getType());
    assertEquals("Acme Corp", send.getStringExtra(Intent.EXTRA_SUBJECT));
    // Only the end of the text is checked: the store query for this build's application id,
    // followed by two newlines.
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=" + BuildConfig.APPLICATION_ID + "\n\n"));
  }

  @Test
  public void downloadFileEnqueuesOnlyWhileTheFileIsMissing() throws Exception {
    MainActivity a = home();
    a.downloadFile();
    // The first enqueued request; its destination is where the activity expects the file.
    String saved = shadowOf(downloads(a).getRequest(0)).getDestination().getPath();
    assertTrue(saved.endsWith("/Download/ftmdatafile000232330002323000.pdf"));
    // Creating the file makes the next call find it. createNewFile returns false if a file was
    // left there earlier.
    assertTrue(new File(saved).createNewFile());
    a.downloadFile();
    // Still 1, so the second call enqueued nothing.
    assertEquals(1, downloads(a).getRequestCount());
  }
}
