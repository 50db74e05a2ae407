/*
 * Data holder implementing the Kakao SDK DefaultTemplate, grouping object type, Content, Social
 * counts and Buttons.
 */
package com.velsanor.gongcha.kakao;

import com.kakao.sdk.template.model.DefaultTemplate;

import java.util.List;

public class FeedTemplate implements DefaultTemplate {
    String object_type;

    Content content;

    Social social;

    List<Button> buttons;

}
