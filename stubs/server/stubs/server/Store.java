// Stand-in for the Norveno API server's state and logic (test/dev only, not part of the app): accounts,
// apps, inboxes, visitors, conversations, messages and canned replies kept in memory, loaded from a data
// file, and the work behind each /v1/ endpoint the app calls. StubServer wraps it in HTTP, SocketHub in
// socket.io.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class Store {

    /** An error reply: HTTP status = status_code of the body, plus the app's error code. */
    static final class ApiError extends RuntimeException {
        final int status, code;
        ApiError(int status, int code, String message) { super(message); this.status = status; this.code = code; }
    }

    // The data file's shape (Gson fills these by field name; transient fields are never read from it).
    static final class Account { long account_id; String name, email, password; boolean admin; }
    static final class Team { long team_id; String name; List<Long> members = new ArrayList<>(); }
    static final class Msg {
        long conversation_message_id, user_id, account_id, sent_date, seen_date, ago, assigner_id;
        int is_note, assigner_type; boolean seen; String content = "", action; JsonArray attachments = new JsonArray();
    }
    static final class Conv {
        long conversation_id, user_id, assigner_id, last_date; int assigner_type, is_open = 1, is_facebook;
        String opened_from_page; List<Msg> messages = new ArrayList<>(); transient App app;
    }
    static final class Canned { long canned_response_id, created_by; String title, content = ""; }
    static final class App {
        String app_id, name; int banned, permission_conversation = 1, permission_app_settings = 1;
        List<Long> accounts = new ArrayList<>(); List<Team> teams = new ArrayList<>(); List<JsonObject> users = new ArrayList<>();
        List<Conv> conversations = new ArrayList<>(); List<Canned> canned = new ArrayList<>(); JsonObject base = new JsonObject();
        transient boolean paid; // only StubServer.markPaid sets it
    }
    static final class Data { String min_version_android = "1.0.0", force_update_reason_android = ""; List<Account> accounts = new ArrayList<>(); List<App> apps = new ArrayList<>(); }

    static final String[] NOTIFICATION_KEYS = {"notifications_email_me", "notifications_email_team", "notifications_email_unassigned",
            "notifications_push_me", "notifications_push_team", "notifications_push_unassigned"};

    final Data data;
    final Map<String, Long> sessions = new HashMap<>();      // bearer token -> account id
    final Map<String, Long> autologinTokens = new HashMap<>(); // one-time autologin token -> account id
    final Map<String, String> pendingApps = new HashMap<>();  // app id handed out by a submission -> email
    final Map<String, JsonObject> settings = new HashMap<>(); // "accountId/appId" -> account_config
    final Map<Long, Integer> rewards = new HashMap<>();       // account id -> installed-mobile-app pings
    long nextConversationId = 1, nextMessageId = 1, nextAccountId = 1;
    String wsEndpoint = "http://127.0.0.1"; int wsPort;

    Store(String json) {
        data = new Gson().fromJson(json, Data.class);
        long now = now();
        for (Account a : data.accounts) nextAccountId = Math.max(nextAccountId, a.account_id + 1);
        for (App app : data.apps) for (Conv c : app.conversations) {
            c.app = app;
            nextConversationId = Math.max(nextConversationId, c.conversation_id + 1);
            for (Msg m : c.messages) {
                if (m.conversation_message_id == 0) m.conversation_message_id = nextMessageId;
                nextMessageId = Math.max(nextMessageId, m.conversation_message_id + 1);
                if (m.sent_date == 0) m.sent_date = now - m.ago;
                if (m.seen && m.seen_date == 0) m.seen_date = m.sent_date + 60;
                c.last_date = Math.max(c.last_date, m.sent_date);
            }
            c.messages.sort(Comparator.comparingLong(m -> m.conversation_message_id));
        }
    }

    static long now() { return System.currentTimeMillis() / 1000; }
    static ApiError err(int status, int code, String message) { return new ApiError(status, code, message); }

    // ---- the endpoints ----

    synchronized JsonElement call(String path, String bearer, JsonObject b) {
        if (path.startsWith("security/")) return security(path.substring("security/".length()), b);
        Long accountId = bearer == null ? null : sessions.get(bearer);
        if (accountId == null) throw err(401, 1, "Invalid or missing token");
        Account me = account(accountId);
        switch (path) {
            case "core": return core(me, bearer);
            case "rewards/installed-mobile-app": rewards.merge(me.account_id, 1, Integer::sum); return new JsonObject();
            case "admin-accounts/autologin-token": {
                Account target = account(lng(b, "admin_account_id", 0));
                if (!me.admin || target == null) throw err(403, 1, "Not allowed to log in as this account");
                String token = UUID.randomUUID().toString().replace("-", "");
                autologinTokens.put(token, target.account_id);
                return obj("account_email", target.email, "autologin_token", token);
            }
        }
        App app = appFor(me, b, path.startsWith("conversations/") || path.startsWith("messages/"));
        long ts = now();
        switch (path) {
            case "messages/add": return addMessage(app, me, b);
            case "messages/seen": {
                long id = lng(b, "conversation_message_id", 0);
                Conv c = app.conversations.stream().filter(x -> x.messages.stream().anyMatch(m -> m.conversation_message_id == id)).findFirst()
                        .orElseThrow(() -> err(404, 0, "No such message"));
                JsonArray seen = new JsonArray();
                for (Msg m : c.messages) if (m.user_id != 0 && m.conversation_message_id <= id && m.seen_date == 0) { m.seen_date = ts; seen.add(m.conversation_message_id); }
                return obj("messages", seen);
            }
            case "messages/filter": {
                Conv c = conv(app, lng(b, "conversation_id", 0));
                long from = lng(b, "messages_from_id", Long.MAX_VALUE);
                return array(c.messages.stream().filter(m -> m.conversation_message_id < from)
                        .sorted(Comparator.comparingLong((Msg m) -> m.conversation_message_id).reversed())
                        .limit(perPage(b, 15)).map(m -> msgJson(c, m)));
            }
            case "messages/news": {
                long since = lng(b, "timestamp", 0);
                JsonArray list = new JsonArray();
                app.conversations.stream().flatMap(c -> c.messages.stream().filter(m -> m.sent_date >= since).map(m -> new Object[]{c, m}))
                        .sorted(Comparator.comparingLong((Object[] p) -> ((Msg) p[1]).sent_date).thenComparingLong(p -> ((Msg) p[1]).conversation_message_id).reversed())
                        .limit(100).forEach(p -> list.add(obj("conversation", convJson((Conv) p[0]), "message", msgJson((Conv) p[0], (Msg) p[1]))));
                return obj("inboxes", inboxes(app), "messages", list);
            }
            case "accounts/settings": return obj("account_config", settings(me.account_id, app.app_id));
            case "accounts/notifications": {
                JsonObject s = settings(me.account_id, app.app_id);
                for (String k : NOTIFICATION_KEYS) if (b.has(k)) s.addProperty(k, flag(b, k) ? 1 : 0);
                return new JsonObject();
            }
            case "users/detail": {
                JsonObject d = user(app, lng(b, "user_id", 0)).deepCopy();
                d.remove("online");
                d.addProperty("is_user", 1);
                d.add("base", app.base);
                return d;
            }
            case "users/search": {
                String k = str(b, "keyword") == null ? "" : str(b, "keyword").toLowerCase();
                int per = perPage(b, 30);
                return array(app.users.stream().filter(u -> (str(u, "name") + " " + str(u, "email")).toLowerCase().contains(k))
                        .skip((long) Math.max(0, (int) lng(b, "page", 0)) * per).limit(per)
                        .map(u -> obj("user_id", String.valueOf(lng(u, "user_id", 0)), "name", str(u, "name"), "email", str(u, "email"))));
            }
            case "users/tag/add": case "users/tag/delete": {
                String tag = required(b, "tag");
                boolean add = path.endsWith("add");
                for (JsonObject u : users(app, b)) {
                    JsonArray tags = u.has("user_tags") ? u.getAsJsonArray("user_tags") : new JsonArray();
                    u.add("user_tags", tags);
                    tags.remove(new JsonPrimitive(tag));
                    if (add) tags.add(tag);
                }
                if (add) {
                    JsonArray appTags = app.base.has("tags") ? app.base.getAsJsonArray("tags") : new JsonArray();
                    if (!appTags.contains(new JsonPrimitive(tag))) appTags.add(tag);
                    app.base.add("tags", appTags);
                }
                return obj("tag", tag, "user_ids", b.get("user_ids"));
            }
            case "users/conversations": {
                long uid = user(app, lng(b, "user_id", 0)).get("user_id").getAsLong();
                return page(app.conversations.stream().filter(c -> c.user_id == uid), b, false);
            }
            case "users/add-spam": case "users/delete-spam":
                for (JsonObject u : users(app, b)) u.addProperty("spam", path.equals("users/add-spam") ? 1 : 0);
                return new JsonObject();
            case "users/delete":
                for (JsonObject u : users(app, b)) {
                    app.users.remove(u);
                    app.conversations.removeIf(c -> c.user_id == lng(u, "user_id", 0));
                }
                return new JsonObject();
            case "conversations/filter": {
                String status = str(b, "status"), k = str(b, "keyword") == null ? "" : str(b, "keyword").toLowerCase();
                long aid = lng(b, "assigner_id", -1); int atype = (int) lng(b, "assigner_type", -1);
                return page(app.conversations.stream()
                        .filter(c -> status == null || status.equals(c.is_open == 1 ? "opened" : "closed"))
                        .filter(c -> atype == -1 || (c.assigner_type == atype && c.assigner_id == aid))
                        .filter(c -> k.isEmpty() || convText(c).contains(k)), b, "ASC".equalsIgnoreCase(str(b, "sort_direction")));
            }
            case "conversations/close": case "conversations/open":
                for (Conv c : convs(app, b)) { c.is_open = path.endsWith("open") ? 1 : 0; c.last_date = ts; }
                return obj("timestamp", ts);
            case "conversations/inboxes": return inboxes(app);
            case "conversations/detail": return convJson(conv(app, lng(b, "conversation_id", 0)));
            case "conversations/assign": {
                int type = (int) lng(b, "assigner_type", -1); long id = lng(b, "assigner_id", 0);
                boolean valid = (type == 0 && (id == 0 || app.accounts.contains(id))) || (type == 1 && app.teams.stream().anyMatch(t -> t.team_id == id));
                if (!valid) throw err(400, 0, "No such inbox");
                for (Conv c : convs(app, b)) assign(c, me.account_id, type, id, ts);
                return obj("timestamp", ts);
            }
            case "apps/filter-canned-responses": {
                String k = str(b, "keyword") == null ? "" : str(b, "keyword").toLowerCase();
                boolean mine = flag(b, "is_mine"); int per = perPage(b, 30);
                return array(app.canned.stream().filter(c -> !mine || c.created_by == me.account_id)
                        .filter(c -> (c.title + " " + c.content).toLowerCase().contains(k))
                        .skip((long) Math.max(0, (int) lng(b, "page_number", 0)) * per).limit(per)
                        .map(c -> obj("canned_response_id", c.canned_response_id, "title", c.title, "abstract", c.content,
                                "created_by", obj("account_id", c.created_by, "name", name(account(c.created_by))))));
            }
            case "apps/render-canned-responses": {
                long cid = lng(b, "canned_response_id", 0);
                Canned c = app.canned.stream().filter(x -> x.canned_response_id == cid).findFirst().orElseThrow(() -> err(404, 0, "No such canned response"));
                return obj("title", c.title, "text", render(c.content, app, me, user(app, lng(b, "user_id", 0))));
            }
        }
        throw err(404, 0, "No endpoint " + path);
    }

    JsonElement security(String what, JsonObject b) {
        switch (what) {
            case "login": {
                Account a = byEmail(str(b, "email"));
                if (a == null || a.password == null || a.password.isEmpty() || !a.password.equals(str(b, "password")))
                    throw err(401, 1, "Wrong email or password");
                return login(a);
            }
            case "autologin": {
                Long id = autologinTokens.remove(String.valueOf(str(b, "token")));
                if (id == null) throw err(401, 1, "Invalid autologin token");
                return login(account(id));
            }
            case "google": {
                Account a = byEmail(googleEmail(str(b, "id_token")));
                if (a == null) throw err(401, 1, "No account for this Google user");
                return login(a);
            }
            case "submission": return submission(str(b, "email"));
            case "submission-with-google": return submission(googleEmail(str(b, "id_token")));
            case "register": {
                JsonObject ja = b.getAsJsonObject("app"), jc = b.getAsJsonObject("account");
                if (ja == null || jc == null) throw err(400, 0, "app and account are required");
                String appId = required(ja, "app_id"), email = required(jc, "email");
                if (!pendingApps.containsKey(appId)) throw err(400, 0, "Unknown app_id: submit the email first");
                if (byEmail(email) != null) throw err(401, 1, "This email is already registered");
                Account a = new Account();
                a.account_id = nextAccountId++; a.name = required(jc, "name"); a.email = email; a.password = str(jc, "password");
                App app = new App();
                app.app_id = appId; app.name = required(ja, "name"); app.accounts.add(a.account_id);
                pendingApps.remove(appId);
                data.accounts.add(a); data.apps.add(app);
                return login(a);
            }
        }
        throw err(404, 0, "No endpoint security/" + what);
    }

    JsonObject submission(String email) {
        if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw err(400, 0, "Invalid email address");
        if (byEmail(email) != null) throw err(401, 1, "This email is already registered, please sign in");
        String appId = UUID.randomUUID().toString().substring(0, 8);
        pendingApps.put(appId, email);
        return obj("app_id", appId);
    }

    /** The email of a Google id token's payload (the JWT's middle part); the signature cannot be checked here. */
    static String googleEmail(String idToken) {
        try {
            String[] parts = idToken.split("\\.");
            JsonObject payload = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            return payload.get("email").getAsString();
        } catch (RuntimeException e) {
            throw err(401, 1, "Invalid Google id token");
        }
    }

    JsonObject login(Account a) {
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, a.account_id);
        return obj("apps", array(appsOf(a).map(x -> new JsonPrimitive(x.app_id))), "token", token);
    }

    JsonObject core(Account me, String bearer) {
        JsonObject s = obj("min-version-android", data.min_version_android, "force-update-reason-android", data.force_update_reason_android,
                "account", obj("account_id", me.account_id, "name", me.name, "email", me.email),
                "urls", obj("no_apps", "https://app.norveno.io/registration/newapp/", "insolvent", "https://app.norveno.io/apps/%s/settings/billing/payments"));
        s.add("apps", array(appsOf(me).map(app -> {
            String ws = obj("app_id", app.app_id, "account_id", me.account_id, "key", bearer).toString();
            return obj("app_id", app.app_id, "name", app.name, "banned", app.banned, "insolvent", app.paid ? 0 : 1,
                    "permissions", obj("permission_app_settings", app.permission_app_settings, "permission_conversation", app.permission_conversation),
                    "websocket", obj("endpoint", wsEndpoint, "port", String.valueOf(wsPort),
                            "token", Base64.getEncoder().encodeToString(ws.getBytes(StandardCharsets.UTF_8))));
        })));
        return s;
    }

    /** The (app id, account id) a socket token stands for, or null when its key is no live session of a member of a served app. */
    synchronized Object[] socketIdentity(String token) {
        try {
            JsonObject t = JsonParser.parseString(new String(Base64.getDecoder().decode(token), StandardCharsets.UTF_8)).getAsJsonObject();
            App app = findApp(str(t, "app_id"));
            long accountId = lng(t, "account_id", 0);
            Long owner = sessions.get(str(t, "key"));
            if (app == null || owner == null || owner != accountId || !app.accounts.contains(accountId) || !app.paid || app.banned == 1) return null;
            return new Object[]{app.app_id, accountId};
        } catch (RuntimeException e) {
            return null;
        }
    }

    JsonObject addMessage(App app, Account me, JsonObject b) {
        long convId = lng(b, "conversation_id", 0);
        Conv c = convId > 0 ? conv(app, convId) : newConversation(app, lng(user(app, lng(b, "user_id", 0)), "user_id", 0), 0, me.account_id);
        JsonArray attachments = b.has("attachments") && b.get("attachments").isJsonArray() ? b.getAsJsonArray("attachments") : new JsonArray();
        String content = str(b, "content") == null ? "" : str(b, "content");
        if (content.trim().isEmpty() && attachments.size() == 0) throw err(400, 0, "Empty message");
        Msg m = addMsg(c, 0, me.account_id, content, flag(b, "is_note"));
        m.attachments = attachments;
        if (flag(b, "close")) c.is_open = 0;
        return obj("conversation", convJson(c), "conversation_message_id", m.conversation_message_id, "timestamp", m.sent_date);
    }

    Conv newConversation(App app, long userId, int assignerType, long assignerId) {
        Conv c = new Conv();
        c.conversation_id = nextConversationId++; c.user_id = userId; c.assigner_type = assignerType; c.assigner_id = assignerId; c.app = app;
        c.last_date = now();
        app.conversations.add(c);
        return c;
    }

    Msg addMsg(Conv c, long userId, long accountId, String content, boolean isNote) {
        Msg m = new Msg();
        m.conversation_message_id = nextMessageId++; m.user_id = userId; m.account_id = accountId; m.content = content;
        m.is_note = isNote ? 1 : 0; m.sent_date = now();
        c.messages.add(m);
        c.last_date = m.sent_date;
        return m;
    }

    void assign(Conv c, long byAccountId, int type, long id, long ts) {
        c.assigner_type = type; c.assigner_id = id; c.last_date = ts;
        Msg m = addMsg(c, 0, byAccountId, "", false);
        m.action = "assign"; m.assigner_type = type; m.assigner_id = id;
    }

    JsonObject settings(long accountId, String appId) {
        return settings.computeIfAbsent(accountId + "/" + appId, k -> {
            JsonObject s = new JsonObject();
            for (String n : NOTIFICATION_KEYS) s.addProperty(n, 1);
            return s;
        });
    }

    /** Fills {{user.x}} (a user field or attribute), {{account.x}} and {{app.name}} in a canned reply. */
    static String render(String text, App app, Account me, JsonObject user) {
        Matcher m = Pattern.compile("\\{\\{\\s*(user|account|app)\\.(\\w+)\\s*\\}\\}").matcher(text);
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String key = m.group(2), value;
            if (m.group(1).equals("user")) {
                JsonObject attrs = user.has("attributes") ? user.getAsJsonObject("attributes") : new JsonObject();
                value = user.has(key) ? str(user, key) : str(attrs, key);
            } else if (m.group(1).equals("account")) value = key.equals("email") ? me.email : me.name;
            else value = app.name;
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        return m.appendTail(out).toString();
    }

    // ---- JSON of the models, with the keys the app reads ----

    JsonObject convJson(Conv c) {
        JsonObject u = c.app.users.stream().filter(x -> lng(x, "user_id", 0) == c.user_id).findFirst().orElse(new JsonObject());
        Msg last = null, lastMessage = null, lastNote = null;
        for (Msg m : c.messages) if (m.action == null) { last = m; if (m.is_note == 1) lastNote = m; else lastMessage = m; }
        return obj("conversation_id", c.conversation_id, "user_id", c.user_id, "assigner_id", c.assigner_id, "assigner_type", c.assigner_type,
                "user", obj("user_id", String.valueOf(c.user_id), "name", str(u, "name"), "email", str(u, "email")),
                "is_open", c.is_open, "is_facebook", c.is_facebook, "last_message_is_note", last != null && last.is_note == 1 ? 1 : 0,
                "last_note_abstract", lastNote == null ? null : abstractOf(lastNote.content),
                "last_message_abstract", lastMessage == null ? null : abstractOf(lastMessage.content),
                "last_date", c.last_date, "conversation_url", "https://app.norveno.io/apps/" + c.app.app_id + "/conversations/0/" + c.user_id + "/" + c.conversation_id,
                "opened_from_page", c.opened_from_page);
    }

    JsonObject msgJson(Conv c, Msg m) {
        JsonObject o = obj("conversation_message_id", m.conversation_message_id, "conversation_id", c.conversation_id,
                "user_id", m.user_id, "account_id", m.account_id, "content", m.content, "abstract", abstractOf(m.content),
                "attachments", m.attachments, "sent_date", m.sent_date, "seen_date", m.seen_date, "is_note", m.is_note,
                "rich_mail", 0, "discarded", 0);
        if (m.account_id != 0) o.add("account", obj("account_id", m.account_id, "name", name(account(m.account_id))));
        if (m.action != null) {
            String assignee = m.assigner_type == 1 ? c.app.teams.stream().filter(t -> t.team_id == m.assigner_id).map(t -> t.name).findFirst().orElse(null)
                    : name(account(m.assigner_id));
            o.addProperty("action", m.action); o.addProperty("assigner_id", m.assigner_id); o.addProperty("assigner_type", m.assigner_type);
            o.add("assigner", obj("assigner_id", m.assigner_id, "name", assignee));
        }
        return o;
    }

    JsonObject inboxes(App app) {
        JsonArray accounts = new JsonArray(), teams = new JsonArray();
        for (long id : app.accounts) accounts.add(obj("assigner_id", id, "assigner_type", 0, "name", name(account(id)), "count", openCount(app, 0, id)));
        for (Team t : app.teams) teams.add(obj("assigner_id", t.team_id, "assigner_type", 1, "name", t.name, "count", openCount(app, 1, t.team_id),
                "members", array(t.members.stream().map(id -> obj("assigner_id", id, "assigner_type", 0, "name", name(account(id)))))));
        return obj("unassigned", openCount(app, 0, 0), "accounts", accounts, "teams", teams);
    }

    long openCount(App app, int type, long id) {
        return app.conversations.stream().filter(c -> c.is_open == 1 && c.assigner_type == type && c.assigner_id == id).count();
    }

    /** Conversations newest first (or oldest first), after the (page_from_date, page_from_conversation_id) cursor. */
    JsonArray page(Stream<Conv> convs, JsonObject b, boolean asc) {
        long fromDate = lng(b, "page_from_date", Long.MAX_VALUE), fromId = lng(b, "page_from_conversation_id", Long.MAX_VALUE);
        Comparator<Conv> order = Comparator.comparingLong((Conv c) -> c.last_date).thenComparingLong(c -> c.conversation_id);
        return array(convs.filter(c -> fromDate == Long.MAX_VALUE || (asc ? (c.last_date > fromDate || (c.last_date == fromDate && c.conversation_id > fromId))
                        : (c.last_date < fromDate || (c.last_date == fromDate && c.conversation_id < fromId))))
                .sorted(asc ? order : order.reversed()).limit(perPage(b, 30)).map(this::convJson));
    }

    String convText(Conv c) {
        JsonObject u = c.app.users.stream().filter(x -> lng(x, "user_id", 0) == c.user_id).findFirst().orElse(new JsonObject());
        return (str(u, "name") + " " + str(u, "email") + " " + c.messages.stream().map(m -> m.content).collect(Collectors.joining(" "))).toLowerCase();
    }

    static String abstractOf(String html) {
        String s = html.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return s.length() > 100 ? s.substring(0, 100) : s;
    }

    // ---- lookups ----

    Account account(long id) { return data.accounts.stream().filter(a -> a.account_id == id).findFirst().orElse(null); }
    static String name(Account a) { return a == null ? null : a.name; }
    Account byEmail(String email) { return email == null ? null : data.accounts.stream().filter(a -> email.equalsIgnoreCase(a.email)).findFirst().orElse(null); }
    App findApp(String appId) { return data.apps.stream().filter(a -> a.app_id.equals(appId)).findFirst().orElse(null); }
    Stream<App> appsOf(Account a) { return data.apps.stream().filter(x -> x.accounts.contains(a.account_id)); }

    App appFor(Account me, JsonObject b, boolean conversations) {
        App app = findApp(str(b, "app_id"));
        if (app == null) throw err(404, 0, "No such app");
        if (!app.accounts.contains(me.account_id)) throw err(403, 1, "You are not a member of this app");
        if (!app.paid) throw err(403, 17, "Subscription is expired");
        if (app.banned == 1) throw err(403, 666, "App has been banned");
        if (conversations && app.permission_conversation != 1) throw err(403, 1, "No permission for conversations");
        return app;
    }

    Conv conv(App app, long id) {
        return app.conversations.stream().filter(c -> c.conversation_id == id).findFirst().orElseThrow(() -> err(404, 0, "No such conversation"));
    }

    List<Conv> convs(App app, JsonObject b) {
        List<Conv> list = new ArrayList<>();
        if (b.has("conversation_ids")) for (JsonElement e : b.getAsJsonArray("conversation_ids")) list.add(conv(app, e.getAsLong()));
        return list;
    }

    JsonObject user(App app, long id) {
        return app.users.stream().filter(u -> lng(u, "user_id", 0) == id).findFirst().orElseThrow(() -> err(404, 0, "No such user"));
    }

    List<JsonObject> users(App app, JsonObject b) {
        List<JsonObject> list = new ArrayList<>();
        if (b.has("user_ids")) for (JsonElement e : b.getAsJsonArray("user_ids")) list.add(user(app, e.getAsLong()));
        return list;
    }

    // ---- JSON helpers ----

    static String str(JsonObject o, String k) {
        JsonElement e = o.get(k);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    static String required(JsonObject o, String k) {
        String s = str(o, k);
        if (s == null || s.trim().isEmpty()) throw err(400, 0, k + " is required");
        return s;
    }

    static long lng(JsonObject o, String k, long def) {
        try { return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsLong() : def; } catch (RuntimeException e) { throw err(400, 0, k + " must be a number"); }
    }

    static boolean flag(JsonObject o, String k) {
        JsonElement e = o.get(k);
        if (e == null || !e.isJsonPrimitive()) return false;
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : p.isNumber() ? p.getAsInt() != 0 : "true".equalsIgnoreCase(p.getAsString()) || "1".equals(p.getAsString());
    }

    static int perPage(JsonObject b, int def) { return (int) Math.min(100, Math.max(1, lng(b, "per_page", def))); }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            String k = (String) kv[i];
            if (v == null) o.add(k, JsonNull.INSTANCE);
            else if (v instanceof JsonElement) o.add(k, (JsonElement) v);
            else if (v instanceof Number) o.addProperty(k, (Number) v);
            else if (v instanceof Boolean) o.addProperty(k, (Boolean) v);
            else o.addProperty(k, v.toString());
        }
        return o;
    }

    static JsonArray array(Stream<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }
}
