// Replacement for the PowerPlate app's backend server: a stand-in written for this project,
// not the vendor's. This file dispatches the `method` field of the API endpoint and implements
// accounts, family members, exercise sessions, the health report, feedback and the version check.
// The social feed lives in Social.java.
package replacement;

import static replacement.Model.DATE_TIME;
import static replacement.Model.DAY;
import static replacement.Model.number;
import static replacement.Model.put;

import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import replacement.Model.Account;
import replacement.Model.ApiError;
import replacement.Model.Feedback;
import replacement.Model.Member;
import replacement.Model.Session;

/** The API: one synchronized entry point turning request parameters into a response envelope. */
final class Backend {
    /**
     * Methods whose clients only notice an error when its text contains "500",
     * plus addDiscover, for which either kind of client check then works.
     */
    private static final Set<String> NEEDS_500 = Set.of("my", "praiseDiscover", "addDiscoverCollection",
            "removeDiscoverCollection", "addAttentionUser", "removeAttentionUser", "listFollower",
            "listOtherFollower", "listAttentionUser", "listOtherAttentionUser", "listComment", "deleteComment",
            "comment", "deleteDiscover", "listOtherUserInfo", "listPraiseDiscoverUser", "detailWeight",
            "listRecord", "addDiscover");
    private static final int RANK_PAGE = 10;
    private static final int RECORD_BUCKETS = 30; // the chart loads the next page only after 17 bars

    private final Model db = new Model();
    private final Social social;
    private final SecureRandom random = new SecureRandom();
    private String[] newVersion; // downloadUrl, description, "Y"/"N" allowSkip

    Backend(List<JSONObject> carousels) {
        social = new Social(db, carousels);
    }

    synchronized void setNewVersion(String downloadUrl, String description, boolean force) {
        newVersion = new String[] {downloadUrl, description, force ? "N" : "Y"};
    }

    synchronized void replyToFeedback(String msgToken, String reply) {
        List<Feedback> thread = db.member(msgToken).account.feedback;
        if (thread.isEmpty()) throw new IllegalStateException("no feedback to reply to");
        thread.get(thread.size() - 1).replies.add(new Feedback(reply, Model.now()));
    }

    synchronized String lastSmsCode(String mobile) {
        return db.smsCodes.get(mobile);
    }

    synchronized List<Map<String, String>> reports() {
        return new ArrayList<>(db.reports);
    }

    synchronized void pictureUploaded(String url, int width, int height) {
        social.pictureSizes.put(url, new int[] {width, height});
    }

    /** Runs one API call; always returns the JSON envelope to send. */
    synchronized JSONObject handle(Map<String, String> p) {
        String method = s(p, "method");
        JSONObject envelope = new JSONObject();
        try {
            put(envelope, "result", dispatch(method, p));
            if (method.equals("forgotPassword")) put(envelope, "error", JSONObject.NULL);
        } catch (ApiError e) {
            put(envelope, "error", (NEEDS_500.contains(method) ? "500 " : "") + e.getMessage());
            // RegisterActivity and LoginActivity only look at the error when a result object is present
            if (method.equals("register")) put(envelope, "result", new JSONObject());
        } catch (RuntimeException e) {
            e.printStackTrace();
            put(envelope, "error", "500 internal server error: " + e);
        }
        return envelope;
    }

    private JSONObject dispatch(String method, Map<String, String> p) {
        switch (method) {
            case "start": return start();
            case "sendSms": return sendSms(p);
            case "register": return register(p);
            case "forgotPassword": return forgotPassword(p);
            case "passwordSubmit": return passwordSubmit(p);
            case "index":
            case "my": return accountJson(db.member(s(p, "msgToken")).account);
            case "editUserInfo": return editUserInfo(p);
            case "deleteRelation": return deleteRelation(p);
            case "record": return record(p);
            case "detailSport": return detailSport(p);
            case "listRecord": return listRecord(p);
            case "listRank": return listRank(p);
            case "detailWeight": return detailWeight(p);
            case "guestbook": return guestbook(p);
            case "myguestbook": return myguestbook(p);
            case "guestbookRemind": return guestbookRemind(p);
            case "recordError": return recordError(p);
            default: return social.handle(method, p);
        }
    }

    // ------------------------------------------------------------------ version check

