// Replacement for the PowerPlate app's backend server: a stand-in written for this project,
// not the vendor's. This file holds the in-memory data (accounts, family members, exercise
// sessions, posts, comments, follows, feedback) and the JSON views the app reads.
package replacement;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** In-memory store. Not thread-safe by itself: {@link Backend} calls it under one lock. */
final class Model {
    static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    static final int MAX_MEMBERS = 7;
    /** Profile fields a family member carries; all kept as the strings the app sent. */
    static final String[] PROFILE = {"nickName", "userImg", "gender", "age", "birthday", "userSignature",
            "height", "weight", "waistline", "hipline", "targetWeight", "comeFrom"};

    /** A failure reported to the client in the envelope's {@code error} field. */
    static final class ApiError extends RuntimeException {
        private static final long serialVersionUID = 1L;

        ApiError(String message) { super(message); }
    }

    /** One login identity (phone, guest install, or QQ/WEIXIN/SINA user); owns up to 7 members. */
    static final class Account {
        String mobile;      // phone accounts (SMS login / phone registration)
        String password;    // set by phone registration, forgotPassword, passwordSubmit
        String loginKey;    // "GUEST:<requestId>" or "<platForm>:<3rd-party user id>"
        final List<Member> members = new ArrayList<>();
        final List<Feedback> feedback = new ArrayList<>();
    }

    static final class Member {
        final long id;
        final String token;
        final Account account;
        final boolean admin;
        final Map<String, String> profile = new HashMap<>();
        /** Weight history for the health report: day -> kg (last value of the day wins). */
        final TreeMap<LocalDate, Double> weights = new TreeMap<>();
        /** Highest comment/praise/follow sequence number the member has seen in the notice lists. */
        long seenComment, seenPraise, seenFollower;

        Member(long id, String token, Account account, boolean admin) {
            this.id = id;
            this.token = token;
            this.account = account;
            this.admin = admin;
        }

        String get(String key) {
            String v = profile.get(key);
            return v == null ? "" : v;
        }
    }

    static final class Session {
        final Member member;
        final int calorie, minutes;
        final String type, province;
        final LocalDateTime at;

        Session(Member member, int calorie, int minutes, String type, String province, LocalDateTime at) {
            this.member = member;
            this.calorie = calorie;
            this.minutes = minutes;
            this.type = type;
            this.province = province;
            this.at = at;
        }
    }

    static final class Picture {
        final String url;
        final int width, height;

        Picture(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }
    }

    /** A timestamped relation (a like, a collection, a follow) with a global sequence number. */
    static final class Mark {
        final long seq;
        final LocalDateTime at;

        Mark(long seq, LocalDateTime at) {
            this.seq = seq;
            this.at = at;
        }
    }

    static final class Post {
        final long id;
        final Member author;
        final String txt, city;
        final List<Picture> pictures;
        final LocalDateTime at;
        final LinkedHashMap<Member, Mark> praises = new LinkedHashMap<>();
        final LinkedHashMap<Member, Mark> collectors = new LinkedHashMap<>();
        final List<Comment> comments = new ArrayList<>();

        Post(long id, Member author, String txt, String city, List<Picture> pictures, LocalDateTime at) {
            this.id = id;
            this.author = author;
            this.txt = txt;
            this.city = city;
            this.pictures = pictures;
            this.at = at;
        }
    }

    static final class Comment {
        final long id;
        final Post post;
        final Member author;
        final String txt;
        final LocalDateTime at;

        Comment(long id, Post post, Member author, String txt, LocalDateTime at) {
            this.id = id;
            this.post = post;
            this.author = author;
            this.txt = txt;
            this.at = at;
        }
    }

    static final class Feedback {
        final String content;
        final LocalDateTime at;
        /** The vendor's replies to this message (each one a Feedback too, read once myguestbook showed it). */
        final List<Feedback> replies = new ArrayList<>();
        boolean read;

        Feedback(String content, LocalDateTime at) {
            this.content = content;
            this.at = at;
        }
    }

    // ------------------------------------------------------------------ data

