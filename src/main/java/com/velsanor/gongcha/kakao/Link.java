/*
 * Plain data holder for the mobile-web and web URLs that a Content or Button opens.
 */
package com.velsanor.gongcha.kakao;

public class Link {
    String mobileWebUrl;
    String webUrl;
}
