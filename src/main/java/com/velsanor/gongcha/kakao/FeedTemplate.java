package com.velsanor.gongcha.kakao;

import java.util.List;

/**
 * Groups a Content, Social counts and a list of Buttons, typed by object_type.
 */
public class FeedTemplate {
    String object_type;

    Content content;

    Social social;

    List<Button> buttons;

}
