/*
 * Stand-in for the vendor's web services behind the api library (com.alnolin.android.api): the
 * project gallery (/Mobile/ProjectLog/v1/*.ashx), friendships (/Mobile/Friends/v1/*.ashx) and the
 * signed-in user (/Mobile/GetAuthenticatedUsername.ashx), served by StubServer under /Mobile/ (the
 * library's DEV host names lead there through stubs/hosts). It keeps users, sessions, projects
 * with their fields and images, comments, likes and friendships in memory and answers in JSON.
 * The signed-in user is the one whose session token a request sends as a cookie value. signIn()
 * stands in for the account sign-in page: it only opens a session and sets its cookie.
 * SubmitProject.ashx also stores the app's photo share upload (fields title, description, tags
 * and the file mainImage in the multipart body, the session in its Cookie header).
 */
package standin;

import android.webkit.CookieManager;

import com.alnolin.android.api.core.CoreSettingsProvider;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;

public class GalleryServer implements HttpHandler {
    public static final String PATH = "/Mobile/";

    public static class User {
        public final String id;
        public final String name;

        User(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    public static class Project {
        public final String id;
        public final User owner;
        public final long created = System.currentTimeMillis();
        public String title;
        public String description;
        public String tags;
        public String lcid;
        /** The uploaded files (StubServer.Part: part name, file name, content type, bytes). */
        public List<StubServer.Part> images;
        /** Who liked it, with the time of the like. */
        public final Map<User, Long> likes = new LinkedHashMap<User, Long>();
        public final List<Comment> comments = new ArrayList<Comment>();

        Project(String id, User owner) {
            this.id = id;
            this.owner = owner;
        }
    }

    public static class Comment {
        public final String id;
        public final Project project;
        public final User user;
        public final String text;
        public final String lcid;
        public final long created = System.currentTimeMillis();

        Comment(String id, Project project, User user, String text, String lcid) {
            this.id = id;
            this.project = project;
            this.user = user;
            this.text = text;
            this.lcid = lcid;
        }
    }

    /** A friendship asked by one user of another; accepted once the other agrees. */
    static class Friendship {
        final User from;
        final User to;
        boolean accepted;

        Friendship(User from, User to) {
            this.from = from;
            this.to = to;
        }
    }

    /** An answer other than 200, with its message. */
    static class Refused extends RuntimeException {
        final int status;

        Refused(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** Stored projects, oldest first. */
    public final List<Project> projects = new ArrayList<Project>();
    /** Names of the users whose likes ListModeratorsLikes lists. */
    public final Set<String> moderators = new TreeSet<String>();
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, User> sessions = new HashMap<String, User>();
    private final List<Friendship> friendships = new ArrayList<Friendship>();
    private final Gson gson = new GsonBuilder().serializeNulls().create();
    private int lastId;

    /** Puts a new, empty gallery on the stub server, in place of any earlier one. */
    public static GalleryServer start() throws IOException {
        GalleryServer gallery = new GalleryServer();
        StubServer.start().context(PATH, gallery);
        return gallery;
    }

    /**
     * Opens a session for the user (made on first sign-in) and sets its cookie on the library's
     * cookie domain, as the account sign-in page does; returns the session token.
     */
    public synchronized String signIn(String userName) {
        User user = users.get(userName);
        if (user == null) {
            user = new User("u" + ++lastId, userName);
            users.put(userName, user);
        }
        String token = "session" + ++lastId;
        sessions.put(token, user);
        CookieManager.getInstance().setCookie(CoreSettingsProvider.getEnvironmentSettings().LEGO_DOMAIN_URL(), ".ASPXAUTH=" + token);
        return token;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        byte[] body = StubServer.readAll(exchange.getRequestBody());
        Map<String, String> in = form(exchange.getRequestURI().getRawQuery());
        List<StubServer.Part> parts = StubServer.parseMultipart(exchange.getRequestHeaders().getFirst("Content-Type"), body);
        List<StubServer.Part> files = new ArrayList<StubServer.Part>();
        if (parts.isEmpty()) {
            in.putAll(form(new String(body, StandardCharsets.UTF_8)));
        }
        for (StubServer.Part part : parts) {
            if (part.fileName != null) {
                files.add(part);
            } else {
                in.put(part.name, part.text());
            }
        }
        User me = null;
        String cookies = exchange.getRequestHeaders().getFirst("Cookie");
        for (String cookie : cookies == null ? new String[0] : cookies.split(";")) {
            User user = sessions.get(cookie.substring(cookie.indexOf('=') + 1).trim());
            me = user != null ? user : me;
        }
        String path = exchange.getRequestURI().getPath();
        String call = path.substring(path.lastIndexOf('/') + 1).replace(".ashx", "");
        int status = 200;
        String answer;
        try {
            answer = gson.toJson(answer(call, in, files, me));
        } catch (RuntimeException e) {
            status = e instanceof Refused ? ((Refused) e).status : 400;
            answer = gson.toJson(map("Message", e.getMessage()));
        }
        StubServer.respond(exchange, status, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private Object answer(String call, Map<String, String> in, List<StubServer.Part> files, User me) {
        switch (call) {
            case "GetAuthenticatedUsername":
                return map("IsAuthenticated", me != null, "UserName", me == null ? "" : me.name);
            case "GetUserAvatar":
                return map("UserId", signedIn(me).id, "UserName", me.name, "Avatar", null);
            case "GetUserId":
                User named = users.get(in.get("username"));
                if (named == null) {
                    throw new Refused(404, "No user " + in.get("username"));
                }
                return named.id;
            case "RequestFriendship":
                User other = user(in.get("friendMemberId"));
                Friendship asked = friendship(signedIn(me), other);
                if (asked == null) {
                    asked = new Friendship(me, other);
                    friendships.add(asked);
                }
                return json(asked, me);
            case "AcceptRequestedFriendship":
                Friendship request = friendship(signedIn(me), user(in.get("friendMemberId")));
                if (request == null || request.to != me) {
                    throw new Refused(404, "No request from " + in.get("friendMemberId"));
                }
                request.accepted = true;
                return json(request, me);
            case "RemoveFriendship":
                Friendship removed = friendship(signedIn(me), user(in.get("friendMemberId")));
                if (removed == null) {
                    throw new Refused(404, "No friendship with " + in.get("friendMemberId"));
                }
                friendships.remove(removed);
                return json(removed, me);
            case "GetListOfAcceptedFriendships":
            case "GetListOfPendingFriendships":
            case "GetListOfRequestedFriendships":
                List<Object> list = new ArrayList<Object>();
                signedIn(me);
                for (Friendship f : friendships) {
                    boolean listed = call.contains("Accepted") ? f.accepted && (f.from == me || f.to == me)
                            : !f.accepted && (call.contains("Pending") ? f.from : f.to) == me;
                    if (listed) {
                        list.add(json(f, me));
                    }
                }
                return list;
            case "SubmitProject":
                Project submitted = new Project(String.valueOf(++lastId), signedIn(me));
                projects.add(submitted);
                return json(update(submitted, in, files));
            case "UpdateProject":
                return json(update(own(in, me), in, files));
            case "DeleteProject":
                Project deleted = own(in, me);
                projects.remove(deleted);
                return json(deleted);
            case "GetProject":
                return json(project(in.get("projectId")));
            case "ListProjects":
                List<Project> found = new ArrayList<Project>();
                String needle = in.getOrDefault("searchneedle", "").toLowerCase(Locale.ROOT);
                String type = in.getOrDefault("searchtype", "");
                for (Project p : projects) {
                    String haystack = type.equalsIgnoreCase("tag") ? p.tags : type.equalsIgnoreCase("user") ? p.owner.name : p.title + " " + p.description;
                    if (String.valueOf(haystack).toLowerCase(Locale.ROOT).contains(needle)) {
                        found.add(p);
                    }
                }
                return projects(found, in);
            case "ListMyProjects":
            case "ListFriendsProjects":
            case "ListMyLikes":
                List<Project> chosen = new ArrayList<Project>();
                signedIn(me);
                for (Project p : projects) {
                    boolean friends = isFriend(me, p.owner);
                    if (call.equals("ListMyProjects") ? p.owner == me : call.equals("ListFriendsProjects") ? friends
                            : p.likes.containsKey(me) && (friends || !"true".equalsIgnoreCase(in.get("friendsOnly")))) {
                        chosen.add(p);
                    }
                }
                return projects(chosen, in);
            case "ListModeratorsLikes":
                List<Project> liked = new ArrayList<Project>();
                for (Project p : projects) {
                    for (Map.Entry<User, Long> like : p.likes.entrySet()) {
                        if (moderators.contains(like.getKey().name) && like.getValue() >= number(in.get("from"), 0)
                                && like.getValue() <= number(in.get("to"), Long.MAX_VALUE) && !liked.contains(p)) {
                            liked.add(p);
                        }
                    }
                }
                return projects(liked, in);
            case "ListTags":
                Set<String> tags = new TreeSet<String>();
                for (Project p : projects) {
                    for (String tag : p.tags == null ? new String[0] : p.tags.split(",")) {
                        if (!tag.trim().isEmpty()) {
                            tags.add(tag.trim());
                        }
                    }
                }
                return tags;
            case "GetCommentsOnProject":
                return page(project(in.get("projectId")).comments, in, GalleryServer::json);
            case "ListMyComments":
                List<Comment> mine = new ArrayList<Comment>();
                signedIn(me);
                for (Project p : projects) {
                    for (Comment c : p.comments) {
                        if (c.user == me) {
                            mine.add(c);
                        }
                    }
                }
                return page(mine, in, GalleryServer::json);
            case "AddCommentOnProject":
                Project commented = project(in.get("projectId"));
                Comment comment = new Comment(String.valueOf(++lastId), commented, signedIn(me), in.get("commentText"), in.get("lcid"));
                commented.comments.add(comment);
                return json(comment);
            case "LikeProject":
                Project project = project(in.get("projectId"));
                project.likes.put(signedIn(me), System.currentTimeMillis());
                return json(project);
            default:
                throw new Refused(404, "No call " + call);
        }
    }

    private static User signedIn(User me) {
        if (me == null) {
            throw new Refused(401, "Not signed in");
        }
        return me;
    }

    private User user(String id) {
        for (User user : users.values()) {
            if (user.id.equals(id)) {
                return user;
            }
        }
        throw new Refused(404, "No user " + id);
    }

    private Friendship friendship(User a, User b) {
        for (Friendship f : friendships) {
            if ((f.from == a && f.to == b) || (f.from == b && f.to == a)) {
                return f;
            }
        }
        return null;
    }

    private boolean isFriend(User a, User b) {
        Friendship f = friendship(a, b);
        return f != null && f.accepted;
    }

    private Project project(String id) {
        for (Project p : projects) {
            if (p.id.equals(id)) {
                return p;
            }
        }
        throw new Refused(404, "No project " + id);
    }

    private Project own(Map<String, String> in, User me) {
        Project p = project(in.get("projectId"));
        if (p.owner != signedIn(me)) {
            throw new Refused(403, "Not your project " + p.id);
        }
        return p;
    }

    /** Sets the fields sent, and the images if any were sent. */
    private static Project update(Project p, Map<String, String> in, List<StubServer.Part> files) {
        p.title = in.getOrDefault("title", p.title);
        p.description = in.getOrDefault("description", p.description);
        p.tags = in.getOrDefault("tags", p.tags);
        p.lcid = in.getOrDefault("lcid", p.lcid);
        p.images = files.isEmpty() && p.images != null ? p.images : files;
        return p;
    }

    /** Sorted by sortfield (likes, title, else newest first), then paged. */
    private static List<Object> projects(List<Project> list, Map<String, String> in) {
        String sort = in.getOrDefault("sortfield", "");
        list.sort(sort.equalsIgnoreCase("likes") ? Comparator.comparing((Project p) -> -p.likes.size())
                : sort.equalsIgnoreCase("title") ? Comparator.comparing((Project p) -> String.valueOf(p.title))
                : Comparator.comparing((Project p) -> -Long.parseLong(p.id)));
        return page(list, in, GalleryServer::json);
    }

    /** One page: pageNumber counts from 1, pageSize is 20 when not sent. */
    private static <T> List<Object> page(List<T> list, Map<String, String> in, Function<T, Map<String, Object>> json) {
        int size = (int) number(in.get("pageSize"), 20);
        int first = ((int) number(in.get("pageNumber"), 1) - 1) * size;
        List<Object> page = new ArrayList<Object>();
        for (int i = Math.max(first, 0); i < Math.min(first + size, list.size()); i++) {
            page.add(json.apply(list.get(i)));
        }
        return page;
    }

    private static long number(String value, long otherwise) {
        return value == null || value.isEmpty() ? otherwise : Long.parseLong(value);
    }

    private Map<String, Object> json(Friendship f, User me) {
        User other = f.from == me ? f.to : f.from;
        return map("UserId", other.id, "UserName", other.name, "Status", !friendships.contains(f) ? "Removed"
                : f.accepted ? "Accepted" : f.from == me ? "Pending" : "Requested");
    }

    private static Map<String, Object> json(Project p) {
        List<Object> images = new ArrayList<Object>();
        for (StubServer.Part image : p.images) {
            images.add(map("FileName", image.fileName, "ContentType", image.contentType, "Size", image.data.length));
        }
        return map("ProjectId", p.id, "UserName", p.owner.name, "Title", p.title, "Description", p.description,
                "Tags", p.tags, "Lcid", p.lcid, "Created", p.created, "Likes", p.likes.size(), "Comments", p.comments.size(), "Images", images);
    }

    private static Map<String, Object> json(Comment c) {
        return map("CommentId", c.id, "ProjectId", c.project.id, "UserName", c.user.name, "Text", c.text, "Lcid", c.lcid, "Created", c.created);
    }

    private static Map<String, Object> map(Object... namesAndValues) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            map.put((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return map;
    }

    /** Fields of a query string or url-encoded form (UTF-8); a name without '=' has the value "". */
    private static Map<String, String> form(String encoded) {
        Map<String, String> fields = new HashMap<String, String>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }
}
