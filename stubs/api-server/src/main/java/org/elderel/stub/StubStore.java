// Stand-in for the Elderel app's REST API, for development and tests: the in-memory state behind
// ApiStubServer (seed.json catalog and articles; users, sessions, follows) and the JSON it answers.
// Names come in the user's profile language (public space/ calls: en).
package org.elderel.stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

final class StubStore {
    /** The "iss" claim of the ID tokens that the app's Google sign-in stand-in issues. */
    static final String GOOGLE_ISSUER = "elderel-google-stand-in";

    private final JSONObject seed;
    private final Map<String, JSONObject> languages = new LinkedHashMap<>(); // by code
    private final Map<String, JSONObject> groups = new HashMap<>(); // by uuid
    private final List<JSONObject> categories = new ArrayList<>();
    private final List<JSONObject> authors = new ArrayList<>();
    private final List<JSONObject> articles = new ArrayList<>(); // publishedAt desc, then uuid desc
    private final int minFollows;
    private final int maxFollows;
    private final Map<String, User> usersBySub = new HashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>(); // by token
    private final SecureRandom random = new SecureRandom();

    private static final class User {
        final String uuid = UUID.randomUUID().toString();
        final String sub;
        String language;
        final List<Follow> categoryFollows = new ArrayList<>(); // list index = position
        final List<Follow> authorFollows = new ArrayList<>();

        User(String sub, String language) {
            this.sub = sub;
            this.language = language;
        }
    }

    private static final class Follow {
        final String uuid = UUID.randomUUID().toString();
        String target;

        Follow(String target) {
            this.target = target;
        }
    }

    static final class Session {
        final String uuid = UUID.randomUUID().toString();
        final String token;
        final User user;
        String deviceToken;

        Session(String token, User user) {
            this.token = token;
            this.user = user;
        }
    }