    private long seq = 10000;
    final List<Account> accounts = new ArrayList<>();
    final Map<String, Member> byToken = new HashMap<>();
    final Map<Long, Member> byId = new LinkedHashMap<>();
    final List<Session> sessions = new ArrayList<>();
    final Map<Long, Post> posts = new LinkedHashMap<>();
    final Map<Long, Comment> comments = new HashMap<>();
    /** follower -> (followed member -> when). */
    final Map<Member, LinkedHashMap<Member, Mark>> following = new HashMap<>();
    /** mobile -> last SMS code sent to it. */
    final Map<String, String> smsCodes = new HashMap<>();
    /** "report user" requests and crash reports: kept, never read back by the app. */
    final List<Map<String, String>> reports = new ArrayList<>();
    final List<Map<String, String>> errorReports = new ArrayList<>();

    /** Ids and sequence numbers: one increasing counter for everything (5+ digit decimal strings). */
    long nextId() {
        return ++seq;
    }

    /** The latest id handed out: everything that exists now has a sequence number up to this. */
    long lastId() {
        return seq;
    }

    static LocalDateTime now() {
        return LocalDateTime.now().withNano(0);
    }

    // ------------------------------------------------------------------ members

    Member addMember(Account account, boolean admin, Map<String, String> params) {
        if (account.members.size() >= MAX_MEMBERS)
            throw new ApiError("A family can have at most " + MAX_MEMBERS + " members");
        String token;
        do {
            token = UUID.randomUUID().toString().replace("-", "");
        } while (byToken.containsKey(token));
        Member m = new Member(nextId(), token, account, admin);
        updateProfile(m, params);
        account.members.add(admin ? 0 : account.members.size(), m);
        byToken.put(token, m);
        byId.put(m.id, m);
        return m;
    }

    /** Copies the profile fields present in params; a new weight goes into the weight history. */
    static void updateProfile(Member m, Map<String, String> params) {
        for (String key : PROFILE) {
            String v = params.get(key);
            if (v != null) m.profile.put(key, v.trim());
        }
        Double w = number(m.get("weight"));
        if (params.containsKey("weight") && w != null && w > 0) m.weights.put(LocalDate.now(), w);
    }

    /** Removes a member and everything it did (posts, comments, likes, follows, sessions). */
    void removeMember(Member m) {
        m.account.members.remove(m);
        byToken.remove(m.token);
        byId.remove(m.id);
        sessions.removeIf(s -> s.member == m);
        for (Post p : new ArrayList<>(posts.values())) {
            if (p.author == m) removePost(p);
            else {
                p.praises.remove(m);
                p.collectors.remove(m);
                p.comments.removeIf(c -> c.author == m);
            }
        }
        comments.values().removeIf(c -> c.author == m);
        following.remove(m);
        for (LinkedHashMap<Member, Mark> f : following.values()) f.remove(m);
    }

    void removePost(Post p) {
        posts.remove(p.id);
        for (Comment c : p.comments) comments.remove(c.id);
    }

    /** The member owning msgToken; an error when absent or unknown. */
    Member member(String token) {
        if (token == null || token.isEmpty()) throw new ApiError("Please log in first");
        Member m = byToken.get(token);
        if (m == null) throw new ApiError("Login expired, please log in again");
        return m;
    }

    /** For read-only calls that also work logged out: null when the token is empty or unknown. */
    Member viewer(String token) {
        return token == null ? null : byToken.get(token);
    }

    Member userById(String id) {
        Member m = null;
        try {
            m = byId.get(Long.parseLong(id.trim()));
        } catch (RuntimeException e) {
            // not a number: no such user
        }
        if (m == null) throw new ApiError("User not found");
        return m;
    }

    // ------------------------------------------------------------------ follows

    boolean follows(Member who, Member whom) {
        if (who == null || whom == null) return false;
        LinkedHashMap<Member, Mark> f = following.get(who);
        return f != null && f.containsKey(whom);
    }

    /** Members followed by m, most recent first. */
    List<Member> followedBy(Member m) {
        List<Member> list = new ArrayList<>(following.getOrDefault(m, new LinkedHashMap<>()).keySet());
        Collections.reverse(list);
        return list;
    }

    /** Followers of m with the follow mark, most recent first. */
    List<Map.Entry<Member, Mark>> followersOf(Member m) {
        List<Map.Entry<Member, Mark>> list = new ArrayList<>();
        for (Map.Entry<Member, LinkedHashMap<Member, Mark>> e : following.entrySet()) {
            Mark mark = e.getValue().get(m);
            if (mark != null) list.add(Map.entry(e.getKey(), mark));
        }
        list.sort((a, b) -> Long.compare(b.getValue().seq, a.getValue().seq));
        return list;
    }

