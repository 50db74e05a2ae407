/*
 * Hosts the app's web front end in a WebView and bridges it to native features: file and contact
 * picking, downloads, pop-up windows, push topics, location, sharing and back navigation.
 * onCreateView configures the WebView, installs the chrome and navigation clients, and loads the
 * address from the application singleton. Page scripts reach native code through the "App"
 * JavaScript interface. Native code answers by loading "javascript:" URLs that call global page
 * functions such as onReceivedContact, setOpenPage, didUpdateLocation and onDeviceToken. Pending
 * file-chooser callbacks, the single pop-up WebView and the last known location are kept in fields
 * shared by the callbacks.
 */
package com.velsanor.gongcha.web;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.webkit.WebSettingsCompat;

import com.velsanor.gongcha.GongChaApplication;
import com.velsanor.gongcha.Logger;
import com.velsanor.gongcha.MainActivity;
import com.velsanor.gongcha.R;
import com.velsanor.gongcha.SharedPrefData;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.kakao.sdk.link.LinkClient;
import com.kakao.sdk.link.model.LinkResult;
import com.velsanor.gongcha.kakao.FeedTemplate;

import java.net.URISyntaxException;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the WebViewInterface that bridge calls land on, and as the activity's back-key
 * listener while the fragment is resumed.
 */
public class WebFragment extends Fragment implements WebViewInterface, MainActivity.OnKeyBackPressedListener {

    /**
     * Request code for the image picker started by onShowFileChooser; onActivityResult uses it to
     * route the result to mFilePathCallback.
     */
    public final static int IMAGE_UPLOAD = 10002;
    private String mUrl;
    private WebView mWebview;
    private Context mContext;
    private View mLoading;
    private FrameLayout mContainer;
    /**
     * The one child WebView created for window.open-style requests; null when no pop-up is shown,
     * and it is laid over the main WebView inside mContainer.
     */
    private WebView mPopupWindow;
    /**
     * Last location passed to setLocation; getLocation reads it, so it stays null until the first
     * non-null location arrives.
     */
    private Location currentLocation;
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Callback handed over by onShowFileChooser; it must receive exactly one value (a result or
     * null) before the page can open another chooser.
     */
    private ValueCallback<Uri[]> mFilePathCallback;
    private String mCameraPhotoPath;
    private final static String TYPE_IMAGE = "image/*";

    public final static int INPUT_FILE_REQUEST_CODE = 99;

    boolean isLoading = false;

    public WebFragment() {
    }

    public static WebFragment newInstance() {
        WebFragment fragment = new WebFragment();
        return fragment;
    }

