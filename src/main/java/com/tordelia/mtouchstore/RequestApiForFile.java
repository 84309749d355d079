/*
 * Uploads an image file together with coordinate and direction fields as a multipart/form-data
 * POST on an AsyncTask background thread, and returns the output filename the server reports. The
 * constructor copies every value from a Bundle up front. doInBackground builds the form with
 * google-http-client, sends it, and reads the JSON array that comes back. Callers get the result
 * through the usual AsyncTask channels, such as get() or onPostExecute. Any network or parse
 * failure is only printed, so it shows up as a null result.
 */
package com.tordelia.mtouchstore;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpMediaType;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.http.MultipartContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.util.Key;
import com.google.api.client.util.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestApiForFile extends AsyncTask {
    private static final String MAIN_PAGE_URL = "files.example";
    private String filePath = "";
    private String type = "";
    private String x1 = "0";
    private String x2 = "0";
    private String y1 = "0";
    private String y2 = "0";
    private String width = "0";
    private String height = "0";
    private String direction = "";
    /**
     * All values are kept as strings. Missing keys fall back to "0" for the numeric fields and ""
     * for path, type and direction.
     */
    public RequestApiForFile(Bundle args) {
        filePath = args.getString("filePath", "");
        type = args.getString("type", "");
        x1 = args.getString("x1", "0");
        x2 = args.getString("x2", "0");
        y1 = args.getString("y1", "0");
        y2 = args.getString("y2", "0");
        width = args.getString("width", "0");
        height = args.getString("height", "0");
        direction = args.getString("direction", "");
    }

    /**
     * One static transport is shared by every task instance, so each upload reuses it rather than
     * creating a new one.
     */
    static final HttpTransport HTTP_TRANSPORT = new NetHttpTransport();

    //JSON 객체로 받을 데이터 설정
    public static class ResponseJson {
        @Key
        public String in_filename;
        @Key
        public String out_filename;
        @Key
        public String content_type;
        @Key
        public String out_thumbnail;
        @Key
        public long lengh;
    }

    public static class MtouchUrl extends GenericUrl {
        public MtouchUrl(String encodedUrl) {
            super(encodedUrl);
        }
    }

    @Override
    protected String doInBackground(Object[] params) {

        // The initializer does nothing, so requests go out with the library's default timeouts and
        // headers.
        HttpRequestFactory requestFactory = HTTP_TRANSPORT.createRequestFactory(new HttpRequestInitializer() {
            @Override
            public void initialize(HttpRequest httpRequest) {
            }
        });

        // A HashMap gives no fixed iteration order, so the form fields are sent in an order that
        // need not match the order of these puts.
        Map<String, String> parameters = Maps.newHashMap();
        parameters.put("x1", x1);
        parameters.put("x2", x2);
        parameters.put("y1", y1);
        parameters.put("y2", y2);
        parameters.put("width", width);
        parameters.put("height", height);
        parameters.put("direction", direction);

        // The boundary is a fixed string, so it must not occur inside any part's bytes or the
        // server will split the body in the wrong place.
        MultipartContent content = new MultipartContent()
                .setMediaType(new HttpMediaType("multipart/form-data").setParameter("boundary", "__END_OF_PART__"));


        for (String name : parameters.keySet()) {
            MultipartContent.Part part = new MultipartContent.Part(
                    new ByteArrayContent(null, parameters.get(name).getBytes()));
            part.setHeaders(new HttpHeaders().set(
                    "Content-Disposition", String.format("form-data; name=\"%s\"", name)));
            content.addPart(part);
        }

        // The file is read only when the request body is written. type becomes this part's content
        // type, and an empty filePath points at a file that cannot be read.
        FileContent fileContent = new FileContent(type, new File(filePath));
        MultipartContent.Part part = new MultipartContent.Part(fileContent);

        part.setHeaders(new HttpHeaders().set(
                "Content-Disposition",
                String.format("form-data; name=\"picture[]\"; filename=\"%s\"", "image.jpg")));
        content.addPart(part);

        String out_filename = null;
        try {
            String url = "https://" + MAIN_PAGE_URL + "/ajax/requestPostForFileForAnd.php";
            final MtouchUrl mtouchUrl = new MtouchUrl(url);
            HttpRequest request = requestFactory.buildPostRequest(mtouchUrl, content);
            // execute throws an IOException subclass for non-success HTTP statuses, which lands in
            // the outer catch and leaves the result null.
            String result = request.execute().parseAsString();
            Log.d("response", result);

            try {
                // The response must be a JSON array, and every element is expected to have
                // out_filename. The last element wins: [{"out_filename":"a"},{"out_filename":"b"}]
                // yields "b", and an empty array yields null.
                JSONArray ja = new JSONArray(result);
                for(int i = 0 ; i < ja.length(); i++) {
                    JSONObject jResponse = ja.getJSONObject(i);
                    out_filename = jResponse.getString("out_filename");
                    Log.d("response", out_filename);
                }
            } catch (JSONException e) {
                // A parse error partway through keeps whatever filename the earlier elements had
                // already set.
                e.printStackTrace();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // The value is null when the request failed, when nothing was parsed, or when the array
        // was empty.
        return out_filename;
    }

}
