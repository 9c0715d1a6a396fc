package com.zentenia.nicl.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.zentenia.nicl.customviews.DotLoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Posts forms to the server and hands the reply's body to the listener, off the UI thread. A
 * request that fails reaches the listener as {"status":"FAILED","message":...}.
 */
public class WebServiceHandler {
    private static final OkHttpClient client = new OkHttpClient();

    private final Context context;
    private WebServiceListener serviceListener;

    public WebServiceHandler(Context context) {
        this.context = context;
    }

    public void setServiceListener(WebServiceListener serviceListener) {
        this.serviceListener = serviceListener;
    }

    public void post(String url, FormBody.Builder builder, boolean showProgress) {
        send(url, builder.build(), showProgress);
    }

    public void postMultiPartWithStatus(String url, MultipartBody.Builder builder, boolean showProgress) {
        send(url, builder.build(), showProgress);
    }

    /** For screens that show their own progress. */
    public void postMultiPart(String url, MultipartBody.Builder builder) {
        postMultiPartWithStatus(url, builder, false);
    }

    private void send(String url, RequestBody body, boolean showProgress) {
        AlertDialog progress = null;
        if (showProgress && context instanceof Activity && !((Activity) context).isFinishing()) {
            progress = new DotLoadingDialog.Builder().setContext(context).build();
            progress.show();
        }
        final AlertDialog shown = progress;
        client.newCall(new Request.Builder().url(url).post(body).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(shown, failure(String.valueOf(e.getMessage())));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String text = response.body() != null ? response.body().string() : "";
                deliver(shown, text);
            }
        });
    }

    private void deliver(AlertDialog progress, String response) {
        if (progress != null) progress.dismiss();
        if (serviceListener != null) serviceListener.onResponse(response);
    }

    private static String failure(String message) {
        try {
            return new JSONObject().put("status", "FAILED").put("message", message).toString();
        } catch (JSONException e) {
            return "{\"status\":\"FAILED\"}";
        }
    }

    public static FormBody.Builder createBuilder(String[] keys, String[] values) {
        FormBody.Builder builder = new FormBody.Builder();
        for (int i = 0; i < keys.length; i++) {
            builder.add(keys[i], values[i] == null ? "" : values[i]);
        }
        return builder;
    }

    public static MultipartBody.Builder createMultiPartBuilder(String[] keys, String[] values) {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < keys.length; i++) {
            builder.addFormDataPart(keys[i], values[i] == null ? "" : values[i]);
        }
        return builder;
    }

    /** [0] the file's name, [1] its MIME type, guessed from the name. */
    public static String[] getFileNameAndType(String path) {
        String name = new File(path).getName();
        String type = URLConnection.guessContentTypeFromName(name);
        return new String[]{name, type != null ? type : "application/octet-stream"};
    }
}
