/*
 * Tests image loading through ImageManager and ImageDownloadService against a StubServer, with
 * ServiceHost running the download service. The first test loads one URL into two ImageViews: the
 * first load downloads and stores a file, and the second is filled at once with no new server hit.
 * The second test queues four downloads and checks, from the order the server received them, that
 * a high-priority request is fetched before a low-priority one queued earlier.
 */
package com.torlator.images;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.widget.ImageView;

import org.robolectric.RuntimeEnvironment;

import com.torlator.ServiceHost;
import com.torlator.images.ir.BRImageRunnable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import standin.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ImageManagerTest {
    private static final String IMAGE = "/torlator/image.png";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    private static Bitmap bitmap(ImageView view) {
        // Gives null until the view holds a BitmapDrawable, which the wait below polls for.
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void getImageDownloadsCachesAndServesAgainFromCache() throws Exception {
        String url = StubServer.URL + IMAGE;
        int before = server.received(IMAGE).size();
        ImageManager manager = new ImageManager(context, new DecodedBitmapCache(1));

        ImageView first = new ImageView(context);
        manager.getImage(url, new BRImageRunnable(first));
        host.await(() -> bitmap(first) != null);
        // The downloaded image is kept as a file at the path getLocalPath gives for this URL.
        assertTrue(new File(ImageDownloadService.getLocalPath(context, url)).isFile());

        ImageView second = new ImageView(context);
        manager.getImage(url, new BRImageRunnable(second));
        // This check runs with no wait, so the second view must receive its bitmap during getImage
        // itself.
        assertNotNull(bitmap(second));
        // Two images shown but only one more hit on the server.
        assertEquals(before + 1, server.received(IMAGE).size());
    }

    @Test
    public void queueServesHighPriorityFirst() throws Exception {
        final List<String> done = new ArrayList<String>();
        ImageDownloadService.ImageDownloadListener listener = new ImageDownloadService.ImageDownloadListener() {
            @Override
            public void onImageDownloadResult(boolean success, int resultCode, Bundle resultData) {
                // Records the request key that each result carries, in the order the results
                // arrive.
                done.add(resultData.getString(ImageDownloadService.BUNDLE_REQUEST_KEY));
            }

            @Override
            public int getScreenId() {
                return 0;
            }
        };
        // Both download slots are taken by the first two, so the other two wait in the queue.
        String[] names = { "busy1", "busy2", "low", "high" };
        int[] priorities = { ImageDownloadService.IMAGE_PRIORITY_LOW, ImageDownloadService.IMAGE_PRIORITY_LOW,
                ImageDownloadService.IMAGE_PRIORITY_LOW, ImageDownloadService.IMAGE_PRIORITY_HIGH };
        for (int i = 0; i < names.length; i++) {
            // A different query string makes each request a distinct URL, so the server records
            // each one by its full path.
            ImageDownloadService.downloadImage(context, StubServer.URL + IMAGE + "?" + names[i], 10000, 1, 0, false,
                    priorities[i], listener);
        }
        // Waits for all four results, so every request has reached the server before the order is
        // read.
        host.await(() -> done.size() == names.length);

        List<String> order = new ArrayList<String>();
        for (StubServer.Received r : server.received(IMAGE)) {
            order.add(r.path);
        }
        // The order is taken from the server side, not from when results arrive; the list text is
        // the failure message.
        assertTrue(order.toString(), order.indexOf(IMAGE + "?high") < order.indexOf(IMAGE + "?low"));
    }
}
