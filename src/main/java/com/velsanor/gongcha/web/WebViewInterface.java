/*
 * Declares the native actions behind the WebView bridge; JavaScriptInterface has a method of the
 * same name and signature for each one and forwards to it.
 */
package com.velsanor.gongcha.web;

public interface WebViewInterface {
    public void showToast(String toast);
    public void scanBarcode(String scanCode);
    public void requestContact(String requestContact);
    public void shareGift(String giftInfo);
    public void goPreOrderPage();
    /**
     * Values from the getters are handed back to the calling page script.
     */
    public String getToken();
    public String getLocation();
    public void setPushYn (String pushYn);
    public void setLoginInfo(String loginInfo);
    public void setLogout(String logout);
    public void setGeoLocationYn (String geoLocationYn);
    public void openWeb (String linkUrl);
    public boolean getGPSYn();
}