    /**
     * Builds the view, configures the WebView, wires the clients and the bridge, then starts
     * loading the start page; the fields set here are assumed non-null by every later method.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_webview, container, false);
        mContainer = view.findViewById(R.id.webview_frame);

        mContext = getContext();
        mWebview = view.findViewById(R.id.webView);
        mLoading = view.findViewById(R.id.view_loading);

        // Older WebView builds throw here, so the catch lets setup continue with the default
        // dark-mode behaviour.
        try {
            WebSettingsCompat.setForceDark(mWebview.getSettings(), WebSettingsCompat.FORCE_DARK_OFF);
        } catch (UnsupportedOperationException e) {
            // Installed WebView does not support forcing off-dark theme
        }

        mWebview.getSettings().setJavaScriptEnabled(true);

        // Together with multiple-window support, this makes window.open reach
        // UriChromeClient.onCreateWindow instead of replacing the current page.
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebview.getSettings().setSupportMultipleWindows(true);

        mWebview.getSettings().setDomStorageEnabled(true);

        mWebview.getSettings().setLoadWithOverviewMode(true);
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.getSettings().setDisplayZoomControls(false);
        mWebview.getSettings().setSupportZoom(false);
        mWebview.getSettings().setBuiltInZoomControls(false);
        // Every load goes to the network and ignores cached copies, so the page always shows
        // current server content.
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        // Compatibility mode lets some insecure subresources load inside secure pages, following
        // WebView's own rules for which kinds are allowed.
        mWebview.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        // Third-party cookies are allowed so embedded frames from other hosts, such as payment
        // pages, keep their sessions.
        cookieManager.setAcceptThirdPartyCookies(mWebview, true);

        mWebview.getSettings().setDisplayZoomControls(false);

        // Fixing text zoom at 100 percent keeps the page layout independent of the system
        // font-size setting.
        mWebview.getSettings().setTextZoom(100);

        mWebview.clearFormData();

        // Page scripts call native methods as window.App; the interface object receives this
        // fragment, so it can reach the WebViewInterface methods below.
        mWebview.addJavascriptInterface(new JavaScriptInterface(this), "App");

        mWebview.setWebChromeClient(new UriChromeClient());
        mWebview.setWebViewClient(new UriWebViewClient());

        // isLoading is set right after the request is issued; the loading overlay, not this flag,
        // is what openPage checks for readiness.
        mWebview.loadUrl(GongChaApplication.getInstance().getURL());
        isLoading = true;

        Logger.debug(String.format("loadUrl():%s", GongChaApplication.getInstance().getURL()));

        // Downloads the page starts are handed to the system DownloadManager, which shows progress
        // and a completion notification and saves into the public Downloads folder.
        mWebview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimeType,
                                        long contentLength) {

                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));

                request.setMimeType(mimeType);
                // The WebView's cookie for the URL is forwarded so the download runs with the same
                // session as the page.
                String cookie = CookieManager.getInstance().getCookie(url);
                request.addRequestHeader("cookie", cookie);
                request.addRequestHeader("User-Agent", userAgent);
                request.setDescription("Downloading file...");
                request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The same guessed name is used for the title and the saved file; for example, a
                // Content-Disposition naming report.pdf yields report.pdf in Downloads.
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                dm.enqueue(request);
                Toast.makeText(getContext(), "Downloading File", //To notify the Client that the file is being downloaded
                        Toast.LENGTH_LONG).show();

            }
        });

        // Only key-down events reach the back check; every other action is reported as consumed so
        // it is not processed twice.
        mWebview.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Returning true here swallows the key-up that follows each key-down.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return true;
                }

                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if(getActivity() != null)
                        getActivity().onBackPressed();
                }

                return false;
            }
        });
        return view;
    }

    /**
     * Registers as the activity's back listener only while visible, so back presses reach onBack
     * just for the resumed fragment.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(getActivity() != null) {
            MainActivity activity = (MainActivity) getActivity();
            activity.setOnKeyBackPressedListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if(getActivity() != null) {
            MainActivity activity = (MainActivity) getActivity();
            activity.setOnKeyBackPressedListener(null);
        }
    }

    /**
     * Loading a blank page first stops scripts and media on the current page before the fragment
     * goes away.
     */
    @Override
    public void onDestroy() {
        if(mWebview != null){
            mWebview.loadUrl("about:blank");
        }
        super.onDestroy();
    }

    /**
     * Handles both the image chooser (IMAGE_UPLOAD) and the contact picker; any other request code
     * is treated as a contact pick.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A cancelled chooser must still answer its callback with null, otherwise the page's file
        // input stays blocked; a cancelled contact pick needs no reply.
        if(resultCode == Activity.RESULT_CANCELED){

            if(requestCode == IMAGE_UPLOAD){
                mFilePathCallback.onReceiveValue(null);
            }
            return;
        }

        // parseResult turns the returned intent into a Uri array, and the callback is cleared
        // afterwards so it is answered only once.
        if(resultCode == Activity.RESULT_OK){
            if(requestCode == IMAGE_UPLOAD){
                if(resultCode == Activity.RESULT_OK) {
                    mFilePathCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, data));
                    mFilePathCallback = null;
                }
            }else{
                // Reads the chosen contact's display name and number from the first row of the
                // returned phone URI.
                ContentResolver cr = getContext().getContentResolver();
                Cursor c = cr.query(data.getData(), new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                c.moveToFirst();
                String name = c.getString(0);
                String phonenumber = c.getString(1);
                // Turns the country prefix into a leading zero for local format:
                // "+82-10-1234-5678" becomes "010-1234-5678", and "+821012345678" becomes
                // "01012345678".
                if(phonenumber.contains("+82-")){
                    phonenumber = phonenumber.replace("+82-","0");
                }else{
                    if(phonenumber.contains("+82")){
                        phonenumber = phonenumber.replace("+82","0");
                    }
                }
                c.close();
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("name", name);
                    jsonObject.put("phonenumber", phonenumber);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                //json data js로 넘기기, 해당 코드 실행하여 앱스크립트 펑션 호출(주의점 functionName 함수는 전역으로 선언되어야함)
                String result = jsonObject.toString();

                // quote() turns the JSON text into a JavaScript string literal, so the page's
                // global onReceivedContact gets one string argument that it must parse itself.
                mWebview.loadUrl("javascript:onReceivedContact(" + JSONObject.quote(result) + ");");

            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles pop-up windows, JavaScript dialogs, console output and file choosing for the main
     * WebView.
     */
    class UriChromeClient extends WebChromeClient {

