/*
 * Robolectric tests for the screens that the home menu opens. Each test taps a menu entry on a
 * fresh home activity, starts the intent that tap produced and checks the screen that results. It
 * reuses HomeTest's helpers for tapping, starting, idling, answering permission requests and
 * reading the download and WebView shadows. Three assertion helpers check what these screens
 * share: a back button that finishes the screen, a PDF screen whose overlay hides after a set
 * delay, and a download request with the expected id, title and file name.
 */
package com.raltemex;

import static com.raltemex.HomeTest.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import com.raltemex.AboutFTM.Main2Activity;
import com.raltemex.BankDetails.BankDetailsActivity;
import com.raltemex.PDFView.PDFViewerActivity;
import com.raltemex.TermsAndConditions.TermsAndCondActivity;
import de.number42.pdfview.PDFView;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The screens that the home screen's menu opens. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

  static void assertGoesBack(Activity screen) {
    // isFinishing becomes true as soon as finish is called, before the activity is destroyed.
    screen.findViewById(R.id.back_button).performClick();
    assertTrue(screen.isFinishing());
  }

  static void assertShows(Activity viewer, String asset, int overlayMs) {
    // getDocument is null until show() runs. A viewer that never shows a document fails here with
    // a NullPointerException.
    assertEquals(asset, ((PDFView) viewer.findViewById(R.id.pdfViewer)).getDocument().getFirst());
    View overlay = viewer.findViewById(R.id.rel_hide);
    // Starting the activity takes some frames of the clock: allow 100 ms either way.
    idle(overlayMs - 100);
    assertEquals(View.VISIBLE, overlay.getVisibility());
    // Example: for 4000 ms the overlay must still be visible at 3900 ms and gone by 4100 ms.
    idle(200);
    assertEquals(View.GONE, overlay.getVisibility());
  }

  static void assertDownloads(Activity viewer, String fileId, String title) {
    assertEquals("Downloading...", ShadowToast.getTextOfLatestToast());
    ShadowDownloadManager.ShadowRequest last =
        shadowOf(downloads(viewer).getRequest(downloads(viewer).getRequestCount() - 1));
    assertTrue(last.getUri().toString().endsWith("export=download&id=" + fileId));
    assertEquals(title, last.getTitle());
    // The path must be the Download directory, then the title, one or more digits and .pdf. For
    // example, a file named Legal Documents12.pdf matches.
    assertTrue(last.getDestination().getPath().matches(".*/Download/" + title + "\\d+\\.pdf"));
  }

  @Test
  public void aboutBankDetailsAndTermsShowTheirTextAndGoBack() throws Exception {
    // Each row holds a menu item id, the activity class its tap must start, and a string resource
    // whose text must be found in that screen.
    Object[][] screens = {{R.id.about_item, Main2Activity.class, R.string.about_text},
        {R.id.bank_item, BankDetailsActivity.class, R.string.bank_details_text},
        {R.id.terms_item, TermsAndCondActivity.class, R.string.terms_text}};
    for (Object[] s : screens) {
      Activity screen = start(tap(home(), (int) s[0]));
      assertEquals(s[1], screen.getClass());
      ArrayList<View> shown = new ArrayList<>();
      // FIND_VIEWS_WITH_TEXT matches views whose text contains the string, ignoring case. Exactly
      // one view must match.
      screen.getWindow().getDecorView().findViewsWithText(shown, screen.getString((int) s[2]), View.FIND_VIEWS_WITH_TEXT);
      assertEquals(1, shown.size());
      assertGoesBack(screen);
    }
  }

  @Test
  public void contactUsCallsOnceAllowedAndOpensWhatsapp() throws Exception {
    Activity c = start(tap(home(), R.id.contact_item));
    // Without the call permission, the tap starts the system permission request instead of a call.
    assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, tap(c, R.id.call_second).getAction());
    // The grant makes the activity place the call it held back, to the second number.
    answer(c, Manifest.permission.CALL_PHONE, PackageManager.PERMISSION_GRANTED);
    Intent call = shadowOf(c).getNextStartedActivity();
    assertEquals(Intent.ACTION_CALL + " tel:+15550100002", call.getAction() + " " + call.getData());
    // Once the app holds the permission, the next tap calls straight away with no request.
    shadowOf(c.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
    call = tap(c, R.id.call_first);
    assertEquals(Intent.ACTION_CALL + " tel:+15550100001", call.getAction() + " " + call.getData());
    Intent whatsapp = tap(c, R.id.whatsapp_button);
    assertEquals(Intent.ACTION_VIEW + " http://wa.me/15550100002", whatsapp.getAction() + " " + whatsapp.getData());
    assertGoesBack(c);
  }

  @Test
  public void callPermissionDeniedOrCancelledCallsNobody() throws Exception {
    Activity c = start(tap(home(), R.id.contact_item));
    tap(c, R.id.call_first);
    // The permission request started by the tap is cleared, so later reads see only intents caused
    // by the answers.
    shadowOf(c).clearNextStartedActivities();
    // A denial and an empty result, as from a cancelled dialog, must both show the same toast and
    // start nothing. The same request is answered twice because it is still the last one made.
    for (int[] results : new int[][] {{PackageManager.PERMISSION_DENIED}, {}}) {
      // Reset so the second round cannot pass on the first round's toast.
      ShadowToast.reset();
      answer(c, Manifest.permission.CALL_PHONE, results);
      assertEquals("Permission denied!!!", ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(c).getNextStartedActivity());
    }
  }

  @Test
  public void newsKeepsLinksWithProgressAndRefreshesOnPull() throws Exception {
    Activity n = start(tap(home(), R.id.news_item));
    assertEquals("https://www.news-portal.example/news", web(n).getLastLoadedUrl());
    web(n).performSuccessfulPageLoadClientCallbacks();
    follow(n, "https://www.news-portal.example/a");
    assertEquals(View.VISIBLE, n.findViewById(R.id.progressBar).getVisibility());
    assertEquals("https://www.news-portal.example/a", web(n).getLastLoadedUrl());
    // Runs the work already posted, after which the progress bar must be hidden.
    idle(0);
    assertEquals(View.GONE, n.findViewById(R.id.progressBar).getVisibility());
    pull(n);
    assertEquals(1, web(n).getReloadInvocations());
    assertGoesBack(n);
  }

  @Test
  public void eachPdfEntryShowsAndDownloadsItsDocument() throws Exception {
    // Each row holds the menu item, the asset the viewer must show, the overlay delay in ms, the
    // file id the download URL must end with, and the download title.
    Object[][] documents = {
        {R.id.tool_item, "ftm_official.pdf", 7000, "YOUR_BUSINESS_TOOL_FILE_ID", "Buisiness Tool Document"},
        {R.id.plan_item, "ftm_plans.pdf", 4000, "YOUR_BUSINESS_PLAN_FILE_ID", "Buisiness Plan Document"},
        {R.id.legal_item, "legal_official.pdf", 4000, "YOUR_LEGAL_FILE_ID", "Legal Documents"},
        {R.id.whatsapp_item, "ftm_whatsapp_share.pdf", 4000, "YOUR_GROUP_FILE_ID", "Join Acme Official group"},
        {R.id.agreement_item, "ftm_agreement.pdf", 4000, "YOUR_AGREEMENT_FILE_ID", "Agreement against investment"}};
    // Storage is granted up front, so every download tap enqueues at once instead of asking.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    for (Object[] d : documents) {
      Activity viewer = start(tap(home(), (int) d[0]));
      assertShows(viewer, (String) d[1], (int) d[2]);
      // Only the plan entry hides the share button; every other row expects it visible.
      int share = d[0].equals(R.id.plan_item) ? View.GONE : View.VISIBLE;
      assertEquals(share, viewer.findViewById(R.id.floating_sharewhatsapp).getVisibility());
      tap(viewer, R.id.download_button);
      assertDownloads(viewer, (String) d[3], (String) d[4]);
      assertGoesBack(viewer);
    }
  }

  @Test
  public void pdfShareSendsThePlanToWhatsapp() throws Exception {
    // The share is started from the tool entry's screen.
    Intent share = tap(start(tap(home(), R.id.tool_item)), R.id.floating_sharewhatsapp);
    assertEquals(Intent.ACTION_SEND + " application/pdf", share.getAction() + " " + share.getType());
    Context app = RuntimeEnvironment.getApplication();
    // The shared stream must match the plans asset byte for byte, not the tool screen's own
    // document.
    assertArrayEquals(app.getAssets().open("ftm_plans.pdf").readAllBytes(),
        app.getContentResolver().openInputStream(share.getParcelableExtra(Intent.EXTRA_STREAM)).readAllBytes());
    // The share is pinned to a single package.
    assertEquals("com.whatsapp", share.getPackage());
  }

  @Test
  public void pdfDownloadAsksForStorageFirst() throws Exception {
    Activity viewer = start(tap(home(), R.id.plan_item));
    tap(viewer, R.id.download_button);
    // A denial shows a toast and enqueues nothing.
    answer(viewer, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_DENIED);
    assertEquals("Permission Denied", ShadowToast.getTextOfLatestToast());
    assertEquals(0, downloads(viewer).getRequestCount());
    // A second tap asks again, and a grant lets the download go ahead with no further tap.
    tap(viewer, R.id.download_button);
    answer(viewer, Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
    assertDownloads(viewer, "YOUR_BUSINESS_PLAN_FILE_ID", "Buisiness Plan Document");
  }

  @Test
  public void pdfViewerOpenedWithoutTypeShowsAndDownloadsTheLegalDocument() throws Exception {
    // The intent carries no extras. The viewer is expected to fall back to the legal document both
    // for showing and for downloading.
    Activity viewer = start(new Intent(RuntimeEnvironment.getApplication(), PDFViewerActivity.class));
    assertShows(viewer, "legal_official.pdf", 4000);
    // Permission is granted only after the document is shown, so the tap below downloads at once.
    shadowOf(viewer.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    tap(viewer, R.id.download_button);
    assertDownloads(viewer, "YOUR_LEGAL_FILE_ID", "Legal Documents");
  }
}
