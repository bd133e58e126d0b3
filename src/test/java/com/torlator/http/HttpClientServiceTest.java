/*
 * Sends real requests through HttpClientService to a StubServer and checks what the listener
 * receives. Each request is made through get(), which calls performHttpRequest with id 42 and
 * waits through ServiceHost until one more response has arrived. The tests cover a body delivered
 * from the server, a 404 reported as a failure with its status, and a second request inside the
 * cache time that is answered without reaching the server.
 */
package com.torlator.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.torlator.ServiceHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import standin.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HttpClientServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    /**
     * Filled in step with responses, so index n in both lists belongs to the nth result.
     */
    private final List<Boolean> successes = new ArrayList<Boolean>();
    private final List<BRHttpResponse> responses = new ArrayList<BRHttpResponse>();
    private StubServer server;

    private final HttpClientService.HttpClientListener listener = new HttpClientService.HttpClientListener() {
        @Override
        public void onHttpClientResult(int requestId, boolean success, BRHttpResponse response) {
            // Every request here uses id 42, so a result carrying any other id fails the test
            // inside the callback.
            assertEquals(42, requestId);
            successes.add(success);
            responses.add(response);
        }

        @Override
        public void onHttpClientProgress(int requestId, BRHttpProgress progress) {
        }
    };

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    private BRHttpResponse get(String path, long cacheTimeMs) throws Exception {
        // Returns the first response after this call; the count is taken before the request so an
        // earlier result is not mistaken for it.
        int count = responses.size();
        HttpClientService.performHttpRequest(context, listener, StubServer.URL + path, 42, cacheTimeMs);
        host.await(() -> responses.size() > count);
        return responses.get(count);
    }

    private static String served(String path) throws Exception {
        // Reads the expected body straight from the file under StubServer.WWW and decodes it as
        // UTF-8.
        return new String(Files.readAllBytes(new File(StubServer.WWW, path).toPath()), "UTF-8");
    }

    @Test
    public void deliversBodyFromServer() throws Exception {
        BRHttpResponse response = get("/torlator/hello.txt", 0);
        assertTrue(successes.get(0));
        assertEquals(200, response.getHttpStatus());
        assertEquals(served("/torlator/hello.txt"), response.getResponseData());
    }

    @Test
    public void missingPageFailsWithItsStatus() throws Exception {
        BRHttpResponse response = get("/torlator/missing.txt", 0);
        assertFalse(successes.get(0));
        assertEquals(404, response.getHttpStatus());
        // A 404 is reported as success false with the status kept and the error set to
        // SERVER_ERROR.
        assertEquals(RequestResult.SERVER_ERROR, response.getError());
    }

    @Test
    public void secondRequestWithinCacheTimeComesFromCache() throws Exception {
        // The server's record may already hold earlier hits on this path, so only the increase is
        // checked.
        int before = server.received("/torlator/cached.txt").size();
        get("/torlator/cached.txt", 60000);
        BRHttpResponse second = get("/torlator/cached.txt", 60000);
        assertTrue(successes.get(1));
        assertEquals(served("/torlator/cached.txt"), second.getResponseData());
        // Two successful responses but only one more hit on the server means the second one came
        // from the cache.
        assertEquals(before + 1, server.received("/torlator/cached.txt").size());
    }
}
