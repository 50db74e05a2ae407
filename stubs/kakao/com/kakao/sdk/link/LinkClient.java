/*
 * Stand-in for the Kakao link SDK, which no registry here serves. KakaoTalk is another app on the
 * phone: this client checks that it is installed and builds the intent that hands it the
 * template as JSON.
 */
package com.kakao.sdk.link;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

import com.google.gson.Gson;
import com.kakao.sdk.link.model.LinkResult;
import com.kakao.sdk.template.model.DefaultTemplate;

import java.util.HashMap;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public class LinkClient {
    private static final String KAKAOTALK = "com.kakao.talk";
    private static final LinkClient INSTANCE = new LinkClient();

    public static LinkClient getInstance() {
        return INSTANCE;
    }

    public boolean isKakaoLinkAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(KAKAOTALK, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Calls back with the intent for KakaoTalk, or with the error when there is none to send to.
     */
    public void defaultTemplate(Context context, DefaultTemplate template, Function2<LinkResult, Throwable, Unit> callback) {
        if (template == null || !isKakaoLinkAvailable(context)) {
            callback.invoke(null, new IllegalStateException("KakaoTalk can't take this template"));
            return;
        }
        // Unlike the Kakao SDK, which has Kakao's server validate the template and returns its
        // warnings, this stub builds the link itself, so the warning map is always empty.
        Uri uri = new Uri.Builder().scheme("kakaolink").authority("send")
                .appendQueryParameter("template_json", new Gson().toJson(template)).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(KAKAOTALK);
        callback.invoke(new LinkResult(intent, new HashMap<String, String>()), null);
    }
}
