/*
 * Plain data holder for a feed item's title, image URL, description and Link.
 */
package com.velsanor.gongcha.kakao;

public class Content {
    String title;
    String imageUrl;
    String description;

    Link link;
}
