/*
 * Checks multipart uploads against a local StubServer. One test sends a file part, two text fields
 * and a Cookie header, then reads back what the server received for each part. The other test
 * registers a handler that answers 503 and expects a failed result that carries that status. The
 * listener keeps the last status code and bundle and appends each success flag. Each test blocks
 * on ServiceHost until a flag arrives before it asserts.
 */
package com.torlator.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.torlator.ServiceHost;
import com.torlator.tools.NetworkTools.BRMultipartPostDataParameter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import standin.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FileUploadServiceTest {
    /**
     * One success flag per finished upload; the tests wait for this list to become non-empty.
     */
    private final List<Boolean> results = new ArrayList<Boolean>();
    private int statusCode;
    private Bundle data;

    private final FileUploadService.FileUploadListener listener = new FileUploadService.FileUploadListener() {
        @Override
        public void onFileUploadResult(boolean status, int statusCode, Bundle data) {
            FileUploadServiceTest.this.statusCode = statusCode;
            FileUploadServiceTest.this.data = data;
            // Added last, so that statusCode and data are already assigned when a waiting test
            // sees the list become non-empty.
            results.add(status);
        }

        // Progress is ignored; these tests only look at the final result.
        @Override
        public void onFileUploadProgress(int requestId, float percent, long rate) {
        }
    };

    @Test
    public void uploadsFileWithFieldsAndCookie() throws Exception {
        StubServer server = StubServer.start();
        Context context = RuntimeEnvironment.getApplication();
        // The 40000 bytes count up and wrap every 256 (i = 300 stores 44), so a dropped, shifted
        // or reordered chunk makes the arrays differ.
        byte[] photo = new byte[40000];
        for (int i = 0; i < photo.length; i++) {
            photo[i] = (byte) i;
        }
        File file = new File(context.getCacheDir(), "photo.jpg");
        Files.write(file.toPath(), photo);

        BRMultipartPostDataParameter image = new BRMultipartPostDataParameter();
        image.fieldName = "mainImage";
        image.contentType = "image/jpeg";
        // The full path goes in as the file name; the server-side check below expects that same
        // string as the part's file name.
        image.fileName = file.getPath();
        List<BRMultipartPostDataParameter> parts = new ArrayList<BRMultipartPostDataParameter>();
        parts.add(image);
        HashMap<String, String> fields = new HashMap<String, String>();
        fields.put("title", "Tracker");
        fields.put("tags", "robot");
        HashMap<String, String> headers = new HashMap<String, String>();
        // Sent as a request header and checked below against the Cookie header the server
        // received.
        headers.put("Cookie", "session=abc123");

        FileUploadService.uploadFile(context, listener, StubServer.URL + "/torlator/upload", 0, parts, fields, headers);
        new ServiceHost().await(() -> !results.isEmpty());

        assertTrue(results.get(0));
        List<StubServer.Received> uploads = server.received("/torlator/upload");
        // Takes the most recent request on this path, so requests recorded earlier do not affect
        // the checks.
        StubServer.Received upload = uploads.get(uploads.size() - 1);
        assertEquals("session=abc123", upload.headers.getFirst("Cookie"));
        assertEquals("Tracker", upload.part("title").text());
        assertEquals("robot", upload.part("tags").text());
        StubServer.Part sent = upload.part("mainImage");
        assertEquals(file.getPath(), sent.fileName);
        assertEquals("image/jpeg", sent.contentType);
        // Compares the whole payload byte for byte, which catches any change in the multipart file
        // content.
        assertArrayEquals(photo, sent.data);
    }

    @Test
    public void aRefusedUploadReportsTheServersStatus() throws Exception {
        StubServer.start().context("/torlator/refused", exchange -> {
            // The request body is read in full before the handler answers, so the upload is not
            // cut off while the client is still writing.
            StubServer.readAll(exchange.getRequestBody());
            StubServer.respond(exchange, 503, "text/plain", "busy".getBytes());
        });
        // No parts, fields or headers, because only the server's refusal is under test.
        FileUploadService.uploadFile(RuntimeEnvironment.getApplication(), listener, StubServer.URL + "/torlator/refused", 0,
                new ArrayList<BRMultipartPostDataParameter>(), new HashMap<String, String>(), new HashMap<String, String>());
        new ServiceHost().await(() -> !results.isEmpty());

        assertFalse(results.get(0));
        // The refusal arrives as the service's STATUS_SERVER_ERROR, and the raw HTTP status 503 is
        // kept in the result bundle.
        assertEquals(FileUploadService.STATUS_SERVER_ERROR, statusCode);
        assertEquals(503, data.getInt(FileUploadService.BUNDLE_HTTP_STATUS));
    }
}