    private JSONObject start() {
        JSONObject check = new JSONObject();
        put(check, "needUpdate", newVersion == null ? "N" : "Y");
        put(check, "allowSkip", newVersion == null ? "Y" : newVersion[2]);
        put(check, "verDesc", newVersion == null ? "" : newVersion[1]);
        put(check, "downloadUrl", newVersion == null ? "" : newVersion[0]);
        return put(new JSONObject(), "versionCheck", check);
    }

    // ------------------------------------------------------------------ accounts

    private JSONObject sendSms(Map<String, String> p) {
        String mobile = s(p, "mobile");
        if (!mobile.matches("\\d{5,15}")) throw new ApiError("Please enter a valid mobile number");
        String code = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        db.smsCodes.put(mobile, code);
        return put(new JSONObject(), "info", code);
    }

    /** The code last sent to mobile must be presented; it is used up on success. */
    private void checkSmsCode(String mobile, String code) {
        String expected = db.smsCodes.get(mobile);
        if (expected == null || !expected.equals(code)) throw new ApiError("Wrong verification code");
    }

    private static void checkPassword(String password) {
        if (password.length() < 6 || password.length() > 11)
            throw new ApiError("The password must have 6 to 11 characters");
    }

    /**
     * Five uses: platForm=SMS with mobile (SMS login) or username (guest), platForm=QQ|WEIXIN|SINA
     * (third-party login), mobile+password+verifycode (phone registration), msgToken+profile (add a
     * family member to the token's account).
     */
    private JSONObject register(Map<String, String> p) {
        String platForm = s(p, "platForm");
        String mobile = s(p, "mobile");
        String username = s(p, "username");
        if (!platForm.isEmpty()) { // the login that creates a phone or third-party (not guest) account is the first
            int known = db.accounts.size();
            JSONObject r = accountJson(login(platForm, mobile, username, p));
            return put(r, "isFirstRegister", db.accounts.size() > known && !(platForm.equals("SMS") && mobile.isEmpty()));
        }
        if (!mobile.isEmpty() && p.containsKey("password")) return registerPhone(mobile, p);
        if (!s(p, "msgToken").isEmpty()) {
            Account account = db.member(s(p, "msgToken")).account;
            if (s(p, "nickName").isEmpty()) throw new ApiError("Please enter a nickname");
            db.addMember(account, false, p);
            return accountJson(account);
        }
        throw new ApiError("Missing registration data");
    }

    private Account login(String platForm, String mobile, String username, Map<String, String> p) {
        Map<String, String> profile = new HashMap<>();
        String key;
        if (platForm.equals("SMS") && !mobile.isEmpty()) {
            Account a = accountByMobile(mobile);
            if (a != null) return a;
            a = newAccount(null, mobile);
            profile.put("nickName", "User" + mobile.substring(Math.max(0, mobile.length() - 4)));
            db.addMember(a, true, profile);
            return a;
        } else if (platForm.equals("SMS") && !username.isEmpty()) {
            key = "GUEST:" + username;
            profile.put("nickName", "Guest");
        } else if (platForm.matches("QQ|WEIXIN|SINA") && !username.isEmpty()) {
            key = platForm + ":" + username;
            for (String field : new String[] {"nickName", "userImg", "gender"})
                if (!s(p, field).isEmpty()) profile.put(field, s(p, field));
        } else {
            throw new ApiError("Unsupported login");
        }
        for (Account a : db.accounts) if (key.equals(a.loginKey)) return a;
        Account a = newAccount(key, null);
        Member m = db.addMember(a, true, profile);
        if (key.startsWith("GUEST:")) m.profile.put("nickName", "Guest" + m.id);
        return a;
    }

    private JSONObject registerPhone(String mobile, Map<String, String> p) {
        String password = s(p, "password");
        checkSmsCode(mobile, s(p, "verifycode"));
        checkPassword(password);
        Account a = accountByMobile(mobile);
        if (a != null && a.password != null) throw new ApiError("This mobile number is already registered");
        if (a == null) {
            a = newAccount(null, mobile);
            Map<String, String> profile = new HashMap<>();
            profile.put("nickName", "User" + mobile.substring(Math.max(0, mobile.length() - 4)));
            db.addMember(a, true, profile);
        }
        a.password = password;
        db.smsCodes.remove(mobile);
        return accountJson(a);
    }

