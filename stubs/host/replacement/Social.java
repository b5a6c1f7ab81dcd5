// Replacement for the PowerPlate app's backend server: a stand-in written for this project,
// not the vendor's. This file implements the social "Discovery" methods: posts with pictures,
// feeds, likes, collections, comments, follows and the notice lists.
package replacement;

import static replacement.Backend.page;
import static replacement.Backend.s;
import static replacement.Model.DATE_TIME;
import static replacement.Model.put;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import replacement.Model.ApiError;
import replacement.Model.Comment;
import replacement.Model.Mark;
import replacement.Model.Member;
import replacement.Model.Picture;
import replacement.Model.Post;

/** Social methods; called by {@link Backend} under its lock. */
final class Social {
    static final int FEED_PAGE = 10;   // even, so the 2-column recommended feed stays balanced
    static final int LIST_PAGE = 20;
    static final int RECOMMENDED_USERS = 10;
    /** The app hides the location row when a post's city equals its R.string.unknownposition. */
    static final String UNKNOWN_CITY = "Unknown location";
    /** Size used for pictures whose file this server cannot measure. */
    static final int DEFAULT_PICTURE_SIZE = 320;

    private final Model db;
    private final List<JSONObject> carousels;
    /** Uploaded picture URL -> {width, height}, filled by the upload endpoint. */
    final Map<String, int[]> pictureSizes = new HashMap<>();

    Social(Model db, List<JSONObject> carousels) {
        this.db = db;
        this.carousels = carousels;
    }

    JSONObject handle(String method, Map<String, String> p) {
        String token = s(p, "msgToken");
        switch (method) {
            case "addDiscover": return addDiscover(db.member(token), p);
            case "listDiscover": return listDiscover(db.viewer(token), p);
            case "detailDiscover": return detailDiscover(db.viewer(token), p);
            case "praiseDiscover": return praise(db.member(token), post(p));
            case "addDiscoverCollection": return collect(db.member(token), post(p), true);
            case "removeDiscoverCollection": return collect(db.member(token), post(p), false);
            case "comment": return comment(db.member(token), post(p), s(p, "txt"));
            case "deleteComment": return deleteComment(db.member(token), p);
            case "deleteDiscover": return deleteDiscover(db.member(token), post(p));
            case "listComment": return listComment(db.member(token), p);
            case "listPraiseDiscoverUser": return listPraises(db.member(token), p);
            case "listFollower": return listFollower(db.member(token), p);
            case "listOtherFollower": return users(followers(db.userById(s(p, "id"))), db.viewer(token), p);
            case "listAttentionUser": return users(db.followedBy(db.member(token)), db.member(token), null);
            case "listOtherAttentionUser": return users(db.followedBy(db.userById(s(p, "id"))), db.viewer(token), null);
            case "addAttentionUser": return follow(db.member(token), db.userById(s(p, "id")), true);
            case "removeAttentionUser": return follow(db.member(token), db.userById(s(p, "id")), false);
            case "listOtherUserInfo": return otherUserInfo(db.viewer(token), db.userById(s(p, "id")), p);
            default: throw new ApiError("Unknown method " + method);
        }
    }

    private Post post(Map<String, String> p) {
        Post post = null;
        try {
            post = db.posts.get(Long.parseLong(s(p, "id")));
        } catch (NumberFormatException e) {
            // not a number: no such post
        }
        if (post == null) throw new ApiError("This post does not exist or has been deleted");
        return post;
    }

    // ------------------------------------------------------------------ posts

