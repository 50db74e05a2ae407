/*
 * Plain data holder for a feed's comment, like and share counts.
 */
package com.velsanor.gongcha.kakao;

public class Social {
    int commentCount;
    int likeCount;
    int sharedCount;
}
