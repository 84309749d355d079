/*
 * An AsyncTask that reads the HTTP method, URL and payload fields from a Bundle. In doInBackground
 * it sends them as a JSON body with Google HTTP Client and parses the reply into ResponseJson.
 * Only POST or PUT with a non-empty URL is sent; any other input returns a locally built
 * ResponseJson with result false. When the URL is the android-rssi endpoint and the reply has a
 * nonzero rssi, the reply values are copied into Common's static flags for other code to read.
 */
package com.tordelia.mtouchstore.Lib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.http.json.JsonHttpContent;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.JsonObjectParser;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class RequestApi extends AsyncTask {
    /**
     * Static, so one transport and one JSON factory are shared by every task instance.
     */
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();
    static final JsonFactory JSON_FACTORY = new JacksonFactory();

    private String method;
    private String url;
    private int storeIdx;
    private String bluetoothId;
    private long terminalNumber;
    private String terminalType;
    private int authed;

    /**
     * Missing keys fall back to defaults: empty strings, 0, terminal type "P" and authed 1.
     */
    public RequestApi(Bundle args) {
        this.method = args.getString("method", "");
        this.url = args.getString("url", "");
        this.storeIdx = args.getInt("storeIdx", 0);
        this.bluetoothId = args.getString("bluetoothId", "");
        this.terminalNumber = args.getInt("terminalNumber", 0);
        this.terminalType = args.getString("terminalType", "P");
        this.authed = args.getInt("authed", 1);
    }

    @Override
    protected RequestApi.ResponseJson doInBackground(Object[] params) {

        // Each built request gets a JsonObjectParser so that parseAs can map the JSON body onto
        // ResponseJson's @Key fields.
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest request) {
                request.setParser(new JsonObjectParser(JSON_FACTORY));
            }
        });

        HttpRequest request = null;

        ResponseJson responseJson = new ResponseJson();

        // The method check is case-sensitive, so "post" goes to the else branch and no request is
        // sent.
        if (this.url.length() >= 1 && (this.method.equals("POST") || this.method.equals("PUT"))) {
            MtouchUrl mtouchUrl = new MtouchUrl(this.url);

            try {
                Map<String, Object> json = new HashMap<String, Object>();
                // store_id and bluetooth_id are left out when 0 or empty, while term_no, term_type
                // and authed are always sent; with all defaults the body is
                // {"term_no":0,"term_type":"P","authed":1}.
                if (storeIdx != 0)
                    json.put("store_id", this.storeIdx);

                if (bluetoothId.length() > 0)
                    json.put("bluetooth_id", this.bluetoothId);

                json.put("term_no", this.terminalNumber);

                json.put("term_type", this.terminalType);

                json.put("authed", this.authed);

                HttpContent content = new JsonHttpContent(new JacksonFactory(), json);

                if (this.method.equals("POST")) request = requestFactory.buildPostRequest(mtouchUrl, content);
                else if (this.method.equals("PUT")) request = requestFactory.buildPutRequest(mtouchUrl, content);

                request.getHeaders().setContentType("application/json");
                request.getHeaders().setAcceptEncoding("gzip");

                // By default execute throws an IOException for a non-2xx status, which lands in
                // the catch below.
                responseJson = request.execute().parseAs(ResponseJson.class);

                Log.d("MTOUCH", "result : " + responseJson.result);
                Log.d("MTOUCH", "msg : " + responseJson.msg);
                Log.d("MTOUCH", "error_code : " + responseJson.error_code);

                // The URL check ignores case, and an rssi of 0 counts as no value, so such a reply
                // leaves every Common field unchanged; because flags are only set to true, a later
                // reply of 0 never clears an earlier true.
                if (this.url.toLowerCase().contains("shop-service.example/android-rssi/") && responseJson.rssi != 0) {
                    Common.modelRSSI = responseJson.rssi;
                    if (responseJson.old_model == 1)
                        Common.old_model = true;
                    if (responseJson.use_flag == 1)
                        Common.useFlagGroup = true;
                    if (responseJson.once_scan == 1)
                        Common.onceScanGroup = true;
                    Log.d("MTOUCH", "responseJson rssi " + Common.modelRSSI);
                    Log.d("MTOUCH", "responseJson use_flag " + Common.useFlagGroup);
                    Log.d("MTOUCH", "responseJson old_model " + Common.old_model);
                    Log.d("MTOUCH", "responseJson once_scan " + Common.onceScanGroup);
                }

            } catch (IOException e) {
                // After a failure, the fresh ResponseJson is returned as is: result false, msg
                // null and every int 0.
                e.printStackTrace();
            }
        } else {
            // Matches Common's starting values (rssi -30, flags off) but does not write to Common.
            responseJson.msg = "url is empty or wrong method";
            responseJson.result = false;
            responseJson.old_model = 0;
            responseJson.once_scan = 0;
            responseJson.rssi = -30;
            responseJson.use_flag = 0;
        }
        return responseJson;
    }

    /**
     * The parser fills each field from the JSON key of the same name; keys missing from the reply
     * keep Java defaults (false, null, 0).
     */
    public static class ResponseJson {
        @Key
        public boolean result;
        @Key
        public String msg;
        @Key
        public int rssi;
        @Key
        public int old_model;
        @Key
        public int use_flag;
        @Key
        public int error_code;
        @Key
        public int once_scan;
    }

    /**
     * Wraps the encoded URL string as a GenericUrl so it can be passed to buildPostRequest and
     * buildPutRequest.
     */
    public static class MtouchUrl extends GenericUrl {
        public MtouchUrl(String encodedUrl) {
            super(encodedUrl);
        }
    }
}