    private JSONObject forgotPassword(Map<String, String> p) {
        String mobile = s(p, "mobile");
        Account a = accountByMobile(mobile);
        if (a == null) throw new ApiError("No account is registered with this mobile number");
        checkSmsCode(mobile, s(p, "verifycode"));
        checkPassword(s(p, "password"));
        a.password = s(p, "password");
        db.smsCodes.remove(mobile);
        return put(new JSONObject(), "info", "Your password has been reset");
    }

    /** An account without a password yet (SMS login) accepts any original password. */
    private JSONObject passwordSubmit(Map<String, String> p) {
        Account a = db.member(s(p, "msgToken")).account;
        if (a.password != null && !a.password.equals(s(p, "origPwd")))
            throw new ApiError("The original password is wrong");
        checkPassword(s(p, "newPwd"));
        a.password = s(p, "newPwd");
        return new JSONObject();
    }

    private Account accountByMobile(String mobile) {
        for (Account a : db.accounts) if (mobile.equals(a.mobile)) return a;
        return null;
    }

    private Account newAccount(String loginKey, String mobile) {
        Account a = new Account();
        a.loginKey = loginKey;
        a.mobile = mobile;
        db.accounts.add(a);
        return a;
    }

    /** register/index/my answer: the members under both list keys, main member first. */
    private JSONObject accountJson(Account a) {
        JSONObject r = new JSONObject();
        put(r, "msgToken", a.members.get(0).token);
        put(r, "isFirstRegister", false);
        put(r, "appUserInfoResults", db.membersJson(a));
        put(r, "appUserInfoResult", db.membersJson(a));
        return r;
    }

    // ------------------------------------------------------------------ family members

    private JSONObject editUserInfo(Map<String, String> p) {
        Member m = db.member(s(p, "msgToken"));
        if (p.containsKey("nickName") && s(p, "nickName").isEmpty()) throw new ApiError("Please enter a nickname");
        Model.updateProfile(m, p);
        return new JSONObject();
    }

    private JSONObject deleteRelation(Map<String, String> p) {
        Member owner = db.member(s(p, "msgToken"));
        Member child = db.viewer(s(p, "childToken"));
        if (child == null || child.account != owner.account) throw new ApiError("No such family member");
        if (child.admin) throw new ApiError("The main member cannot be deleted");
        db.removeMember(child);
        return new JSONObject();
    }

    // ------------------------------------------------------------------ exercise sessions

    private JSONObject record(Map<String, String> p) {
        Member m = db.member(s(p, "msgToken"));
        int calorie = intParam(p, "calorie");
        int minutes = intParam(p, "time");
        if (minutes <= 0 || calorie < 0) throw new ApiError("Invalid exercise record");
        String type = s(p, "type").isEmpty() ? "手动" : s(p, "type");
        db.sessions.add(new Session(m, calorie, minutes, type, s(p, "province"), Model.now()));
        return new JSONObject();
    }

    /** Today's sessions of the member, oldest first, and their sum. */
    private JSONObject detailSport(Map<String, String> p) {
        Member m = db.member(s(p, "msgToken"));
        LocalDate today = LocalDate.now();
        DateTimeFormatter minuteFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
        int calories = 0, minutes = 0;
        JSONArray records = new JSONArray();
        for (Session s : db.sessions) {
            if (s.member != m || !s.at.toLocalDate().equals(today)) continue;
            calories += s.calorie;
            minutes += s.minutes;
            JSONObject o = new JSONObject();
            put(o, "calorie", s.calorie);
            put(o, "time", s.minutes);
            put(o, "date", s.at.format(minuteFormat));
            put(o, "type", s.type);
            records.put(o);
        }
        JSONObject sum = new JSONObject();
        put(sum, "time", minutes);
        put(sum, "calorie", calories);
        JSONObject r = new JSONObject();
        put(r, "sumRecordToday", sum);
        put(r, "playRecords", records);
        return r;
    }

