/*
 * Exercises the api library end to end under Robolectric. Each test starts a GalleryServer, runs
 * request classes whose observers are dynamic proxies, and checks both the callbacks and what the
 * server stored. Every proxy appends its callback name and arguments to the shared calls list.
 * await takes entries strictly in arrival order, idling the main looper until one arrives, so a
 * test must await each callback in the order the library fires it. The tests rely on the most
 * recent signIn being the user that later requests act for.
 */
package com.alnolin.android.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import com.alnolin.android.api.core.ConnectionErrors;
import com.alnolin.android.api.core.CoreSettings;
import com.alnolin.android.api.core.ProjectFile;
import com.alnolin.android.api.friendship.AcceptRequestedFriendship;
import com.alnolin.android.api.friendship.GetListOfAcceptedFriendships;
import com.alnolin.android.api.friendship.GetListOfPendingFriendships;
import com.alnolin.android.api.friendship.GetListOfRequestedFriendships;
import com.alnolin.android.api.friendship.GetUserId;
import com.alnolin.android.api.friendship.IAcceptRequestedFriendship;
import com.alnolin.android.api.friendship.IGetListOfAcceptedFriendships;
import com.alnolin.android.api.friendship.IGetListOfPendingFriendships;
import com.alnolin.android.api.friendship.IGetListOfRequestedFriendships;
import com.alnolin.android.api.friendship.IGetUserId;
import com.alnolin.android.api.friendship.IRemoveFriendship;
import com.alnolin.android.api.friendship.IRequestFriendship;
import com.alnolin.android.api.friendship.RemoveFriendship;
import com.alnolin.android.api.friendship.RequestFriendship;
import com.alnolin.android.api.legoid.ILegoIdGetSignedInUser;
import com.alnolin.android.api.legoid.ILegoIdSignIn;
import com.alnolin.android.api.legoid.ILegoIdSignUp;
import com.alnolin.android.api.legoid.ILegoIdUser;
import com.alnolin.android.api.legoid.LegoIdService;
import com.alnolin.android.api.legoid.LegoIdSettingsProvider;
import com.alnolin.android.api.projectlog.AddCommentOnProject;
import com.alnolin.android.api.projectlog.GetCommentsOnProject;
import com.alnolin.android.api.projectlog.GetProject;
import com.alnolin.android.api.projectlog.GetUserAvatar;
import com.alnolin.android.api.projectlog.IAddCommentOnProject;
import com.alnolin.android.api.projectlog.IGetCommentsOnProject;
import com.alnolin.android.api.projectlog.IGetProject;
import com.alnolin.android.api.projectlog.IGetUserAvatar;
import com.alnolin.android.api.projectlog.ILikeProject;
import com.alnolin.android.api.projectlog.IListMyLikes;
import com.alnolin.android.api.projectlog.IListProjects;
import com.alnolin.android.api.projectlog.IListTags;
import com.alnolin.android.api.projectlog.ISubmitProject;
import com.alnolin.android.api.projectlog.LikeProject;
import com.alnolin.android.api.projectlog.ListMyLikes;
import com.alnolin.android.api.projectlog.ListProjects;
import com.alnolin.android.api.projectlog.ListTags;
import com.alnolin.android.api.projectlog.SubmitProject;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.GalleryServer;
import standin.StubServer;

