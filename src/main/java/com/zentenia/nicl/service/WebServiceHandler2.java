package com.zentenia.nicl.service;

import android.content.Context;

import okhttp3.MultipartBody;

/**
 * WebServiceHandler for screens that show their own progress.
 */
public class WebServiceHandler2 extends WebServiceHandler {

    public WebServiceHandler2(Context context) {
        super(context);
    }

    public void postMultiPart(String url, MultipartBody.Builder builder) {
        send(url, builder.build(), false);
    }
}