    /**
     * History chart: consecutive day/month/year buckets, newest first, 30 per page, starting at the
     * bucket of `date` ("Y-M-D", default today) and ending with the member's first recorded bucket.
     * Also `days`: every day with a record ("yyyy-MM-dd"), for the calendar.
     */
    private JSONObject listRecord(Map<String, String> p) {
        Member m = db.member(s(p, "msgToken"));
        String type = s(p, "type");
        String pattern = type.equals("year") ? "yyyy" : type.equals("month") ? "yyyy-MM" : "yyyy-MM-dd";
        DateTimeFormatter bucketFormat = DateTimeFormatter.ofPattern(pattern);
        Map<String, int[]> sums = new HashMap<>();
        TreeSet<String> days = new TreeSet<>();
        LocalDate first = null;
        for (Session s : db.sessions) {
            if (s.member != m) continue;
            LocalDate d = s.at.toLocalDate();
            int[] sum = sums.computeIfAbsent(d.format(bucketFormat), k -> new int[2]);
            sum[0] += s.minutes;
            sum[1] += s.calorie;
            days.add(d.format(DAY));
            if (first == null || d.isBefore(first)) first = d;
        }
        JSONArray records = new JSONArray();
        if (first != null) {
            LocalDate bucket = bucketStart(parseDay(s(p, "date")), type);
            LocalDate end = bucketStart(first, type);
            bucket = step(bucket, type, -(long) (page(p) - 1) * RECORD_BUCKETS);
            for (int i = 0; i < RECORD_BUCKETS && !bucket.isBefore(end); i++, bucket = step(bucket, type, -1)) {
                String key = bucket.format(bucketFormat);
                int[] sum = sums.getOrDefault(key, new int[2]);
                JSONObject o = new JSONObject();
                put(o, "date", key);
                put(o, "time", sum[0]);
                put(o, "calorie", sum[1]);
                records.put(o);
            }
        }
        JSONObject r = new JSONObject();
        put(r, "playRecords", records);
        put(r, "days", new JSONArray(days));
        return r;
    }

    private static LocalDate bucketStart(LocalDate d, String type) {
        return type.equals("year") ? d.withDayOfYear(1) : type.equals("month") ? d.withDayOfMonth(1) : d;
    }

    private static LocalDate step(LocalDate d, String type, long n) {
        return type.equals("year") ? d.plusYears(n) : type.equals("month") ? d.plusMonths(n) : d.plusDays(n);
    }