        /**
         * Creates the child WebView that a window.open call asks for and hands it back through the
         * transport message, which is how WebView attaches new windows.
         */
        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            Logger.debug(String.format("isDialog:%s , resultMsg : %s",isDialog,resultMsg));
            // Any earlier pop-up is removed first, so at most one pop-up exists at a time.
            if (mPopupWindow != null) {
                mContainer.removeView(mPopupWindow);
                mPopupWindow.setWebChromeClient(null);
                mPopupWindow = null;
            }

            mPopupWindow = new WebView(getActivity());
            // The pop-up's own chrome client handles window.close from inside the pop-up by
            // detaching it and clearing mPopupWindow.
            mPopupWindow.setWebChromeClient(new WebChromeClient() {
                public void onCloseWindow(WebView window) {
                    super.onCloseWindow(window);
                    Logger.debug("call - popupWebView");
                    try {
                        mContainer.removeView(window);
                        window.setWebChromeClient(null);
                        mPopupWindow = null;
                    } catch (Exception e) {
                    }
                }

            });
            // On API 26 and above the pop-up reuses the main view's client, so links inside it
            // follow the same URL routing; older versions use a plain client.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mPopupWindow.setWebViewClient(view.getWebViewClient());
            else
                mPopupWindow.setWebViewClient(new WebViewClient());

            mPopupWindow.getSettings().setJavaScriptEnabled(true);

            mPopupWindow.getSettings().setSupportMultipleWindows(true);
            mPopupWindow.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            // Copying the main view's layout parameters makes the pop-up cover the same area.
            mPopupWindow.setLayoutParams(view.getLayoutParams());

            mContainer.addView(mPopupWindow);
            ((WebView.WebViewTransport) resultMsg.obj).setWebView(mPopupWindow);
            resultMsg.sendToTarget();
            return true;
        }

        /**
         * Called when the page closes a window; it detaches that view and forgets the pop-up
         * reference.
         */
        @Override
        public void onCloseWindow(WebView window) {
            super.onCloseWindow(window);
            Logger.debug("mWebView - called");
            mContainer.removeView(window);
            window.setWebChromeClient(null);
            mPopupWindow = null;
        }

