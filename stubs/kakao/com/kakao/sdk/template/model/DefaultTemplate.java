/*
 * Stand-in for the Kakao SDK, which no registry here serves: the template type that the link
 * client takes. The app's own FeedTemplate implements it.
 */
package com.kakao.sdk.template.model;

public interface DefaultTemplate {
}
