/*
 * Builds a video list from two chained downloads through FeedDownloadService. onCreate requests a
 * configuration feed, and its result supplies the video feed URL; that second result is parsed
 * into VideoFeed and Video objects that VideoListAdapter shows. Both results arrive at one
 * listener method and are told apart by the requestId stored in the result bundle. Row thumbnails
 * are fetched through an ImageManager backed by the application-wide bitmap cache. When a
 * downloaded feed fails to parse, the copy stored under the result's key is deleted.
 */
package com.torlator.shared;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torlator.R;
import com.torlator.images.ImageManager;
import com.torlator.images.ir.BRImageRunnable;
import com.torlator.service.FeedDownloadService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TestBETVideoListActivity extends Activity 
    implements FeedDownloadService.FeedDownloadListener {
    private static final String TAG = TestBETVideoListActivity.class.getSimpleName();

    private static final String USER_AGENT = " ";
    
    /**
     * 1000*60*60 = 3,600,000, one hour if the service counts milliseconds; it is passed as the
     * cache lifetime of the configuration request.
     */
    private static final long CONFIG_CACHE_LIFETIME = 1000*60*60;
    
    /**
     * Same value, used as the cache lifetime of the video feed request.
     */
    private static final long VIDEO_CACHE_LIFETIME = 1000*60*60;
    
    /**
     * The video feed URL is read by walking feeds, then allVideosFeed, then url in the
     * configuration JSON.
     */
    private static final String CONFIG_FEED_FEEDS = "feeds";
    private static final String CONFIG_FEED_VIDEO = "allVideosFeed";
    private static final String CONFIG_FEED_URL_FIELD = "url";

    /**
     * These IDs come back under "requestId" in the result bundle and choose which parser runs in
     * onFeedDownloadResult.
     */
    private static final int REQUEST_ID_CONFIG = 1;
    private static final int REQUEST_ID_VIDEO_FEED = 2;
    
    private static final String CONFIG_FEED_URL = "http://www.videos.example/content/site/feeds/iphone/feed-config.json";
    
    private ImageManager mImageManager;
    
    private String mVideoUrl = null;
    
    private ListView mListView = null;
    
    private VideoFeed mVideoFeed = null;
    
    private VideoListAdapter mVideoAdapter = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_bet_video_list);

        // The cast only succeeds when the running Application is a BRDemoApplication; sharing its
        // cache lets decoded thumbnails outlive this activity.
        mImageManager = new ImageManager(this, ((BRDemoApplication)getApplication()).getBitmapCache());

        mListView = (ListView)findViewById(R.id.bvl_video_list);
        
        // Starts the chain: the video feed is requested only after this configuration result
        // parses.
        FeedDownloadService.downloadFeed(this, this, CONFIG_FEED_URL, REQUEST_ID_CONFIG, CONFIG_CACHE_LIFETIME, USER_AGENT);
    }

    @Override
    public void onFeedDownloadResult(int requestCode, boolean success, int resultCode, Bundle resultData) {
        // Results that arrive while the activity is finishing are dropped, so neither the list nor
        // the adapter is touched after it closes.
        if(isFinishing()) {
            return;
        }
        // Dispatch uses the bundle's requestId, not the requestCode argument.
        int requestId = resultData.getInt("requestId");
        String key = resultData.getString("key");

        if(success) {
            switch(requestId) {
                case REQUEST_ID_CONFIG:
                    // A feed that downloaded but failed to parse is deleted from the service under
                    // its key.
                    if(!processConfigFeed(resultData.getString("feed"))) {
                        FeedDownloadService.deleteFeed(this, key);
                    }
                    break;
                case REQUEST_ID_VIDEO_FEED:
                    if(!processVideoFeed(resultData.getString("feed"))) {
                        FeedDownloadService.deleteFeed(this, key);
                    }
                    break;
                default:
                    Log.w(TAG, "Received requestId that was unexpected: " + requestId);
                    break;
                    
            }
        } else {
            // A failed download is only logged; nothing further is requested and the list stays
            // empty.
            Log.e(TAG, "Failed to get feed for " + requestId);
        }
    }
    
    private boolean processConfigFeed(String feed) {
        boolean result = false;
        try {
            // Expects a shape such as {"feeds":{"allVideosFeed":{"url":"..."}}}; a missing level
            // throws JSONException, so the video request is never made and false is returned.
            JSONObject config = new JSONObject(feed);
            JSONObject feeds = config.getJSONObject(CONFIG_FEED_FEEDS);
            JSONObject videoFeed = feeds.getJSONObject(CONFIG_FEED_VIDEO);
            
            // The URL is kept in mVideoUrl before the second request starts, under
            // REQUEST_ID_VIDEO_FEED.
            mVideoUrl = videoFeed.getString(CONFIG_FEED_URL_FIELD);
            FeedDownloadService.downloadFeed(this, this, mVideoUrl, REQUEST_ID_VIDEO_FEED, VIDEO_CACHE_LIFETIME, USER_AGENT);

            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "Parse failure", e);
        }
        return result;
    }

    private void initializeListView() {
        // getView below binds every row itself, so the 0 text view id is not used to fill rows.
        mVideoAdapter = new VideoListAdapter(this, R.layout.item_bet_video, 0, mVideoFeed.getVideos());
        mListView.setAdapter(mVideoAdapter);
    }
    
    private boolean processVideoFeed(String feed) {
        boolean result = false;
        try {
            // A Video missing any field throws out of this constructor, so one bad entry rejects
            // the whole feed: with three entries where the second lacks "caption", mVideoFeed
            // keeps its previous value and no adapter is set.
            mVideoFeed = new VideoFeed(feed);
            
            // The adapter is created only after the whole feed has parsed.
            initializeListView();
            result = true;
        } catch (JSONException e) {
            Log.e(TAG, "Error parsing video feed", e);
        }
        return result;
    }
    /**
     * Video Feed
     * 
     * Video feed is comprised of videos.
     * 
     * {
     *   "videos": [ VIDEO_ARRAY ]
     * }
     */    
    private class VideoFeed {

        private static final String FIELD_VIDEOS = "videos";

        private List<Video> videos;
                
        /**
         * Videos are kept in array order; an empty "videos" array gives an empty list, while a
         * missing "videos" key throws JSONException.
         */
        public VideoFeed(String feed) throws JSONException {
            // Populate ourselves from the feed
            JSONObject root = new JSONObject(feed);
            JSONArray videoList = root.getJSONArray(FIELD_VIDEOS);
            videos = new ArrayList<Video>();
            for(int index = 0; index < videoList.length(); index++) {
                Video video = new Video(videoList.getJSONObject(index));
                videos.add(video);
            }
            
        }

        public List<Video> getVideos() {
            return videos;
        }
        
    }
    
    /**
     * Video
     */
    private class Video {

        private static final String FIELD_VURL = "vURL";
        private static final String FIELD_TURL = "tURL";
        private static final String FIELD_TITLE = "title";
        private static final String FIELD_CAPTION = "caption";

        private String vUrl;
        private String tUrl;
        private String title;
        private String caption;

        /**
         * All four keys are required, since getString throws JSONException when a key is absent.
         */
        public Video(JSONObject video) throws JSONException {
            setvUrl(video.getString(FIELD_VURL));
            settUrl(video.getString(FIELD_TURL));
            setTitle(video.getString(FIELD_TITLE));
            setCaption(video.getString(FIELD_CAPTION));
        }
        
        public String getvUrl() {
            return vUrl;
        }

        public void setvUrl(String vUrl) {
            this.vUrl = vUrl;
        }

        public String gettUrl() {
            return tUrl;
        }

        public void settUrl(String tUrl) {
            this.tUrl = tUrl;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getCaption() {
            return caption;
        }

        public void setCaption(String caption) {
            this.caption = caption;
        }
        
    }
    
    private class VideoListAdapter extends ArrayAdapter<Video> {

        private int mLayoutId; 

        public VideoListAdapter(Context context, int resource, int textViewResourceId, List<Video> objects) {
            super(context, resource, textViewResourceId, objects);
            mLayoutId = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is; only a fresh row is inflated.
            if(convertView == null) {
                convertView = getLayoutInflater().inflate(mLayoutId, null);
            }
            Video current = getItem(position);
            TextView label = (TextView)convertView.findViewById(R.id.bvl_title);
            label.setText(current.getTitle());
            label = (TextView)convertView.findViewById(R.id.bvl_caption);
            label.setText(current.getCaption());
            ImageView image = (ImageView)convertView.findViewById(R.id.bvl_thumbnail);
            // The thumbnail is hidden first so a recycled row does not keep showing the previous
            // item's image; a row whose thumbnail URL is null or empty stays hidden.
            image.setVisibility(View.INVISIBLE);
            if(!TextUtils.isEmpty(current.gettUrl())) {
                // The row's ImageView is wrapped in a BRImageRunnable and handed to the manager
                // along with the thumbnail URL.
                mImageManager.getImage(current.gettUrl(), new BRImageRunnable(image));
            }
            return convertView;
        }
        
    }
}