        /**
         * Shows alert() as a native dialog that cannot be cancelled; the page's script stays
         * paused until OK calls confirm().
         */
        @Override
        public boolean onJsAlert(WebView view, String url, final String message, final JsResult result) {
            try {
                Logger.debug(String.format("url:%s,message:%s", url, message));
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.app_name)).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        result.confirm();
                    }
                }).setCancelable(false).create().show();
            } catch (Exception e) {
            }
            return true;
        }

        /**
         * Shows confirm() as a native dialog; OK resolves to true through confirm() and Cancel
         * resolves to false through cancel().
         */
        @Override
        public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
            try {
                Logger.debug(String.format("url:%s,message:%s", url, message));
                new AlertDialog.Builder(getActivity()).setTitle(getString(R.string.app_name)).setMessage(message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        result.confirm();
                    }
                }).setCancelable(false).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        result.cancel();
                    }
                }).create().show();
            } catch (Exception e) {
            }
            return true;
        }

        /**
         * Sends page console output to the app log; returning true keeps WebView from also logging
         * it.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
            Logger.debug(consoleMessage.message());
            return true;
        }


        /**
         * Every file input opens an image picker, whatever the page's accept types or multiple
         * flag; the result comes back through onActivityResult with IMAGE_UPLOAD.
         */
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            mFilePathCallback = filePathCallback;
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(TYPE_IMAGE);
            startActivityForResult(intent, IMAGE_UPLOAD);
            return true;
        }
    }

    /**
     * Latitude and longitude pair with both values starting at 0.
     */
    class LocationDto{
        double lat = 0;
        double lng = 0;

        public double getLat() {
            return lat;
        }

        public void setLat(double lat) {
            this.lat = lat;
        }

        public double getLng() {
            return lng;
        }

        public void setLng(double lng) {
            this.lng = lng;
        }
    }
    /**
     * Sends links to the right place: non-web schemes to other apps, other hosts to the browser,
     * and everything else stays in the view that asked.
     */
    class UriWebViewClient extends WebViewClient {

        /**
         * Returning true means this method handled the URL; returning false lets WebView load it
         * itself.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.debug(url);
            Intent intent = null;
            // Anything that is not http, https or javascript is treated as an app link, such as
            // payment or intent: URIs.
            if(!(url.startsWith("http://") || url.startsWith("https://") || url.startsWith("javascript:"))) {
                try {
                    // URI_INTENT_SCHEME parses intent: URIs into intents; plain custom schemes
                    // become an intent whose data is the URI.
                    intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                    Logger.debug("intent getDataString : " + intent.getDataString());
                } catch(URISyntaxException e) {
                    Logger.debug("URI syntax error : " + url + ":" + e.getMessage());
                    return false;
                }

                // Only the data string carries over into a fresh VIEW intent, so the package,
                // extras and component of the parsed intent are dropped.
                Uri uri = intent.getDataString() == null ? null : Uri.parse(intent.getDataString().trim());
                intent = new Intent(Intent.ACTION_VIEW, uri);

                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // With no app for an ispmobile link, WebView gets the URL back to handle on
                    // its own.
                    if(url.startsWith("ispmobile://")) {
                        return false;
                    }else if(url.startsWith("intent:")) {
                        try {
                            Intent excepIntent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                            String excepPackage = excepIntent.getPackage();
                            Logger.debug("excepIntent getPackage : " + excepPackage);
                            Intent intentMarket = new Intent(Intent.ACTION_VIEW);
                            intentMarket.setData(Uri.parse("market://search?q=" + excepPackage));
                            startActivity(intentMarket);
                            return true;
                        } catch (Exception ee) {
                            Logger.debug("INTENT:// 인입될시 예외 처리 오류 : " + ee);
                            return false;
                        }
                    }
                    Logger.debug("cannot start ......");
                    return false;
                }
            }else if(view == mWebview && !url.startsWith("javascript:")
                    && !Uri.parse(GongChaApplication.getInstance().getURL()).getHost().equalsIgnoreCase(Uri.parse(url).getHost())) {
                // Another site opens in the browser, away from the App bridge.
                openWeb(url);
                return true;
            }else {
                // Same-host pages, javascript: URLs and anything in the pop-up load in the view
                // that asked.
                view.loadUrl(url);
                return true;
            }
            // Reached only after an external activity started successfully, so the WebView does
            // not also try the URL.
            return true;
        }
        /**
         * Logs the error and then falls back to WebView's default handling of the certificate
         * problem.
         */
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

            Logger.debug("onReceivedSslError");
            super.onReceivedSslError(view, handler, error);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            Logger.debug("url=>"+url);
        }

        @Override
        public void onPageCommitVisible(WebView view, String url) {
            super.onPageCommitVisible(view, url);
        }

        /**
         * Once the site root has loaded, with or without a trailing slash, the page gets its
         * start-up values; the loading overlay is hidden after every page.
         */
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            Logger.debug("url=>"+url);
            if(url.equalsIgnoreCase("https://app.example")
                    || (url+"/").equalsIgnoreCase("https://app.example")
                    || url.equalsIgnoreCase("https://app.example/")
            ) {
                sendInitValues();
            }
            mLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Loads any URI in the main WebView, for example a deep link passed in by the activity.
     */
    public void goUri(Uri uri) {
        Logger.debug("uri=>"+uri);
        mWebview.loadUrl(uri.toString());
    }

    /**
     * Asks the page to open a screen. If the overlay is still up the page cannot run scripts yet,
     * so the request is saved under "open_url" and sendInitValues plays it later.
     */
    public void openPage(String page){
        if(page == null || page.isEmpty())
            return;
        try{
            Logger.debug(page);
            if(mLoading.isShown()) {
                SharedPrefData.putString(getContext(), "open_url", page);
                return;
            }
            // The page value sits between single quotes in the script, so for "event" the call is
            // javascript:setOpenPage('event');.
            final String url = String.format("javascript:setOpenPage('%s');",page);
            Logger.debug(url);
            mWebview.loadUrl(url);
        }catch (Exception e){
            Logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * Reloads the current page in the main view without touching the pop-up.
     */
    public void reload(){
        mWebview.reload();
    }


    /**
     * Runs on back presses from MainActivity and the WebView key listener; the checks run in order
     * and the first match decides.
     */
    public void onBack() {
        // An open pop-up is closed first, and the main page gets a postMessage with func
        // onPccResult and message '1' so it knows the pop-up was dismissed.
        if (mPopupWindow != null) {
            try {
                mContainer.removeView(mPopupWindow);
                mPopupWindow.setWebChromeClient(null);
                mPopupWindow = null;
                mWebview.loadUrl("javascript:window.postMessage({'func': 'onPccResult', 'message': '1'}, '*');");
                return;
            } catch (Exception ignore) { }
        }

        Logger.debug(mWebview.getUrl());

        // No history left means back would leave the app, so the user is asked to confirm exit.
        if (!mWebview.canGoBack()) {
            exitDialog();
        } else {

            // Back does nothing on pages away from the app's own host.
            if (mWebview.getUrl().indexOf("https://app.example") == -1) {
                return;
            }

            // Back does nothing on pages whose URL has both "easypay" and ".jsp" after the first
            // character.
            if (mWebview.getUrl().indexOf("easypay") > 0 && mWebview.getUrl().indexOf(".jsp") > 0) {
                return;
            }

            // On the site root, including its "#" and "#/" forms, back asks to exit instead of
            // navigating.
            if (mWebview.getUrl().equalsIgnoreCase("https://app.example")
            || mWebview.getUrl().equalsIgnoreCase("https://app.example/")
            || mWebview.getUrl().equalsIgnoreCase("https://app.example/#")
            || mWebview.getUrl().equalsIgnoreCase("https://app.example/#/")){
                exitDialog();
                return;
            }

            // On an error page the history is wiped and the root reloaded, so back cannot return
            // to the failed page.
            if (mWebview.getUrl().indexOf("error.html") > 0) {
                mWebview.clearHistory();
                mWebview.loadUrl("https://app.example");
            } else {
                // If the entry just before the current one is the root, back asks to exit instead
                // of returning to the home screen.
                WebBackForwardList backForwardList = mWebview.copyBackForwardList();
                int currentIndex = backForwardList.getCurrentIndex();
                if (currentIndex > 0) {
                    String backHistoryUrl = backForwardList.getItemAtIndex(currentIndex - 1).getUrl();
                    if(backHistoryUrl.equalsIgnoreCase("https://app.example")){
                        exitDialog();
                        return;
                    }
                }
                Logger.debug(String.format("onBack.canGoback(%s):url=%s", mWebview.canGoBack(), mWebview.getUrl()));

                // Back does nothing on payment and order-result pages, so the user cannot step
                // back into a finished payment.
                if (mWebview.getUrl().contains("/order/payprepaid/pay") || mWebview.getUrl().contains("/order/payprepaid/orderCompleted") 
                        || mWebview.getUrl().contains("/order/payprepaid/deliveryCompleted") || mWebview.getUrl().contains("/order/payprepaid/cancelCompleted")) {
                    return;
                }
                mWebview.goBack();
            }
        }
    }

    /**
     * Exit confirmation dialog; OK finishes the activity, and Cancel only closes the dialog.
     */
    private void exitDialog() {
        new AlertDialog.Builder(getContext()).setTitle(getString(R.string.app_name)).setMessage("종료하시겠습니까?").setPositiveButton(R.string.popup_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (getActivity() != null)
                    getActivity().finish();
            }
        }).setNegativeButton(R.string.popup_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        }).setCancelable(false).create().show();
    }

    /**
     * Pushes start-up state to the freshly loaded root page in this order: the queued page, the
     * push token, the current location, then the app version.
     */
    private void sendInitValues() {
        if (getActivity() == null || getContext() == null)
            return;

        String openPage = SharedPrefData.getString(getContext(), "open_url", "");
        if(openPage != null && !openPage.isEmpty()){
            try{
                Logger.debug(openPage);
                final String url = String.format("javascript:setOpenPage('%s');",openPage);
                Logger.debug(url);
                mWebview.loadUrl(url);
            }catch (Exception e){
                Logger.error(e.getLocalizedMessage());
            }finally {
                // The queued page is removed in finally, so it is used once even if loading the
                // script fails.
                SharedPrefData.remove(getContext(),"open_url");
            }
        }

        String token = SharedPrefData.getString(getActivity(), "fcm_token", "");
        if (token != null && !token.isEmpty()) {
            // The token is wrapped in double quotes, so the page's onDeviceToken gets it as a
            // string.
            final String script = "javascript:onDeviceToken(\"" + token + "\");";
            Logger.debug(script);
            try {
                mWebview.loadUrl(script);
            } catch (Exception e) {
                Logger.error(e.getLocalizedMessage());
            }
        }

        MainActivity mainActivity = (MainActivity) getActivity();

        // MainActivity's location goes through setLocation, which does nothing when it is still
        // null.
        setLocation(mainActivity.getCurrentLocation());

        String version = getVersion();
        if(version != null && !version.isEmpty()){
            try{
                Logger.debug(version);
                final String url = String.format("javascript:setVersion('%s');",version);
                Logger.debug(url);
                mWebview.loadUrl(url);
            }catch (Exception e){
                Logger.error(e.getLocalizedMessage());
            }
        }

    }

    /**
     * Returns the installed versionName, or an empty string when the package lookup fails, in
     * which case sendInitValues skips setVersion.
     */
    String getVersion(){
        PackageInfo pi = null;
        String versionName = "";
        try {
            pi = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * Deletes every WebView cookie; API 22 and above use the asynchronous remove and flush, while
     * older versions go through CookieSyncManager.
     */
    @SuppressWarnings("deprecation") // to clear WebView data
    public static void clearCookies(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            Logger.debug("Using clearCookies code for API >=" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            Logger.debug("Using clearCookies code for API <" + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    /**
     * The argument is parsed as it is, so it must carry its own scheme, for example
     * "tel:0212345678"; the dialer opens with the number filled in but does not place the call.
     */
    public void makeCall(String phoneNumber) {
        final Intent intent;
        try {
            intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(phoneNumber));
            startActivity(intent);
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * Shows nothing when the fragment is detached, since no activity is there to host the toast.
     */
    @Override
    public void showToast(String message) {

        if (getActivity() != null)
            Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();

    }

    @Override
    public void setLoginInfo(String message) {
        Logger.debug(message);
        if (message != null && !message.isEmpty()) {
        }
    }

    /**
     * "Y" turns on the push flag and subscribes to the event topic; any other value, including
     * null, turns it off and unsubscribes.
     */
    @Override
    public void setPushYn(String message) {
        if(getActivity() == null)
            return;
        if ("Y".equals(message)) {

            SharedPrefData.putBoolean(getActivity(), "is_push", true);

            FirebaseMessaging.getInstance().subscribeToTopic("gongcha_event").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    if(!task.isSuccessful())
                        Logger.debug("fail subscribe topic : gongcha_event");
                    else
                        Logger.debug("subscribe topic : gongcha_event");
                }
            });
        } else {

            SharedPrefData.putBoolean(getActivity(), "is_push", false);

            FirebaseMessaging.getInstance().unsubscribeFromTopic("gongcha_event").addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> task) {
                    Logger.debug("unsubscribe topic : gongcha_event");

                }
            });
        }

    }

    @Override
    public void setGeoLocationYn(String message) {

    }

    @Override
    public void setLogout(String logout) {

    }

    @Override
    public void openWeb(String url){
        if(url == null || url.isEmpty()) {
            return;
        }

        if(url.toLowerCase().startsWith("http")){

            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        }
    }

    /**
     * Reports whether location can be used: false without the fine-location permission, and on API
     * 23 and above also false when the GPS provider is off.
     */
    @Override
    public boolean getGPSYn(){
        int hasLocationPerm = ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION);
        if(hasLocationPerm == PackageManager.PERMISSION_DENIED){
            // Posting to the WebView runs the dialog on the UI thread, whatever thread calls this
            // method.
            mWebview.post(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("앱 권한 설정");
                    builder.setMessage("앱의 위치 정보 권한이 없습니다.\n위치 정보 권한을 활성화 해주세요.\n(앱 사용 중에만 허용 선택)");
                    builder.setPositiveButton("설정", new DialogInterface.OnClickListener(){
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                                    .setData(Uri.parse("package:"+mContext.getPackageName()));
                            startActivity(intent);
                            dialog.cancel();
                        }
                    });
                    builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    builder.show();
                }
            });
        }
        if(hasLocationPerm == PackageManager.PERMISSION_DENIED){
            return false;
        }
        // Below API 23 only the permission is checked, so true can come back while GPS is switched
        // off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
            if (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                mWebview.post(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                        builder.setTitle("설정");
                        builder.setMessage("현재 위치를 찾을 수 없습니다.\n위치서비스를 켜 주세요.");
                        builder.setPositiveButton("설정", new DialogInterface.OnClickListener(){
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                            }
                        });
                        builder.setNegativeButton("취소", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
                        builder.show();
                    }
                });
                return false;
            }
        }
        return true;
    }

    @Override
    public void scanBarcode(String barcode) {
        Logger.debug("");
    }

    /**
     * Opens the phone-contact picker with request code 0, which onActivityResult sends to its
     * contact branch; the data argument is not used.
     */
    @Override
    public void requestContact(String data) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setData(ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
        startActivityForResult(intent, 0);
    }

    /**
     * Turns the gift JSON into a FeedTemplate with Gson and sends it as a KakaoTalk link; when
     * KakaoTalk linking is unavailable nothing happens and the page is not told.
     */
    @Override
    public void shareGift(String giftInfo) {
        Logger.debug(giftInfo);
        Logger.debug("LinkClient.isKakaoLinkAvailable : " + LinkClient.getInstance().isKakaoLinkAvailable(getContext()));
        if(LinkClient.getInstance().isKakaoLinkAvailable(getContext())){
            GsonBuilder gsonBuilder = new GsonBuilder();

            Gson gson = gsonBuilder.create();

            FeedTemplate params = gson.fromJson(giftInfo, FeedTemplate.class);

            if(getActivity() != null)
            LinkClient.getInstance().defaultTemplate(getActivity(), params, new Function2<LinkResult, Throwable, Unit>() {
                @Override
                public Unit invoke(LinkResult linkResult, Throwable throwable) {

                    // On failure the toast says the KakaoTalk message could not be sent and that
                    // the paid gift should be cancelled.
                    if(throwable != null){
                        throwable.printStackTrace();
                        Logger.error(throwable.getLocalizedMessage());
                        Toast.makeText(getActivity(),"카카오톡 메시지 보내기에 실패하였습니다./결제된 선물은 취소해 주세요.",Toast.LENGTH_SHORT).show();
                    }else {
                        Logger.debug(linkResult.toString());
                        // On success the returned intent is started, which opens KakaoTalk to pick
                        // a recipient.
                        getActivity().startActivity(linkResult.getIntent());

                        if (linkResult.getWarningMsg() != null) {
                            linkResult.getWarningMsg().size();
                        }
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Walks the history from the newest entry toward the oldest, counting steps, and jumps back
     * when it meets the prepaid-order or gift page. Entries are [A, order, C, D]: at D cnt is 1
     * with no match, at C cnt is 2 with no match, at order cnt is 3 and matches, and going back 3
     * lands on A, the entry before the match. Index 0 is never checked, and nothing happens if
     * there is no match.
     */
    @Override
    public void goPreOrderPage() {
        mWebview.post(new Runnable() {
            @Override
            public void run() {
                int cnt = 1;
                WebBackForwardList backForwardList = mWebview.copyBackForwardList();
                for(int i = backForwardList.getSize()-1 ; i>0; i--) {
                    Logger.debug(String.format("[%d]%s",i, backForwardList.getItemAtIndex(i).getUrl()));
                    if(backForwardList.getItemAtIndex(i).getUrl().equalsIgnoreCase("https://app.example/order/payprepaid")
                    || backForwardList.getItemAtIndex(i).getUrl().equalsIgnoreCase("https://app.example/giftshop/gift")){

                        mWebview.goBackOrForward(-cnt);
                        break;
                    }else{
                        cnt++;
                    }
                }
            }
        });
    }

    /**
     * Returns the stored push token, or an empty string when the fragment is detached or none is
     * stored.
     */
    @Override
    public String getToken() {
        if (getActivity() != null) {
            return SharedPrefData.getString(getActivity(), "fcm_token", "");
        } else
            return "";
    }

    /**
     * Builds an object-literal string with single-quoted keys from the cached location, or an
     * empty string before any location has arrived.
     */
    @Override
    public String getLocation(){
        if(currentLocation != null) {
            return "{'lat':" + currentLocation.getLatitude() + ",'lng':" + currentLocation.getLongitude() + "}";
        }else{
            return "";
        }
    }

    /**
     * Sends a broadcast to the system settings widget provider when "gps" is missing from the
     * allowed-providers setting.
     */
    private void turnGPSOn(){
        String provider = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if(provider != null && !provider.contains("gps")){ //if gps is disabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            getContext().sendBroadcast(poke);
        }
    }

    /**
     * Sends the same settings-widget broadcast when "gps" is present in the allowed-providers
     * setting.
     */
    private void turnGPSOff(){
        String provider = Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);

        if(provider != null && provider.contains("gps")){ //if gps is enabled
            final Intent poke = new Intent();
            poke.setClassName("com.android.settings", "com.android.settings.widget.SettingsAppWidgetProvider");
            poke.addCategory(Intent.CATEGORY_ALTERNATIVE);
            poke.setData(Uri.parse("3"));
            getContext().sendBroadcast(poke);
        }
    }

    /**
     * Caches the location and passes it to the page; for latitude 37.5 and longitude 127.0 the
     * call is javascript:didUpdateLocation({'lat':37.5,'lng':127.0});.
     */
    public void setLocation(Location location){
        if(mWebview == null || location == null)
            return;
        currentLocation = location;
        final String script = "{'lat':"+location.getLatitude()+",'lng':"+location.getLongitude()+"}";
        mWebview.loadUrl("javascript:didUpdateLocation("+script+");");
    }


    /**
     * A shake reaches the page only while the main view shows the site root, with or without a
     * trailing slash.
     */
    public void onShakePhone() {
        if(mWebview!= null) {

            if(mWebview.getUrl() != null && (
                mWebview.getUrl().equalsIgnoreCase("https://app.example") ||
                (mWebview.getUrl()+"/").equalsIgnoreCase("https://app.example") ||
                mWebview.getUrl().equalsIgnoreCase("https://app.example/"))
            ) {

                mWebview.loadUrl("javascript:onShakePhone();");

            }
        }
    }
}
