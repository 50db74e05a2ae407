/*
 * Plain data holder pairing a button title with its Link target.
 */
package com.velsanor.gongcha.kakao;

public class Button {
    String title;
    Link link;
}