    StubStore() {
        try (InputStream in = StubStore.class.getResourceAsStream("/seed.json")) {
            seed = new JSONObject(new String(in.readAllBytes(), UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        minFollows = seed.getInt("minCategoryFollows");
        maxFollows = seed.getInt("maxCategoryFollows");
        for (JSONObject o : objects(seed.getJSONArray("languages"))) languages.put(o.getString("code"), o);
        for (JSONObject o : objects(seed.getJSONArray("groups"))) groups.put(o.getString("uuid"), o);
        categories.addAll(objects(seed.getJSONArray("categories")));
        authors.addAll(objects(seed.getJSONArray("authors")));
        JSONArray seeded = seed.getJSONArray("articles");
        int number = 0;
        for (String code : languages.keySet()) {
            number++;
            for (int i = 0; i < seeded.length(); i++) {
                JSONObject a = seeded.getJSONObject(i);
                JSONArray text = a.getJSONArray(code);
                articles.add(new JSONObject()
                    .put("uuid", articleUuid(number, i + 1))
                    .put("authorUUID", authors.get(a.getInt("author") - 1).getString("uuid"))
                    .put("categoryUUID", categories.get(a.getInt("category") - 1).getString("uuid"))
                    .put("languageUUID", languages.get(code).getString("uuid"))
                    .put("type", "note")
                    .put("status", a.optString("status", "published"))
                    .put("publishedAt", a.get("publishedAt"))
                    .put("title", text.getString(0))
                    .put("body", text.getString(1)));
            }
        }
        articles.sort(Comparator.comparing((JSONObject a) -> a.isNull("publishedAt")
                ? Instant.MIN : Instant.parse(a.getString("publishedAt")))
            .thenComparing(a -> a.getString("uuid")).reversed());
    }

    boolean hasImage(String path) {
        return Stream.concat(categories.stream(), authors.stream()).anyMatch(o -> o.getString("imageURL").equals(path));
    }

    // --- sessions and profile

    synchronized JSONObject signIn(JSONObject body) {
        JSONObject request = body.getJSONObject("session");
        String sub = googleSubject(request.optString("idToken"));
        User user = usersBySub.computeIfAbsent(sub, key -> newUser(key, request.optString("languageCode")));
        byte[] secret = new byte[32];
        random.nextBytes(secret);
        Session session = new Session(Base64.getUrlEncoder().withoutPadding().encodeToString(secret), user);
        sessions.put(session.token, session);
        return item(new JSONObject().put("uuid", session.uuid).put("userUUID", user.uuid).put("tokenJWT", session.token));
    }

    /** The "sub" of a JWT-shaped token (base64url JSON header and payload) with our issuer; else 401. */
    private static String googleSubject(String idToken) {
        String[] parts = idToken.split("\\.", -1);
        try {
            if (parts.length == 3 && !parts[2].isEmpty()) {
                new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), UTF_8));
                JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), UTF_8));
                if (GOOGLE_ISSUER.equals(claims.opt("iss")) && claims.opt("sub") instanceof String sub && !sub.isBlank()) {
                    return sub;
                }
            }
        } catch (JSONException e) {
            // not a token from the sign-in stand-in
        } catch (IllegalArgumentException e) {
            // not base64url
        }
        throw new ApiError(401, "idToken is not an ID token from the Google sign-in stand-in");
    }

    private User newUser(String sub, String languageCode) {
        User user = new User(sub, languages.containsKey(languageCode) ? languageCode : "en");
        JSONArray follows = seed.getJSONArray("newUserCategoryFollows");
        for (int i = 0; i < follows.length(); i++) user.categoryFollows.add(new Follow(follows.getString(i)));
        for (JSONObject author : authors) user.authorFollows.add(new Follow(author.getString("uuid")));
        return user;
    }

    synchronized Session session(String authorization) {
        Session session = authorization != null && authorization.startsWith("Bearer ")
            ? sessions.get(authorization.substring(7).trim()) : null;
        if (session == null) throw new ApiError(401, "unknown or ended session");
        return session;
    }

    synchronized JSONObject updateSession(Session s, JSONObject body) {
        JSONObject request = body.getJSONObject("session");
        if (request.has("deviceToken")) s.deviceToken = request.isNull("deviceToken") ? null : request.getString("deviceToken");
        return item(new JSONObject().put("uuid", s.uuid));
    }

    synchronized JSONObject endSession(Session s) {
        sessions.remove(s.token);
        return item(new JSONObject().put("uuid", s.uuid));
    }

    synchronized Map<String, String> sessionsWithDeviceToken() {
        Map<String, String> result = new LinkedHashMap<>();
        for (Session s : sessions.values()) if (s.deviceToken != null) result.put(s.uuid, s.deviceToken);
        return result;
    }

    synchronized JSONObject profile(Session s) {
        return item(userJson(s.user));
    }

    synchronized JSONObject updateProfile(Session s, JSONObject body) {
        String uuid = body.getJSONObject("user").getString("languageUUID");
        s.user.language = languages.values().stream().filter(l -> l.getString("uuid").equalsIgnoreCase(uuid)).findFirst()
            .orElseThrow(() -> new ApiError(422, "unknown language " + uuid)).getString("code");
        return item(userJson(s.user));
    }

    /** Deletes the account: its sessions end and its follows go; the same sub later signs in as a new user. */
    synchronized JSONObject deleteAccount(Session s) {
        usersBySub.remove(s.user.sub);
        sessions.values().removeIf(other -> other.user == s.user);
        return item(new JSONObject().put("uuid", s.user.uuid));
    }

    private JSONObject userJson(User user) {
        JSONObject language = languages.get(user.language);
        return new JSONObject().put("uuid", user.uuid).put("languageUUID", language.getString("uuid"))
            .put("language", language).put("minCategoryFollows", minFollows).put("maxCategoryFollows", maxFollows);
    }

    // --- catalog and articles

    synchronized JSONObject languages(Map<String, String> q) {
        String code = q.get("filter[code]");
        return page(languages.values().stream().filter(l -> code == null || l.getString("code").equals(code)).toList(), q);
    }

    /** Authors with names in the user's language (s == null: the public list, in English). */
    synchronized JSONObject authors(Session s, Map<String, String> q) {
        String code = s == null ? "en" : s.user.language;
        return page(authors.stream().map(a -> localized(a, code)).toList(), q);
    }

    synchronized JSONObject categories(Session s, Map<String, String> q) {
        String code = s == null ? "en" : s.user.language;
        return page(categories.stream()
            .map(c -> localized(c, code).put("group", localized(groups.get(c.getString("group")), code))).toList(), q);
    }

    synchronized JSONObject articles(Map<String, String> q) {
        return page(articles.stream().filter(a -> matches(a, q, "languageUUID") && matches(a, q, "authorUUID")
            && matches(a, q, "categoryUUID")).toList(), q);
    }

    private static boolean matches(JSONObject article, Map<String, String> q, String field) {
        String wanted = q.get("filter[" + field + "]");
        return wanted == null || article.getString(field).equalsIgnoreCase(wanted);
    }

    /**
     * Publishes an article now: body {"languageCode", "authorUUID", "categoryUUID", "title", "body"}. It enters
     * the top of panel/articles; the answer is {"item": {"uuid": …}}. Its uuid goes on with the seed's numbering
     * in its language, so that a run can name it beforehand: the first English one is e1000000-…-000000000031.
     */
    synchronized JSONObject publish(JSONObject body) {
        String code = body.getString("languageCode");
        JSONObject language = languages.get(code);
        if (language == null) throw new ApiError(422, "unknown language " + code);
        String author = body.getString("authorUUID").toLowerCase(Locale.ROOT);
        if (authors.stream().noneMatch(a -> a.getString("uuid").equals(author))) throw new ApiError(422, "unknown author " + author);
        long number = articles.stream().filter(a -> a.getString("languageUUID").equals(language.getString("uuid"))).count() + 1;
        JSONObject article = new JSONObject()
            .put("uuid", articleUuid(List.copyOf(languages.keySet()).indexOf(code) + 1, number))
            .put("authorUUID", author)
            .put("categoryUUID", knownCategory(body.getString("categoryUUID")))
            .put("languageUUID", language.getString("uuid"))
            .put("type", "note")
            .put("status", "published")
            .put("publishedAt", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString())
            .put("title", body.getString("title"))
            .put("body", body.getString("body"));
        articles.add(0, article);
        return item(new JSONObject().put("uuid", article.getString("uuid")));
    }

    /** e<language no.>000000-0000-4000-8000-<article no.>, both 1-based (seed.json's numbering). */
    private static String articleUuid(int language, long article) {
        return String.format("e%d000000-0000-4000-8000-%012d", language, article);
    }

    synchronized JSONObject article(String id) {
        return item(articles.stream().filter(a -> a.getString("uuid").equalsIgnoreCase(id)).findFirst()
            .orElseThrow(() -> new ApiError(404, "no article " + id)));
    }

    /** JSONArray is not Iterable on Android, whose org.json serves this class in the app's tests. */
    private static List<JSONObject> objects(JSONArray array) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) list.add(array.getJSONObject(i));
        return list;
    }

    /** A copy of a seed object whose {en, ru} texts become the text in language `code`. */
    private static JSONObject localized(JSONObject source, String code) {
        JSONObject result = new JSONObject();
        for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = source.get(key);
            result.put(key, value instanceof JSONObject text && text.has("en") ? text.optString(code, text.getString("en")) : value);
        }
        return result;
    }

    // --- follows

    synchronized JSONObject categoryFollows(Session s, Map<String, String> q) {
        return followPage(s.user, s.user.categoryFollows, "categoryUUID", q);
    }

    synchronized JSONObject authorFollows(Session s, Map<String, String> q) {
        return followPage(s.user, s.user.authorFollows, "authorUUID", q);
    }

    /** Body {"categoryUUID": …} as the app sends it, or wrapped as {"categoryFollow": {…}}. */
    synchronized JSONObject follow(Session s, JSONObject body) {
        String category = knownCategory((body.has("categoryFollow") ? body.getJSONObject("categoryFollow") : body).getString("categoryUUID"));
        List<Follow> follows = s.user.categoryFollows;
        if (follows.size() >= maxFollows) throw new ApiError(422, "at most " + maxFollows + " category follows");
        requireNotFollowed(follows, category);
        Follow follow = new Follow(category);
        follows.add(follow);
        return item(followJson(s.user, follows, follow, "categoryUUID"));
    }

    synchronized JSONObject unfollow(Session s, String id) {
        Follow follow = ownFollow(s, id);
        if (s.user.categoryFollows.size() <= minFollows) throw new ApiError(422, "at least " + minFollows + " category follows");
        s.user.categoryFollows.remove(follow);
        return item(new JSONObject().put("uuid", follow.uuid));
    }

    /** Points the follow at another category; it keeps its uuid and position. */
    synchronized JSONObject replace(Session s, String id, JSONObject body) {
        Follow follow = ownFollow(s, id);
        String category = knownCategory(body.getJSONObject("categoryFollowReplacement").getString("categoryUUID"));
        requireNotFollowed(s.user.categoryFollows, category);
        follow.target = category;
        return item(followJson(s.user, s.user.categoryFollows, follow, "categoryUUID"));
    }

    /** Moves the follow to a final 0-based index ([A,B,C], A to 2 gives [B,C,A]); positions are renumbered. */
    synchronized JSONObject reorder(Session s, String id, JSONObject body) {
        Follow follow = ownFollow(s, id);
        int position = body.getJSONObject("categoryFollowReorder").getInt("position");
        List<Follow> follows = s.user.categoryFollows;
        if (position < 0 || position >= follows.size()) throw new ApiError(422, "position out of range: " + position);
        follows.remove(follow);
        follows.add(position, follow);
        return item(followJson(s.user, follows, follow, "categoryUUID"));
    }

    private Follow ownFollow(Session s, String id) {
        return s.user.categoryFollows.stream().filter(f -> f.uuid.equalsIgnoreCase(id)).findFirst()
            .orElseThrow(() -> new ApiError(404, "no category follow " + id));
    }

    private String knownCategory(String uuid) {
        String id = uuid.toLowerCase(Locale.ROOT);
        if (categories.stream().noneMatch(c -> c.getString("uuid").equals(id))) throw new ApiError(422, "unknown category " + uuid);
        return id;
    }

    private static void requireNotFollowed(List<Follow> follows, String category) {
        if (follows.stream().anyMatch(f -> f.target.equals(category))) throw new ApiError(422, "already followed: " + category);
    }

    private static JSONObject followPage(User user, List<Follow> follows, String targetKey, Map<String, String> q) {
        return page(follows.stream().map(f -> followJson(user, follows, f, targetKey)).toList(), q);
    }

    private static JSONObject followJson(User user, List<Follow> follows, Follow follow, String targetKey) {
        return new JSONObject().put("uuid", follow.uuid).put("userUUID", user.uuid).put(targetKey, follow.target)
            .put("position", follows.indexOf(follow));
    }

    // --- envelopes

    private static JSONObject item(JSONObject item) {
        return new JSONObject().put("item", item);
    }

    /** The slice that pagination[page] / pagination[perPage] ask for (default: everything on page 1). */
    private static JSONObject page(List<JSONObject> items, Map<String, String> q) {
        int total = items.size();
        int page = Integer.parseInt(q.getOrDefault("pagination[page]", "1"));
        int perPage = Integer.parseInt(q.getOrDefault("pagination[perPage]", String.valueOf(Math.max(1, total))));
        if (page < 1 || perPage < 1) throw new ApiError(400, "pagination[page] and pagination[perPage] must be positive");
        int from = (int) Math.min(total, (long) (page - 1) * perPage);
        int to = (int) Math.min(total, (long) from + perPage);
        return new JSONObject().put("items", new JSONArray(items.subList(from, to))).put("page", page)
            .put("perPage", perPage).put("itemsTotalCount", total);
    }
}