    List<Post> postsBy(Member m) {
        List<Post> list = new ArrayList<>();
        for (Post p : posts.values()) if (p.author == m) list.add(p);
        list.sort((a, b) -> Long.compare(b.id, a.id));
        return list;
    }

    // ------------------------------------------------------------------ unread notice counts

    int newComments(Member m) {
        int n = 0;
        for (Comment c : comments.values())
            if (c.post.author == m && c.author != m && c.id > m.seenComment) n++;
        return n;
    }

    int newPraises(Member m) {
        int n = 0;
        for (Post p : posts.values())
            if (p.author == m)
                for (Map.Entry<Member, Mark> e : p.praises.entrySet())
                    if (e.getKey() != m && e.getValue().seq > m.seenPraise) n++;
        return n;
    }

    int newFollowers(Member m) {
        int n = 0;
        for (Map.Entry<Member, Mark> e : followersOf(m)) if (e.getValue().seq > m.seenFollower) n++;
        return n;
    }

    // ------------------------------------------------------------------ JSON views

    /** A family member as index/my/register list it (both singular and plural list keys use it). */
    JSONObject memberJson(Member m) {
        JSONObject o = new JSONObject();
        put(o, "id", String.valueOf(m.id));
        put(o, "msgToken", m.token);
        put(o, "isAdmin", m.admin);
        for (String key : PROFILE) put(o, key, m.get(key));
        put(o, "discoverCount", postsBy(m).size());
        put(o, "attentionCount", following.getOrDefault(m, new LinkedHashMap<>()).size());
        put(o, "followerCount", followersOf(m).size());
        put(o, "newCommentCount", newComments(m));
        put(o, "newFollowerCount", newFollowers(m));
        put(o, "newPraiseCount", newPraises(m));
        return o;
    }

    JSONArray membersJson(Account a) {
        JSONArray arr = new JSONArray();
        for (Member m : a.members) arr.put(memberJson(m));
        return arr;
    }

    /**
     * A user as the social screens show it. isFollower: the viewer follows this user;
     * isAttention: this user follows the viewer. Both are real JSON booleans.
     */
    JSONObject userJson(Member u, Member viewer) {
        JSONObject o = new JSONObject();
        put(o, "id", String.valueOf(u.id));
        put(o, "msgToken", u.token);
        put(o, "nickName", u.get("nickName"));
        put(o, "userImg", u.get("userImg"));
        put(o, "userSignature", u.get("userSignature"));
        put(o, "isFollower", follows(viewer, u));
        put(o, "isAttention", follows(u, viewer));
        return o;
    }

    static JSONArray picturesJson(Post p) {
        JSONArray arr = new JSONArray();
        for (Picture pic : p.pictures) {
            JSONObject o = new JSONObject();
            put(o, "imgPath", pic.url);
            put(o, "highImgPath", pic.url);
            put(o, "width", pic.width);
            put(o, "height", pic.height);
            arr.put(o);
        }
        return arr;
    }

    JSONObject articleJson(Post p, Member viewer) {
        JSONObject o = new JSONObject();
        put(o, "id", String.valueOf(p.id));
        put(o, "txt", p.txt);
        put(o, "createDate", p.at.format(DATE_TIME));
        put(o, "city", p.city);
        put(o, "ups", p.praises.size());
        put(o, "commentCounts", p.comments.size());
        put(o, "isPraise", viewer != null && p.praises.containsKey(viewer));
        put(o, "isCollection", viewer != null && p.collectors.containsKey(viewer));
        put(o, "appUserInfoResult", userJson(p.author, viewer));
        put(o, "contentPictures", picturesJson(p));
        return o;
    }

    // ------------------------------------------------------------------ small helpers

    /** org.json's put declares a checked exception that cannot happen for our finite values. */
    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Parses a decimal number the app sent ("65", "65.5"); null when empty or not a number. */
    static Double number(String s) {
        if (s == null || s.trim().isEmpty()) return null;
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isNaN(d) || Double.isInfinite(d) ? null : d;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
