package com.tordelia.mtouchstore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.sun.net.httpserver.HttpServer;
import com.tordelia.mtouchstore.Lib.Common;
import com.tordelia.mtouchstore.Lib.RequestApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

import stubs.ShopApi;

/** RequestApi and RequestApiForFile against the stand-in shop API, or a test's own answer. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    /**
     * Its bytes include a zero, a CRLF and two dashes, so a body that altered or split on
     * multipart-like bytes would fail the byte-for-byte comparison.
     */
    private static final byte[] PICTURE = {(byte) 0xFF, (byte) 0xD8, 0, '\r', '\n', '-', '-', 1, (byte) 0xFF, (byte) 0xD9};

    @Before
    public void setUp() throws Exception {
        ShopApi.start();
        StartApp.phone();
    }

    private static RequestApi.ResponseJson request(String method, String url, int storeIdx, String bluetoothId) throws Exception {
        Bundle args = new Bundle();
        args.putString("method", method);
        args.putString("url", url);
        args.putInt("storeIdx", storeIdx);
        args.putString("bluetoothId", bluetoothId);
        // get() waits for the background request to finish, so each call sees the previous
        // request's effect on Common.
        return (RequestApi.ResponseJson) new RequestApi(args).execute().get();
    }

    @Test
    public void theModelSettingsGoIntoCommonUnlessTheRssiIsZero() throws Exception {
        assertTrue(request("POST", "https://api.shop-service.example/android-rssi/SM-N900S", 0, "").result);
        assertEquals(-55, Common.modelRSSI);
        assertTrue(Common.old_model);
        assertFalse(Common.useFlagGroup);
        assertTrue(Common.onceScanGroup);

        // The second answer sets -60 and useFlagGroup; the third, for an unknown model, must leave
        // them as they were.
        request("POST", "https://api.shop-service.example/android-rssi/robolectric", 0, "");
        request("POST", "https://api.shop-service.example/android-rssi/unknown-phone", 0, "");
        assertEquals(-60, Common.modelRSSI);
        assertTrue(Common.useFlagGroup);
    }

    @Test
    public void theJsonSentAndTheRequestsNeverSent() throws Exception {
        HttpServer server = Answer.local();
        List<String> requests = Answer.on(server, "/", "{\"result\":true}");
        // Answer serves every path under "/", so "/terminal" reaches it.
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/terminal";

        assertTrue(request("POST", url, 0, "").result);
        assertTrue(request("PUT", url, 5, "0C:61:CF:00:02:01").result);
        // GET is refused with this message; neither it nor the empty URL below reaches the server,
        // which is why only two requests are recorded.
        RequestApi.ResponseJson wrong = request("GET", url, 5, "");
        assertFalse(wrong.result);
        assertEquals("url is empty or wrong method", wrong.msg);
        assertFalse(request("POST", "", 5, "").result);

        assertEquals(2, requests.size());
        assertTrue(requests.get(0).startsWith("POST "));
        // Store index 0 and an empty bluetoothId leave store_id and bluetooth_id out of the POST
        // body, while term_no 0, term_type "P" and authed 1 are in it.
        assertFalse(requests.get(0).contains("store_id"));
        assertFalse(requests.get(0).contains("bluetooth_id"));
        for (String field : new String[]{"\"term_no\":0", "\"term_type\":\"P\"", "\"authed\":1"}) {
            assertTrue(requests.get(0).contains(field));
        }
        assertTrue(requests.get(1).startsWith("PUT "));
        assertTrue(requests.get(1).contains("\"store_id\":5"));
        assertTrue(requests.get(1).contains("\"bluetooth_id\":\"0C:61:CF:00:02:01\""));
    }

    private static String upload(Path picture) throws Exception {
        Bundle args = new Bundle();
        args.putString("filePath", picture.toString());
        args.putString("type", "image/jpeg");
        args.putString("x1", "11");
        args.putString("y2", "22");
        args.putString("direction", "left");
        // Returns the file name the server reported, or null when the upload fails.
        return (String) new RequestApiForFile(args).execute().get();
    }

    @Test
    public void anUploadedPictureComesBackAsTheNameItWasSavedUnder() throws Exception {
        String name = upload(Files.write(Files.createTempFile("picture", ".jpg"), PICTURE));
        assertArrayEquals(PICTURE, Files.readAllBytes(ShopApi.uploads.resolve(name)));
    }

    @Test
    public void theFormReachesTheServerTheLastNameWinsAndAFailureGivesNull() throws Exception {
        Path picture = Files.write(Files.createTempFile("picture", ".jpg"), PICTURE);
        HttpServer server = ShopApi.start();
        // The ShopApi upload handler is swapped for an Answer with two entries, so the result
        // shows which name wins; it is put back at the end.
        server.removeContext(ShopApi.UPLOAD_PATH);
        List<String> requests = Answer.on(server, ShopApi.UPLOAD_PATH, "[{\"out_filename\":\"a.jpg\"},{\"out_filename\":\"b.jpg\"}]");
        String last = upload(picture);
        server.removeContext(ShopApi.UPLOAD_PATH);
        // With no handler on the path the upload fails and yields null.
        String failed = upload(picture);
        server.createContext(ShopApi.UPLOAD_PATH, ShopApi::upload);

        assertEquals("b.jpg", last);
        assertNull(failed);
        // x2 is never set by upload yet is expected as "0"; the picture goes as part "picture[]"
        // with the file name "image.jpg".
        for (String part : new String[]{"x1\"\r\n11", "x2\"\r\n0", "y2\"\r\n22", "direction\"\r\nleft", "picture[]\"; filename=\"image.jpg\"\r\n" + new String(PICTURE, "UTF-8")}) {
            String[] nameAndValue = part.split("\r\n", 2);
            // Any header lines may sit between the name line and the blank line before the value,
            // so a part's extra headers, such as a content type, don't break the match.
            Pattern sent = Pattern.compile("name=\"" + Pattern.quote(nameAndValue[0]) + "(\r\n[^\r\n]+)*\r\n\r\n" + Pattern.quote(nameAndValue[1]) + "\r\n");
            assertTrue(part, sent.matcher(requests.get(0)).find());
        }
    }
}