/** The api library's calls as a caller makes them, against the gallery stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ApiLibraryTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Filled by every observer proxy and drained from the front by await; each entry is the
     * callback name followed by its arguments, so index 1 is the first argument.
     */
    private final List<List<Object>> calls = new ArrayList<List<Object>>();
    private GalleryServer gallery;

    /**
     * Runs before each test, so every test gets a fresh server, and get(0) on its projects refers
     * to the project that test submitted.
     */
    @Before
    public void startGallery() throws Exception {
        gallery = GalleryServer.start();
    }

    @Test
    public void submitsListsAndGetsAProject() throws Exception {
        gallery.signIn("alice");
        // The files are written to the cache directory before submitting, because file() records
        // only their paths.
        byte[] front = image("front.jpg", 9000);
        byte[] side = image("side.png", 5000);

        String id = submit(Arrays.asList(file("front.jpg", "image/jpeg"), file("side.png", "image/png")));
        GalleryServer.Project stored = gallery.projects.get(0);
        assertEquals("alice", stored.owner.name);
        assertEquals("robot, tracker", stored.tags);
        assertEquals(2, stored.images.size());
        // Comparing full byte arrays checks that each file's contents reach the server unchanged
        // and in the order the list gives them.
        assertArrayEquals(front, stored.images.get(0).data);
        assertArrayEquals(side, stored.images.get(1).data);
        assertEquals("image/png", stored.images.get(1).contentType);

        // List and get results arrive as JSON text in the completion callback's first argument and
        // are parsed here to find the submitted project.
        new ListProjects(observer(IListProjects.class), context, "10", "1", "", "tag", "tracker").executeRequest();
        assertEquals(id, new JSONArray(result("onListProjectsRequestComplete")).getJSONObject(0).getString("ProjectId"));
        new GetProject(observer(IGetProject.class), context, id, "", "", "").executeRequest();
        JSONObject project = new JSONObject(result("onGetProjectRequestComplete"));
        assertEquals("Tracker", project.getString("Title"));
        assertEquals(2, project.getJSONArray("Images").length());
    }

    @Test
    public void commentsOnAndLikesAProject() throws Exception {
        gallery.signIn("bob");
        image("front.jpg", 100);
        String id = submit(Arrays.asList(file("front.jpg", "image/jpeg")));

        // A comment with Danish and Japanese characters checks that non-ASCII text survives the
        // request encoding and is stored exactly as sent.
        new AddCommentOnProject(observer(IAddCommentOnProject.class), context, id, "Flot robot æøå 日本", "1030").executeRequest();
        result("onAddCommentOnProjectRequestComplete");
        assertEquals("Flot robot æøå 日本", gallery.projects.get(0).comments.get(0).text);
        new GetCommentsOnProject(observer(IGetCommentsOnProject.class), context, id, "1", "10").executeRequest();
        assertEquals("bob", new JSONArray(result("onGetCommentsOnProjectRequestComplete")).getJSONObject(0).getString("UserName"));

        new LikeProject(observer(ILikeProject.class), context, id).executeRequest();
        // One like on a freshly submitted project gives a count of 1.
        assertEquals(1, new JSONObject(result("onLikeProjectRequestComplete")).getInt("Likes"));
        new ListMyLikes(observer(IListMyLikes.class), context, "", "", "", "").executeRequest();
        assertEquals(id, new JSONArray(result("onListMyLikesRequestComplete")).getJSONObject(0).getString("ProjectId"));
    }

    @Test
    public void requestsAcceptsAndRemovesAFriendship() throws Exception {
        // carl is signed in last, so the request goes from carl to dana and carl's pending list
        // shows dana; signing dana in again switches sides for the accept.
        gallery.signIn("dana");
        gallery.signIn("carl");
        new GetUserId(observer(IGetUserId.class), context, "dana").executeRequest();
        new RequestFriendship(observer(IRequestFriendship.class), context, result("onGetUserIdRequestComplete")).executeRequest();
        result("onRequestFriendshipRequestComplete");
        new GetListOfPendingFriendships(observer(IGetListOfPendingFriendships.class), context).executeRequest();
        assertEquals("dana", new JSONArray(result("onGetListOfPendingFriendshipsRequestComplete")).getJSONObject(0).getString("UserName"));

        gallery.signIn("dana");
        new GetListOfRequestedFriendships(observer(IGetListOfRequestedFriendships.class), context).executeRequest();
        String carl = new JSONArray(result("onGetListOfRequestedFriendshipsRequestComplete")).getJSONObject(0).getString("UserId");
        new AcceptRequestedFriendship(observer(IAcceptRequestedFriendship.class), context, carl).executeRequest();
        result("onAcceptRequestedFriendshipRequestComplete");
        new GetListOfAcceptedFriendships(observer(IGetListOfAcceptedFriendships.class), context).executeRequest();
        assertEquals("carl", new JSONArray(result("onGetListOfAcceptedFriendshipsRequestComplete")).getJSONObject(0).getString("UserName"));
        new RemoveFriendship(observer(IRemoveFriendship.class), context, carl).executeRequest();
        result("onRemoveFriendshipRequestComplete");
        new GetListOfAcceptedFriendships(observer(IGetListOfAcceptedFriendships.class), context).executeRequest();
        // After the removal the accepted list is an empty JSON array, compared as raw text.
        assertEquals("[]", result("onGetListOfAcceptedFriendshipsRequestComplete"));
    }

    @Test
    public void signsInInTheWebViewAndGetsTheSignedInUser() throws Exception {
        RelativeLayout holder = new RelativeLayout(context);
        // The handler's WebView is read back as the holder's first child, and the test then drives
        // its WebViewClient by hand instead of loading real pages.
        LegoIdService.getLegoIdSignInHandler(holder, observer(ILegoIdSignIn.class)).StartLoginProcedure();
        WebView page = (WebView) holder.getChildAt(0);
        String login = LegoIdSettingsProvider.getEnvironmentSettings().LEGOID_LOGIN_URL();
        assertEquals(login, shadowOf(page).getLastLoadedUrl());
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, login, null);
        await("onLEGOIdSignInUrlLoadStarted");
        client.onReceivedError(page, -2, "net::ERR_NAME_NOT_RESOLVED", login);
        // get(2) is the callback's second argument, which carries the description passed to
        // onReceivedError.
        assertEquals("net::ERR_NAME_NOT_RESOLVED", await("onLEGOIdLoadUrlErrorReceived").get(2));

        // Once erin is signed in on the server, starting the login page again yields the
        // load-start callback, then sign-in completion with true and the user.
        gallery.signIn("erin");
        client.onPageStarted(page, login, null);
        await("onLEGOIdSignInUrlLoadStarted");
        List<Object> signedIn = await("onLEGOIdsignInComplete");
        assertEquals(true, signedIn.get(1));
        assertEquals("erin", ((ILegoIdUser) signedIn.get(2)).getUserName());

        LegoIdService.getSignedInUser(observer(ILegoIdGetSignedInUser.class), context).executeRequest();
        // The user handed to the callback is checked both by name and as authenticated.
        ILegoIdUser user = (ILegoIdUser) await("onSignedInUserRetrieved").get(1);
        assertEquals("erin", user.getUserName());
        assertTrue(user.userIsAuthenticated());
    }

    @Test
    public void signUpReportsItsCompletionPages() throws Exception {
        RelativeLayout holder = new RelativeLayout(context);
        LegoIdService.getLegoIdSignUpHandler(holder, observer(ILegoIdSignUp.class)).StartLoginProcedure();
        WebView page = (WebView) holder.getChildAt(0);
        WebViewClient client = shadowOf(page).getWebViewClient();
        client.onPageStarted(page, shadowOf(page).getLastLoadedUrl(), null);
        await("onLEGOIdSignUpUrlLoadStarted");
        client.onReceivedError(page, -6, "net::ERR_CONNECTION_REFUSED", shadowOf(page).getLastLoadedUrl());
        assertEquals("net::ERR_CONNECTION_REFUSED", await("onLEGOIdLoadUrlErrorReceived").get(2));
        // Starting a page at either completion URL must fire the matching completion callback, in
        // the order the pages are started.
        client.onPageStarted(page, LegoIdSettingsProvider.getEnvironmentSettings().LEGO_SIGN_UP_BELOW_13_COMPLETE_URL(), null);
        await("onLEGOIdSignUpBelow13Complete");
        client.onPageStarted(page, LegoIdSettingsProvider.getEnvironmentSettings().LEGO_SIGN_UP_COMPLETE_BASE_URL(), null);
        await("onLEGOIdSignUpComplete");
    }

    @Test
    public void refusedRequestsReachTheFailureCallbacks() throws Exception {
        // This test signs no one in, and each request must end in its failure callback with
        // ResponseError; the empty project list confirms that the failed submission stored
        // nothing.
        new GetUserAvatar(observer(IGetUserAvatar.class), context).executeRequest();
        assertEquals(ConnectionErrors.ResponseError, await("onUserAvatarRequestFailed").get(1));
        new GetProject(observer(IGetProject.class), context, "404", "", "", "").executeRequest();
        assertEquals(ConnectionErrors.ResponseError, await("onGetProjectRequestFailed").get(1));
        new SubmitProject(observer(ISubmitProject.class), context, "Tracker", "", "", "", new ArrayList<ProjectFile>()).executeRequest();
        assertEquals(ConnectionErrors.ResponseError, await("onProjectSubmitRequestFailed").get(1));
        assertTrue(gallery.projects.isEmpty());
    }

    @Test
    public void unansweredRequestTimesOut() throws Exception {
        List<HttpExchange> held = new ArrayList<HttpExchange>();
        // The handler only keeps each exchange and never answers, so the request can end only by
        // socket timeout.
        StubServer.start().context(GalleryServer.PATH, held::add);
        int timeout = CoreSettings.TIME_OUT_SOCKET;
        // TIME_OUT_SOCKET is static and shared by all tests, so it is lowered to 300 to keep the
        // wait short and restored in finally even when the assertion fails; closing the held
        // exchanges then releases their connections.
        CoreSettings.TIME_OUT_SOCKET = 300;
        try {
            new ListTags(observer(IListTags.class), context).executeRequest();
            assertEquals(ConnectionErrors.SocketTimeout, await("onListTagsRequestFailed").get(1));
        } finally {
            CoreSettings.TIME_OUT_SOCKET = timeout;
            held.forEach(HttpExchange::close);
        }
    }

    private byte[] image(String name, int size) throws Exception {
        byte[] data = new byte[size];
        for (int i = 0; i < size; i++) {
            // Each byte is i*7 plus the name's length, wrapping at the byte cast: front.jpg (9
            // characters) starts 9, 16, 23 and side.png (8) starts 8, 15, 22, so swapped or
            // truncated images fail the array comparison.
            data[i] = (byte) (i * 7 + name.length());
        }
        Files.write(new File(context.getCacheDir(), name).toPath(), data);
        return data;
    }

    private ProjectFile file(String name, String type) {
        // The path points at the file image() writes, so image() must run first with the same
        // name.
        return new ProjectFile(name, type, new File(context.getCacheDir(), name).getPath());
    }

    private String submit(List<ProjectFile> files) throws Exception {
        new SubmitProject(observer(ISubmitProject.class), context, "Tracker", "Drives on treads", "robot, tracker", "1033", files).executeRequest();
        // The new project's id is read from the JSON text passed as the completion callback's
        // first argument.
        return new JSONObject(result("onProjectSubmitRequestComplete")).getString("ProjectId");
    }

    /** An observer that records each callback with its arguments. */
    private <T> T observer(Class<T> type) {
        // Every interface method is answered with null, so these observers suit only interfaces
        // whose callbacks return void or an object; a call with no arguments gets null args, which
        // is replaced by an empty array.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            List<Object> call = new ArrayList<Object>();
            call.add(method.getName());
            call.addAll(Arrays.asList(args == null ? new Object[0] : args));
            calls.add(call);
            return null;
        }));
    }

    /** The next callback, which must be the one named; runs the main looper until it comes. */
    private List<Object> await(String callback) throws InterruptedException {
        // Polls for up to 10000 ms, idling the main looper so callbacks posted there run, and
        // sleeping 10 ms between rounds so work on other threads can finish.
        long deadline = System.currentTimeMillis() + 10000;
        while (calls.isEmpty()) {
            assertTrue("no " + callback, System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Only the oldest entry is taken, and a different name fails with the whole recorded call
        // as the message, so an unexpected or out-of-order callback stops the test.
        List<Object> call = calls.remove(0);
        assertEquals(call.toString(), callback, call.get(0));
        return call;
    }

    private String result(String callback) throws InterruptedException {
        // The cast requires the callback's first argument to be a String.
        return (String) await(callback).get(1);
    }
}
