package com.calrador.saomiao.ui.utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 在线审核：把扫描码、场馆和入口发给检票服务器
 */
public class OKHttpUtil {
    /** The check-in server's address: the system property "checkin.url", else this machine. */
    public static final String URL_PROPERTY = "checkin.url";
    private static final String DEFAULT_URL = "http://localhost:8080/checkin";
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * Posts {"code", "venue", "entrance"} and returns the answer's body text.
     *
     * @throws IOException when the server can't be reached
     */
    public static String postSendDataJson(String code, String venue, String entrance) throws IOException {
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("venue", venue);
            json.put("entrance", entrance);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        Request request = new Request.Builder()
                .url(System.getProperty(URL_PROPERTY, DEFAULT_URL))
                .post(RequestBody.create(JSON, json.toString()))
                .build();
        try (Response response = client.newCall(request).execute()) {
            return response.body().string();
        }
    }
}
