package com.android.pushlocal;

/**
 * Extra keys written when a job is scheduled and read back when its notification is built.
 */
public class Constant {

    //Push key Index
    public static final String KEY_TYPE = "key_pish_index";

    //Push key Content
    public static final String KEY_CONTENT = "key_push_content";

    //Push key Package
    public static final String KEY_PACKAGE_NAME = "key_push_package_name";

    //Push key Title
    public static final String KEY_TITLE = "key_push_title";

}