    /** Publishes `content` with the pictures in `imgUrls` (upload fileUrls joined by ","). */
    private JSONObject addDiscover(Member me, Map<String, String> p) {
        List<Picture> pictures = new ArrayList<>();
        for (String url : s(p, "imgUrls").split(",")) {
            url = url.trim();
            if (url.isEmpty()) continue;
            if (!url.startsWith("http://") && !url.startsWith("https://"))
                throw new ApiError("Invalid picture URL " + url);
            int[] size = pictureSizes.get(url);
            pictures.add(size != null ? new Picture(url, size[0], size[1])
                    : new Picture(url, DEFAULT_PICTURE_SIZE, DEFAULT_PICTURE_SIZE));
        }
        String content = s(p, "content");
        if (content.isEmpty() && pictures.isEmpty()) throw new ApiError("Nothing to publish");
        String city = s(p, "city").isEmpty() ? UNKNOWN_CITY : s(p, "city");
        Post post = new Post(db.nextId(), me, content, city, pictures, Model.now());
        db.posts.put(post.id, post);
        return put(new JSONObject(), "id", String.valueOf(post.id));
    }

    /**
     * Feeds, newest first, FEED_PAGE per page: all posts (isHot: most liked+commented first), posts of
     * users the viewer follows (isAttention), or posts the viewer collected, latest collected first
     * (isCollection). Page 1 also carries the carousel banners and recommended users.
     */
    private JSONObject listDiscover(Member viewer, Map<String, String> p) {
        boolean attention = "true".equalsIgnoreCase(s(p, "isAttention"));
        boolean collection = "true".equalsIgnoreCase(s(p, "isCollection"));
        boolean hot = "true".equalsIgnoreCase(s(p, "isHot"));
        List<Post> list = new ArrayList<>();
        if (collection) {
            List<Map.Entry<Post, Mark>> collected = new ArrayList<>();
            for (Post post : db.posts.values()) {
                Mark mark = viewer == null ? null : post.collectors.get(viewer);
                if (mark != null) collected.add(Map.entry(post, mark));
            }
            collected.sort((a, b) -> Long.compare(b.getValue().seq, a.getValue().seq));
            for (Map.Entry<Post, Mark> e : collected) list.add(e.getKey());
        } else {
            for (Post post : db.posts.values())
                if (!attention || db.follows(viewer, post.author)) list.add(0, post);
            if (hot) list.sort((a, b) -> Integer.compare(b.praises.size() + b.comments.size(),
                    a.praises.size() + a.comments.size()));
        }
        int page = page(p);
        JSONArray articles = new JSONArray();
        for (Post post : slice(list, page, FEED_PAGE)) articles.put(db.articleJson(post, viewer));
        JSONObject r = new JSONObject();
        // The following/favourites tabs show their empty state only when `articles` is absent (an empty
        // array leaves the old rows); the recommended tab needs the array.
        if (articles.length() > 0 || !(attention || collection)) put(r, "articles", articles);
        if (page == 1) {
            put(r, "carousels", new JSONArray(carousels));
            put(r, "recommendUsers", recommendedUsers(viewer));
        }
        return r;
    }

    /**
     * Users the viewer might follow: main members, or anyone who posted, outside the viewer's family
     * and not yet followed; most followers first, then most posts, then newest.
     */
    private JSONArray recommendedUsers(Member viewer) {
        List<Member> candidates = new ArrayList<>();
        for (Member u : db.byId.values()) {
            if (viewer != null && (u.account == viewer.account || db.follows(viewer, u))) continue;
            if (u.admin || !db.postsBy(u).isEmpty()) candidates.add(u);
        }
        Map<Member, int[]> score = new HashMap<>();
        for (Member u : candidates) score.put(u, new int[] {db.followersOf(u).size(), db.postsBy(u).size()});
        candidates.sort((a, b) -> {
            int[] x = score.get(a), y = score.get(b);
            return x[0] != y[0] ? y[0] - x[0] : x[1] != y[1] ? y[1] - x[1] : Long.compare(b.id, a.id);
        });
        JSONArray arr = new JSONArray();
        for (Member u : slice(candidates, 1, RECOMMENDED_USERS)) arr.put(db.userJson(u, viewer));
        return arr;
    }

