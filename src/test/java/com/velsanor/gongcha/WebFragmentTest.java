/*
 * Drives WebFragment, as hosted by MainActivity, from both sides. Bridge methods are called on the
 * App object as page script would call them. The WebViewClient, WebChromeClient and
 * DownloadListener the fragment installed are invoked as the engine would invoke them. Results are
 * read from started intents, toasts, the latest dialog, the download shadow and the scripts Page
 * recorded.
 */
package com.velsanor.gongcha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.ContactsContract;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The page's bridge calls and the page engine's callbacks, through MainActivity's WebFragment.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {MainScreen.Page.class, MainScreen.FileChooser.class})
public class WebFragmentTest {

    private final Application app = RuntimeEnvironment.getApplication();
    // Built once per test instance, already resumed when the test body starts.
    private final MainScreen screen = new MainScreen();

    private Intent started() {
        // Consumes the intent, so each call returns the next one started, or null when none is
        // left.
        return shadowOf(screen.activity).getNextStartedActivity();
    }

    private AlertDialog dialog() {
        // Idles first, so a dialog the fragment posted to the main thread gets shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void toastPushSettingAndOpenWeb() {
        screen.app.showToast("주문이 접수되었습니다");
        assertEquals("주문이 접수되었습니다", ShadowToast.getTextOfLatestToast());

        screen.app.setPushYn("N");
        // N stores false and Y stores true under is_push; the opposite defaults make each check
        // fail if nothing was written.
        assertFalse(SharedPrefData.getBoolean(app, "is_push", true));
        screen.app.setPushYn("Y");
        assertTrue(SharedPrefData.getBoolean(app, "is_push", false));

        screen.app.openWeb("https://app.example/notice");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://app.example/notice", view.getDataString());
        // An empty address is expected to start nothing.
        screen.app.openWeb("");
        assertNull(started());
    }

    @Test
    public void gpsWithoutPermissionShowsSettingsDialog() {
        // Without the location permission the bridge answers false, and the fragment shows the
        // settings dialog.
        assertFalse(screen.app.getGPSYn());
        assertEquals("앱 권한 설정", text(dialog(), androidx.appcompat.R.id.alertTitle));
    }

    /** The phone's contacts, as the picker hands one back. */
    public static class Contacts extends ContentProvider {
        /**
         * Answers every query with one row whose two values fill the requested columns in order;
         * MatrixCursor requires the projection to have exactly two columns.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[]{"홍길동", "+8210-1234-5678"});
            return cursor;
        }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void contactPickedReachesPage() {
        // Registering under the contacts authority routes the fragment's lookup of the picked
        // contact to this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        screen.app.requestContact("");
        Intent pick = started();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // Returns the pick as if a phone entry had been chosen; the fragment then reads the
        // contact from the provider.
        shadowOf(screen.activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, "1")));

        assertEquals(1, screen.page.scripts.stream().filter(script -> script.startsWith("onReceivedContact(")).count());
        String last = screen.page.scripts.get(screen.page.scripts.size() - 1);
        // The expected script passes the contact as JSON inside a quoted string, with the number's
        // leading +82 rewritten as 0.
        assertEquals("onReceivedContact(\"{\\\"name\\\":\\\"홍길동\\\",\\\"phonenumber\\\":\\\"010-1234-5678\\\"}\");", last);
    }

    @Test
    public void goPreOrderPageStepsBackToPageBeforePayPage() {
        screen.homeLoaded();
        for (String url : new String[]{"https://app.example/menu", "https://app.example/giftshop/gift",
                "https://app.example/order/cart", "https://app.example/order/payprepaid"}) {
            screen.page.getWebViewClient().shouldOverrideUrlLoading(screen.web, url);
        }
        screen.web.loadUrl("https://pay.example/card"); // a payment page, reached by a form post
        // History is now home, menu, gift, cart, payprepaid and the payment page; the expected
        // landing is cart, the entry before payprepaid.
        screen.app.goPreOrderPage();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://app.example/order/cart", screen.web.getUrl());
    }

    @Test
    public void linkToAnotherSiteOpensInBrowser() {
        screen.homeLoaded();
        // true means the fragment handled the link itself: a view intent for the other site starts
        // and the WebView stays on home.
        assertTrue(screen.page.getWebViewClient().shouldOverrideUrlLoading(screen.web, "https://event.example/coupon"));
        assertEquals("https://event.example/coupon", started().getDataString());
        assertEquals("https://app.example", screen.web.getUrl());
    }

    @Test
    public void popupWindowClosesOnBack() {
        FrameLayout frame = screen.activity.findViewById(R.id.webview_frame);
        int views = frame.getChildCount();
        Message message = new Handler(Looper.getMainLooper()).obtainMessage();
        // The engine hands onCreateWindow a message whose obj is a WebViewTransport, and the new
        // WebView is placed into it.
        message.obj = screen.web.new WebViewTransport();

        // The fragment is expected to add the popup WebView to the frame and fill the transport;
        // back is expected to remove it again.
        assertTrue(screen.page.getWebChromeClient().onCreateWindow(screen.web, false, true, message));
        assertEquals(views + 1, frame.getChildCount());
        assertTrue(((WebView.WebViewTransport) message.obj).getWebView() != null);

        screen.activity.onBackPressed();
        assertEquals(views, frame.getChildCount());
    }

    /** The page's side of a dialog; Robolectric's JsResult records a cancel instead. */
    private static class Answer implements JsResult.ResultReceiver {
        /**
         * Stays null until the JsResult completes, then holds true for a confirm and false for a
         * cancel.
         */
        Boolean confirmed;
        public void onJsResultComplete(JsResult result) {
            confirmed = result.getResult();
        }
    }

