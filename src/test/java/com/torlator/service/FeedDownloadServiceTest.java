package com.torlator.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;

import com.torlator.ServiceHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StubServer;

@RunWith(RobolectricTestRunner.class)
public class FeedDownloadServiceTest {
    /**
     * Filled by the listener; the test waits for this list to become non-empty.
     */
    private final List<Bundle> results = new ArrayList<Bundle>();
    private boolean success;

    private final FeedDownloadService.FeedDownloadListener listener = new FeedDownloadService.FeedDownloadListener() {
        @Override
        public void onFeedDownloadResult(int requestId, boolean ok, int statusCode, Bundle resultData) {
            success = ok;
            results.add(resultData);
        }
    };

    @Test
    public void fetchesFeed() throws Exception {
        StubServer.start();
        FeedDownloadService.downloadFeed(RuntimeEnvironment.getApplication(), listener,
                StubServer.URL + "/torlator/feed.json", 5);
        // Blocks until the listener has added a result, since the assertions below read
        // results.get(0).
        new ServiceHost().await(() -> !results.isEmpty());

        assertTrue(success);
        // The 5 passed as the last argument to downloadFeed must come back as the request id.
        assertEquals(5, results.get(0).getInt(FeedDownloadService.BUNDLE_REQUEST_ID));
        String served = new String(Files.readAllBytes(new File(StubServer.WWW, "torlator/feed.json").toPath()), "UTF-8");
        // The file is decoded as UTF-8, so the feed string must equal exactly that decoding of the
        // served bytes.
        assertEquals(served, results.get(0).getString(FeedDownloadService.BUNDLE_FEED));
    }
}