    /** "2017-5-3" (not zero-padded) or empty for today. */
    private static LocalDate parseDay(String s) {
        if (s.isEmpty()) return LocalDate.now();
        try {
            String[] parts = s.trim().split("-");
            return LocalDate.of(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2]));
        } catch (RuntimeException e) {
            throw new ApiError("Invalid date " + s);
        }
    }

    /** Leaderboard of all members by calories in the period (day, week from Monday, month, or all time). */
    private JSONObject listRank(Map<String, String> p) {
        Member me = db.member(s(p, "msgToken"));
        String type = s(p, "type");
        LocalDate today = LocalDate.now();
        LocalDate from = type.equals("day") ? today : type.equals("week") ? today.with(DayOfWeek.MONDAY)
                : type.equals("month") ? today.withDayOfMonth(1) : LocalDate.MIN;
        Map<Member, int[]> sums = new LinkedHashMap<>();
        for (Session s : db.sessions) {
            if (s.at.toLocalDate().isBefore(from)) continue;
            int[] sum = sums.computeIfAbsent(s.member, k -> new int[2]);
            sum[0] += s.minutes;
            sum[1] += s.calorie;
        }
        List<Map.Entry<Member, int[]>> ranking = new ArrayList<>(sums.entrySet());
        ranking.sort(Comparator.<Map.Entry<Member, int[]>>comparingInt(e -> -e.getValue()[1])
                .thenComparingInt(e -> -e.getValue()[0]).thenComparingLong(e -> e.getKey().id));
        JSONArray ranks = new JSONArray();
        JSONObject mine = rankJson(0, new int[2]); // rank 0 = no session in the period
        int start = (page(p) - 1) * RANK_PAGE;
        for (int i = 0; i < ranking.size(); i++) {
            Member u = ranking.get(i).getKey();
            if (u == me) mine = rankJson(i + 1, ranking.get(i).getValue());
            if (i < start || i >= start + RANK_PAGE) continue;
            JSONObject user = new JSONObject();
            put(user, "id", String.valueOf(u.id));
            put(user, "nickName", u.get("nickName"));
            put(user, "userImg", u.get("userImg"));
            put(user, "msgToken", u.token);
            ranks.put(put(rankJson(i + 1, ranking.get(i).getValue()), "appUserInfoResult", user));
        }
        JSONObject r = new JSONObject();
        put(r, "ranks", ranks);
        put(r, "userRank", mine);
        return r;
    }

    private static JSONObject rankJson(int rank, int[] minutesAndCalories) {
        JSONObject o = new JSONObject();
        put(o, "rank", rank);
        put(o, "time", minutesAndCalories[0]);
        put(o, "calorie", minutesAndCalories[1]);
        return o;
    }

    // ------------------------------------------------------------------ health report

    /**
     * Computed from the member's profile: BMI = kg/m², body fat by Deurenberg
     * (1.2·BMI + 0.23·age − 10.8·male − 5.4), WHR = waist/hip, BMR by Mifflin-St Jeor.
     * Standard BMI is 22 (normal 18.5–24); the trend lists are the member's weight history by day.
     */
    private JSONObject detailWeight(Map<String, String> p) {
        Member m = db.member(s(p, "msgToken"));
        Double height = number(m.get("height")), weight = number(m.get("weight"));
        if (height == null || weight == null || height <= 0 || weight <= 0)
            throw new ApiError("Please set the height and weight of this member first");
        double h2 = (height / 100) * (height / 100);
        double bmi = weight / h2;
        boolean male = m.get("gender").contains("男");
        int age = age(m);
        double fat = Math.max(1, 1.2 * bmi + 0.23 * age - 10.8 * (male ? 1 : 0) - 5.4);
        Double waist = number(m.get("waistline")), hip = number(m.get("hipline"));
        double whr = waist != null && hip != null && hip > 0 ? waist / hip : 0;
        double bmr = 10 * weight + 6.25 * height - 5 * age + (male ? 5 : -161);
        double standardWeight = 22 * h2;
        double standardBmr = 10 * standardWeight + 6.25 * height - 5 * age + (male ? 5 : -161);
        Double target = number(m.get("targetWeight"));
        double targetWeight = target != null && target > 0 ? target : weight;
        Map<LocalDate, Double> history = m.weights.isEmpty() ? Map.of(LocalDate.now(), weight) : m.weights;
        double firstWeight = history.values().iterator().next();

        JSONObject detail = new JSONObject();
        put(detail, "nickName", m.get("nickName"));
        put(detail, "userImg", m.get("userImg"));
        put(detail, "gender", m.get("gender"));
        put(detail, "currentWeight", one(weight));
        put(detail, "lostWeight", one(firstWeight - weight));
        put(detail, "bMI", one(bmi));
        put(detail, "bMIComment", bmi < 18.5 ? "Underweight" : bmi < 24 ? "Normal" : bmi < 28 ? "Overweight" : "Obese");
        put(detail, "fatRate", one(fat));
        double low = male ? 10 : 20;
        put(detail, "fatRateComment", fat < low ? "Low" : fat < low + 10 ? "Normal" : fat < low + 15 ? "High" : "Obese");
        put(detail, "wHR", String.format(Locale.ROOT, "%.2f", whr));
        put(detail, "wHRComment", whr == 0 ? "No data" : whr >= (male ? 0.9 : 0.85) ? "High" : "Normal");
        put(detail, "metabolism", String.valueOf(Math.round(bmr)));
        put(detail, "metabolismComment",
                bmr < standardBmr * 0.95 ? "Low" : bmr > standardBmr * 1.05 ? "High" : "Normal");

        JSONArray listBmi = new JSONArray(), listWeight = new JSONArray();
        double minW = Math.min(standardWeight, targetWeight), maxW = Math.max(standardWeight, targetWeight);
        for (Map.Entry<LocalDate, Double> e : history.entrySet()) {
            JSONObject b = new JSONObject(), w = new JSONObject();
            put(b, "date", e.getKey().format(DAY));
            put(b, "bMI", one(e.getValue() / h2));
            put(w, "date", e.getKey().format(DAY));
            put(w, "weight", one(e.getValue()));
            listBmi.put(b);
            listWeight.put(w);
            minW = Math.min(minW, e.getValue());
            maxW = Math.max(maxW, e.getValue());
        }
        JSONObject list = new JSONObject();
        put(list, "height", m.get("height"));
        put(list, "waistline", m.get("waistline"));
        put(list, "hipline", m.get("hipline"));
        put(list, "targetWeight", one(targetWeight));
        put(list, "targetBMI", one(targetWeight / h2));
        put(list, "standardBmi", "22.0");
        put(list, "standardMinBmi", "18.5");
        put(list, "standardMaxBmi", "24.0");
        put(list, "standardWeight", one(standardWeight));
        put(list, "standardMinWeight", one(18.5 * h2));
        put(list, "standardMaxWeight", one(24 * h2));
        put(list, "maxWeightAxis", one(Math.ceil((maxW + 5) / 5) * 5));
        put(list, "minWeightAxis", one(Math.max(0, Math.floor((minW - 5) / 5) * 5)));
        put(list, "maxBmiAxis", one(Math.ceil(maxW / h2 + 2)));
        put(list, "minBmiAxis", one(Math.max(0, Math.floor(minW / h2 - 2))));
        put(list, "listBMI", listBmi);
        put(list, "listRecordWeight", listWeight);

        JSONObject r = new JSONObject();
        put(r, "detailWeight", detail);
        put(r, "appListWeightResult", list);
        put(r, "sumRecord", put(new JSONObject(), "steps", 0)); // the plate counts no steps
        return r;
    }

    /** Age from the profile's age, else from the birthday's year, else 30. */
    private static int age(Member m) {
        Double age = number(m.get("age"));
        if (age != null && age > 0) return (int) Math.round(age);
        String birthday = m.get("birthday");
        if (birthday.matches("\\d{4}.*")) return LocalDate.now().getYear() - Integer.parseInt(birthday.substring(0, 4));
        return 30;
    }

    private static String one(double d) {
        return String.format(Locale.ROOT, "%.1f", d);
    }

    // ------------------------------------------------------------------ feedback and error reports

    private JSONObject guestbook(Map<String, String> p) {
        Account a = db.member(s(p, "msgToken")).account;
        if (s(p, "content").isEmpty()) throw new ApiError("Please enter your feedback");
        a.feedback.add(new Feedback(s(p, "content"), Model.now()));
        return new JSONObject();
    }

    /** The account's feedback thread; with `type` set it is the "report this user" action, stored too. */
    private JSONObject myguestbook(Map<String, String> p) {
        Member m = db.member(s(p, "msgToken"));
        if (!s(p, "type").isEmpty()) {
            Map<String, String> report = new HashMap<>();
            report.put("memberId", String.valueOf(m.id));
            report.put("content", s(p, "content"));
            report.put("type", s(p, "type"));
            report.put("userid", s(p, "userid"));
            report.put("date", Model.now().format(DATE_TIME));
            db.reports.add(report);
        }
        JSONArray list = new JSONArray();
        for (Feedback f : m.account.feedback) {
            JSONObject o = new JSONObject();
            put(o, "date", f.at.format(DATE_TIME));
            put(o, "content", f.content);
            JSONArray replies = new JSONArray();
            for (Feedback r : f.replies) {
                replies.put(put(put(new JSONObject(), "date", r.at.format(DATE_TIME)), "reply", r.content));
                if (s(p, "type").isEmpty()) r.read = true; // shown in FeedBackHeadActivity (a report shows nothing)
            }
            put(o, "replies", replies);
            list.put(o);
        }
        return put(new JSONObject(), "listGuestBook", list);
    }

    /** Replies to the account's feedback that myguestbook has not shown yet. */
    private JSONObject guestbookRemind(Map<String, String> p) {
        int unread = 0;
        for (Feedback f : db.member(s(p, "msgToken")).account.feedback)
            for (Feedback r : f.replies) if (!r.read) unread++;
        return put(new JSONObject(), "guestBookNum", unread);
    }

    /** Crash reports are accepted from anyone (the app may crash right after a token went stale). */
    private JSONObject recordError(Map<String, String> p) {
        Map<String, String> report = new HashMap<>();
        for (String key : new String[] {"msgToken", "appVersion", "error", "platDesc", "deviceId"})
            report.put(key, s(p, key));
        report.put("date", Model.now().format(DATE_TIME));
        db.errorReports.add(report);
        return new JSONObject();
    }

    // ------------------------------------------------------------------ parameter helpers

    static String s(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    static int intParam(Map<String, String> p, String key) {
        Double d = number(s(p, key));
        if (d == null) throw new ApiError("Invalid " + key);
        return (int) Math.round(d);
    }

    /** `page`, 1-based; missing or invalid means 1. */
    static int page(Map<String, String> p) {
        Double d = number(s(p, "page"));
        return d == null || d < 1 ? 1 : (int) Math.min(100000, d);
    }
}