    @Test
    public void alertAndConfirmAnswerThePage() {
        WebChromeClient chrome = screen.page.getWebChromeClient();
        Answer alert = new Answer();
        chrome.onJsAlert(screen.web, "https://app.example", "품절되었습니다", new JsResult(alert));
        AlertDialog dialog = dialog();
        assertEquals("품절되었습니다", text(dialog, android.R.id.message));
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The positive button must confirm the alert, not merely close the dialog.
        assertTrue(alert.confirmed);

        JsResult confirm = new JsResult(new Answer());
        chrome.onJsConfirm(screen.web, "https://app.example", "취소하시겠습니까?", confirm);
        dialog().getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button is expected to cancel the confirm, which the JsResult shadow
        // records.
        assertTrue(shadowOf(confirm).wasCancelled());
    }

    @Test
    public void fileChooserHandsPickedImageToPage() {
        Uri[][] picked = new Uri[1][];
        screen.page.getWebChromeClient().onShowFileChooser(screen.web, uris -> picked[0] = uris, null);
        Intent chooser = started();
        assertEquals("image/*", chooser.getType());

        Uri image = Uri.parse("content://media/external/images/media/3");
        // The FileChooser shadow turns this OK result with data into a one-element array, which
        // reaches the callback.
        shadowOf(screen.activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(image));

        assertEquals(image, picked[0][0]);
    }

    @Test
    public void downloadMakesRequest() {
        // The arguments are the URL, user agent, content disposition, MIME type and length; one
        // DownloadManager request for that URL is expected.
        screen.page.getDownloadListener().onDownloadStart("https://app.example/files/menu.pdf", "WebView",
                "attachment; filename=menu.pdf", "application/pdf", 1024);
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.parse("https://app.example/files/menu.pdf"), shadowOf(shadowOf(downloads).getRequest(0)).getUri());
    }

    @Test
    public void intentLinkWithoutAppOpensStoreSearch() {
        // With activity checking on, startActivity throws for an intent that nothing resolves.
        // Only the store search is registered, so the wallet package's own intent cannot open.
        shadowOf(app).checkActivities(true);
        Intent search = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=com.example.wallet"));
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new android.content.pm.ActivityInfo();
        store.activityInfo.packageName = "com.android.vending";
        store.activityInfo.name = "Store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(search, store);

        assertTrue(screen.page.getWebViewClient().shouldOverrideUrlLoading(screen.web,
                "intent://pay#Intent;scheme=wallet;package=com.example.wallet;end"));

        assertEquals("market://search?q=com.example.wallet", started().getDataString());

        // The form without a host or scheme must reach the same store search.
        assertTrue(screen.page.getWebViewClient().shouldOverrideUrlLoading(screen.web,
                "intent:#Intent;package=com.example.wallet;end"));
        assertEquals("market://search?q=com.example.wallet", started().getDataString());
    }

    @Test
    public void shareGiftOpensKakaoTalk() {
        String gift = "{\"object_type\":\"feed\",\"content\":{\"title\":\"선물이 도착했어요\",\"imageUrl\":\"https://app.example/g.png\","
                + "\"link\":{\"mobileWebUrl\":\"https://app.example/gift/9\",\"webUrl\":\"https://app.example/gift/9\"}}}";
        // With the target package not installed, sharing starts nothing.
        screen.app.shareGift(gift);
        assertNull(started());

        PackageInfo kakaoTalk = new PackageInfo();
        kakaoTalk.packageName = "com.kakao.talk";
        shadowOf(app.getPackageManager()).installPackage(kakaoTalk);
        screen.app.shareGift(gift);

        Intent share = started();
        assertEquals("com.kakao.talk", share.getPackage());
        // The gift JSON is expected to travel in the template_json query parameter of the started
        // intent's data, keeping its title and link.
        String template = share.getData().getQueryParameter("template_json");
        assertTrue(template, template.contains("선물이 도착했어요") && template.contains("https://app.example/gift/9"));
    }
}