    /** One post with its likers (latest first) and comments (oldest first; the app reverses them). */
    private JSONObject detailDiscover(Member viewer, Map<String, String> p) {
        Post post = post(p);
        JSONArray likers = new JSONArray();
        List<Map.Entry<Member, Mark>> praises = new ArrayList<>(post.praises.entrySet());
        for (int i = praises.size() - 1; i >= 0; i--) {
            JSONObject u = db.userJson(praises.get(i).getKey(), viewer);
            likers.put(put(u, "praiseDate", praises.get(i).getValue().at.format(DATE_TIME)));
        }
        JSONArray comments = new JSONArray();
        for (Comment c : post.comments) comments.put(commentJson(c));
        JSONObject r = new JSONObject();
        put(r, "article", db.articleJson(post, viewer));
        put(r, "praiseUser", likers);
        put(r, "comments", comments);
        return r;
    }

    /** Toggles the like: the app sends the same call to like and to unlike. */
    private JSONObject praise(Member me, Post post) {
        if (post.praises.remove(me) == null) post.praises.put(me, new Mark(db.nextId(), Model.now()));
        JSONObject r = new JSONObject();
        put(r, "isPraise", post.praises.containsKey(me));
        put(r, "ups", post.praises.size());
        return r;
    }

    private JSONObject collect(Member me, Post post, boolean add) {
        if (!add) post.collectors.remove(me);
        else if (!post.collectors.containsKey(me)) post.collectors.put(me, new Mark(db.nextId(), Model.now()));
        return put(new JSONObject(), "isCollection", add);
    }

    private JSONObject deleteDiscover(Member me, Post post) {
        if (post.author != me) throw new ApiError("You can only delete your own posts");
        db.removePost(post);
        return new JSONObject();
    }

    // ------------------------------------------------------------------ comments

    private JSONObject comment(Member me, Post post, String txt) {
        if (txt.isEmpty()) throw new ApiError("Please enter a comment");
        Comment c = new Comment(db.nextId(), post, me, txt, Model.now());
        post.comments.add(c);
        db.comments.put(c.id, c);
        return put(new JSONObject(), "id", String.valueOf(c.id));
    }

    /** The comment's author or the post's author may delete a comment. */
    private JSONObject deleteComment(Member me, Map<String, String> p) {
        Comment c = null;
        try {
            c = db.comments.get(Long.parseLong(s(p, "id")));
        } catch (NumberFormatException e) {
            // not a number: no such comment
        }
        if (c == null) throw new ApiError("This comment does not exist or has been deleted");
        if (c.author != me && c.post.author != me) throw new ApiError("You can only delete your own comments");
        c.post.comments.remove(c);
        db.comments.remove(c.id);
        return new JSONObject();
    }

    private JSONObject commentJson(Comment c) {
        JSONObject o = new JSONObject();
        put(o, "id", String.valueOf(c.id));
        put(o, "txt", c.txt);
        put(o, "createDate", c.at.format(DATE_TIME));
        put(o, "userId", String.valueOf(c.author.id));
        put(o, "nickName", c.author.get("nickName"));
        put(o, "userImg", c.author.get("userImg"));
        put(o, "msgToken", c.author.token);
        put(o, "contentId", String.valueOf(c.post.id));
        put(o, "contentPictures", Model.picturesJson(c.post));
        Picture first = c.post.pictures.isEmpty() ? null : c.post.pictures.get(0);
        put(o, "width", first == null ? 0 : first.width);
        put(o, "height", first == null ? 0 : first.height);
        return o;
    }

    // ------------------------------------------------------------------ notice lists (reset unread counts)

    /** Comments others wrote on my posts, latest first; reading it clears newCommentCount. */
    private JSONObject listComment(Member me, Map<String, String> p) {
        List<Comment> list = new ArrayList<>();
        for (Comment c : db.comments.values()) if (c.post.author == me && c.author != me) list.add(c);
        list.sort((a, b) -> Long.compare(b.id, a.id));
        JSONArray arr = new JSONArray();
        for (Comment c : slice(list, page(p), LIST_PAGE)) arr.put(commentJson(c));
        me.seenComment = db.lastId();
        return put(new JSONObject(), "comments", arr);
    }

