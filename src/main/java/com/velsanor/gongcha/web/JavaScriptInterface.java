/*
 * Forwards calls made by page JavaScript in a WebView to the native WebViewInterface given at
 * construction, and hands any returned token, location or GPS flag back to the script. Each method
 * carries @JavascriptInterface, which on Android 4.2 and later is what lets the page call a public
 * method once this object is registered with addJavascriptInterface.
 */
package com.velsanor.gongcha.web;

import android.webkit.JavascriptInterface;

public class JavaScriptInterface {
    /**
     * The one delegate every bridge method calls; it is set only in the constructor.
     */
    private WebViewInterface mInterface;

    public JavaScriptInterface(WebViewInterface webView){
        this.mInterface = webView;
    }

    /**
     * WebView runs these methods on its own background thread, not the main thread, so the
     * delegate receives them there.
     */
    @JavascriptInterface
    public void showToast(String toast){
        mInterface.showToast(toast);
    }

    @JavascriptInterface
    public void scanBarcode(String scanCode){
        // The argument passed from the page is not used.
        mInterface.scanBarcode("");
    }

    @JavascriptInterface
    public void requestContact(String requestContact){
        mInterface.requestContact(requestContact);
    }

    @JavascriptInterface
    public void shareGift(String giftInfo){
        mInterface.shareGift(giftInfo);
    }

    @JavascriptInterface
    public void goPreOrderPage(){
        mInterface.goPreOrderPage();
    }

    @JavascriptInterface
    public String getToken(){
       return mInterface.getToken();
    }

    @JavascriptInterface
    public String getLocation(){
        return mInterface.getLocation();
    }

    @JavascriptInterface
    public void setPushYn(String pushYn){
        mInterface.setPushYn(pushYn);
    }

    @JavascriptInterface
    public void setLoginInfo(String loginInfo){
        mInterface.setLoginInfo(loginInfo);
    }

    @JavascriptInterface
    public void setLogout(String logout){
        mInterface.setLogout(logout);
    }

    @JavascriptInterface
    public void setGeoLocationYn(String geoLocationYn){
        mInterface.setGeoLocationYn (geoLocationYn);
    }

    @JavascriptInterface
    public void openWeb (String linkUrl){
        mInterface.openWeb (linkUrl);
    }

    @JavascriptInterface
    public boolean getGPSYn(){
        return mInterface.getGPSYn();
    }
}