    /** Likes others gave my posts, latest first; reading it clears newPraiseCount. */
    private JSONObject listPraises(Member me, Map<String, String> p) {
        List<Object[]> list = new ArrayList<>(); // {post, liker, mark}
        for (Post post : db.posts.values()) {
            if (post.author != me) continue;
            for (Map.Entry<Member, Mark> e : post.praises.entrySet())
                if (e.getKey() != me) list.add(new Object[] {post, e.getKey(), e.getValue()});
        }
        list.sort((a, b) -> Long.compare(((Mark) b[2]).seq, ((Mark) a[2]).seq));
        JSONArray arr = new JSONArray();
        for (Object[] item : slice(list, page(p), LIST_PAGE)) {
            Post post = (Post) item[0];
            JSONObject article = new JSONObject();
            put(article, "id", String.valueOf(post.id));
            put(article, "txt", post.txt);
            put(article, "createDate", post.at.format(DATE_TIME));
            put(article, "contentPictures", Model.picturesJson(post));
            JSONObject liker = db.userJson((Member) item[1], me);
            put(liker, "praiseDate", ((Mark) item[2]).at.format(DATE_TIME));
            JSONObject o = new JSONObject();
            put(o, "article", article);
            put(o, "appUserInfoResult", liker);
            put(o, "praiseDate", ((Mark) item[2]).at.format(DATE_TIME));
            arr.put(o);
        }
        me.seenPraise = db.lastId();
        return put(new JSONObject(), "praises", arr);
    }

    /** My followers, latest first; reading it clears newFollowerCount. */
    private JSONObject listFollower(Member me, Map<String, String> p) {
        JSONObject r = users(followers(me), me, p);
        me.seenFollower = db.lastId();
        return r;
    }

    // ------------------------------------------------------------------ follows

    private JSONObject follow(Member me, Member target, boolean add) {
        if (target == me) throw new ApiError("You cannot follow yourself");
        LinkedHashMap<Member, Mark> mine = db.following.computeIfAbsent(me, k -> new LinkedHashMap<>());
        if (!add) mine.remove(target);
        else if (!mine.containsKey(target)) mine.put(target, new Mark(db.nextId(), Model.now()));
        return put(new JSONObject(), "isFollower", add);
    }

    private List<Member> followers(Member m) {
        List<Member> list = new ArrayList<>();
        for (Map.Entry<Member, Mark> e : db.followersOf(m)) list.add(e.getKey());
        return list;
    }

    /** `{appUserInfoResults:[user...]}` as seen by viewer; paged when p is given, else complete. */
    private JSONObject users(List<Member> list, Member viewer, Map<String, String> p) {
        JSONArray arr = new JSONArray();
        for (Member u : p == null ? list : slice(list, page(p), LIST_PAGE)) arr.put(db.userJson(u, viewer));
        return put(new JSONObject(), "appUserInfoResults", arr);
    }

    /** A user's public profile, flat, with counters and a page of their posts (listArticle). */
    private JSONObject otherUserInfo(Member viewer, Member u, Map<String, String> p) {
        JSONObject r = db.userJson(u, viewer);
        for (String key : new String[] {"age", "comeFrom", "gender", "height", "weight", "birthday"})
            put(r, key, u.get(key));
        List<Post> posts = db.postsBy(u);
        int praiseCount = 0;
        for (Post post : posts) praiseCount += post.praises.size();
        put(r, "praiseCount", praiseCount);
        put(r, "discoverCount", posts.size());
        put(r, "attentionCount", db.followedBy(u).size());
        put(r, "followerCount", db.followersOf(u).size());
        JSONArray articles = new JSONArray();
        for (Post post : slice(posts, page(p), LIST_PAGE)) articles.put(db.articleJson(post, viewer));
        put(r, "listArticle", articles);
        return r;
    }

    static <T> List<T> slice(List<T> list, int page, int size) {
        int from = (int) Math.min(list.size(), (long) (page - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }
}
