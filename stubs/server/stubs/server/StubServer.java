// Stand-in for the Norveno API server (test/dev only, not part of the app): the POST /v1/ endpoints the app
// calls, over HTTP (JDK httpserver) on 127.0.0.1, wrapped as {"data":…,"error":{code,status_code,message}},
// plus its socket.io server (SocketHub), both serving the in-memory state of Store, loaded from a data file
// (default: norveno-data.json beside this class). Every app is served unpaid (insolvent) until a test calls
// markPaid(appId). Tests: StubServer s = StubServer.start(null); System.setProperty("norveno.api.url", s.apiUrl());
// ... s.stop(). Command line: java stubs.server.StubServer [dataFile|-] [port].
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Executors;

public final class StubServer {
    /** Where the default data file is found when it is not on the class path (relative to the project root). */
    static final String DATA_FILE_IN_TREE = "stubs/server/stubs/server/norveno-data.json";

    private final Store store;
    private final HttpServer http;
    private final SocketHub hub;

    private StubServer(String json, int port) throws IOException {
        store = new Store(json);
        try (ServerSocket free = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) { store.wsPort = free.getLocalPort(); }
        hub = new SocketHub(store, store.wsPort);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    /** Starts on a free 127.0.0.1 port with the data file at dataPath, or the default data when null. */
    public static StubServer start(String dataPath) { return start(dataPath, 0); }

    public static StubServer start(String dataPath, int port) {
        try {
            return new StubServer(dataPath == null ? defaultData() : new String(Files.readAllBytes(Paths.get(dataPath)), StandardCharsets.UTF_8), port);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the stand-in server: " + e, e);
        }
    }

    static String defaultData() throws IOException {
        try (InputStream in = StubServer.class.getResourceAsStream("norveno-data.json")) {
            return in != null ? new String(in.readAllBytes(), StandardCharsets.UTF_8) : new String(Files.readAllBytes(Paths.get(DATA_FILE_IN_TREE)), StandardCharsets.UTF_8);
        }
    }

    public static void main(String[] args) throws Exception {
        StubServer s = start(args.length > 0 && !args[0].equals("-") ? args[0] : null, args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(s.apiUrl());
        System.out.println("socket.io on port " + s.socketPort() + "; every app is unpaid (insolvent) until markPaid");
        Thread.currentThread().join();
    }

    /** The base URL for norveno.api.url, e.g. http://127.0.0.1:PORT/v1/ */
    public String apiUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/v1/"; }

    public int socketPort() { return store.wsPort; }

    public void stop() {
        http.stop(0);
        hub.stop();
    }

    /** The only way an app gets served paid (insolvent 0). */
    public void markPaid(String appId) {
        synchronized (store) { app(appId).paid = true; }
    }

    /** Signs in as the app would (security/login) and returns the bearer token, e.g. to seed the device account. */
    public String login(String email, String password) {
        synchronized (store) {
            return store.security("login", Store.obj("email", email, "password", password)).getAsJsonObject().get("token").getAsString();
        }
    }

    /** An unsigned Google id token (JWT) carrying this email, for security/google and submission-with-google. */
    public static String googleIdToken(String email) {
        Base64.Encoder b = Base64.getUrlEncoder().withoutPadding();
        return b.encodeToString("{\"alg\":\"none\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + b.encodeToString(Store.obj("email", email).toString().getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    /** Calls an endpoint directly, as with a bearer token (e.g. from login), for a test to read or change state. */
    public JsonElement call(String path, String token, String jsonBody) {
        return store.call(path, token, jsonBody == null ? new JsonObject() : JsonParser.parseString(jsonBody).getAsJsonObject());
    }

    // ---- playing another agent or the visitor: the change is stored, then emitted over the socket like the real server ----

    /** Another agent (accountId) writes into a conversation; its app's clients get "message". Returns the message id. */
    public long agentMessage(String appId, long accountId, long conversationId, String content, boolean isNote) {
        Store.Msg m; Store.Conv c;
        synchronized (store) {
            c = store.conv(app(appId), conversationId);
            m = store.addMsg(c, 0, accountId, content, isNote);
        }
        hub.emit(appId, "message", Store.obj("user_id", c.user_id, "account_id", accountId, "timestamp", m.sent_date, "from_account", true,
                "conversation", Store.obj("conversation_id", c.conversation_id, "is_note", isNote)));
        return m.conversation_message_id;
    }

    /** The visitor writes: into its latest open conversation, or a new unassigned one. Returns the conversation id. */
    public long visitorMessage(String appId, long userId, String content) {
        Store.Msg m; Store.Conv c;
        synchronized (store) {
            Store.App app = app(appId);
            store.user(app, userId);
            c = app.conversations.stream().filter(x -> x.user_id == userId && x.is_open == 1).max((x, y) -> Long.compare(x.last_date, y.last_date))
                    .orElseGet(() -> store.newConversation(app, userId, 0, 0));
            m = store.addMsg(c, userId, 0, content, false);
        }
        hub.emit(appId, "message", Store.obj("user_id", userId, "account_id", 0, "timestamp", m.sent_date, "from_account", false,
                "conversation", Store.obj("conversation_id", c.conversation_id, "is_note", false)));
        return c.conversation_id;
    }

    /** Another agent assigns a conversation (assignerType 0 account / 1 team; 0/0 = unassigned); clients get "assign". */
    public void agentAssign(String appId, long accountId, long conversationId, int assignerType, long assignerId) {
        long ts = Store.now(); JsonObject conv;
        synchronized (store) {
            Store.Conv c = store.conv(app(appId), conversationId);
            store.assign(c, accountId, assignerType, assignerId, ts);
            conv = store.convJson(c);
        }
        hub.emit(appId, "assign", Store.obj("assigner_type", assignerType, "assigner_id", assignerId, "conversation_ids", Store.array(java.util.stream.Stream.of(conv.get("conversation_id"))),
                "app_id", appId, "agent_id", accountId, "conversations", Store.array(java.util.stream.Stream.of(conv)), "timestamp", ts));
    }

    /** Another agent opens (back to inbox) or closes a conversation; clients get "open" with action open/close. */
    public void agentSetOpen(String appId, long accountId, long conversationId, boolean open) {
        long ts = Store.now(); JsonObject conv;
        synchronized (store) {
            Store.Conv c = store.conv(app(appId), conversationId);
            c.is_open = open ? 1 : 0; c.last_date = ts;
            conv = store.convJson(c);
        }
        hub.emit(appId, "open", Store.obj("action", open ? "open" : "close", "agent_id", accountId,
                "conversations", Store.array(java.util.stream.Stream.of(conv)), "timestamp", ts));
    }

    /** Another agent types in a conversation; clients get "typing" with its client block. */
    public void agentTyping(String appId, long accountId, long conversationId, boolean typing, boolean isNote) {
        Store.Conv c; String name;
        synchronized (store) { c = store.conv(app(appId), conversationId); name = Store.name(store.account(accountId)); }
        hub.emit(appId, "typing", Store.obj("conversation", Store.obj("conversation_id", conversationId, "account_id", accountId, "user_id", c.user_id, "is_note", isNote),
                "is_typing", typing ? "y" : "n", "client", Store.obj("account_id", accountId, "name", name)));
    }

    /** The visitor types; clients get "typing" without a client block, with the preview text. */
    public void visitorTyping(String appId, long conversationId, boolean typing, String preview) {
        Store.Conv c;
        synchronized (store) { c = store.conv(app(appId), conversationId); }
        hub.emit(appId, "typing", Store.obj("conversation", Store.obj("conversation_id", conversationId, "user_id", c.user_id, "is_note", false),
                "is_typing", typing ? "y" : "n", "typing_preview", preview == null ? "" : preview));
    }

    /** The visitor reads the agents' messages of a conversation; they are marked seen and clients get "seen". */
    public void visitorSeen(String appId, long conversationId) {
        long ts = Store.now(), last = 0; Store.Conv c;
        synchronized (store) {
            c = store.conv(app(appId), conversationId);
            for (Store.Msg m : c.messages) if (m.account_id != 0 && m.action == null) { if (m.seen_date == 0) m.seen_date = ts; last = m.conversation_message_id; }
        }
        hub.emit(appId, "seen", Store.obj("from_account", false, "seen_date", ts,
                "conversation", Store.obj("conversation_id", conversationId, "conversation_message_id", last, "user_id", c.user_id)));
    }

    /** A visitor comes on/offline; clients that subscribed to its presence get "presence-change". */
    public void setOnline(String appId, long userId, boolean online) {
        synchronized (store) { store.user(app(appId), userId); }
        hub.setOnline(appId, userId, online);
    }

    /** Sends any event with a JSON payload to every socket client of the app. */
    public void emit(String appId, String event, String json) { hub.emit(appId, event, JsonParser.parseString(json).getAsJsonObject()); }

    // ---- reading the state in tests ----

    /** Payloads (JSON) that the app's socket clients emitted under this event name, oldest first. */
    public List<String> received(String event) {
        List<String> out = new ArrayList<>();
        synchronized (hub.received) { for (String[] r : hub.received) if (r[0].equals(event)) out.add(r[1]); }
        return out;
    }

    /** A conversation as the API returns it (keys of Conversation). */
    public JsonObject conversation(String appId, long conversationId) {
        synchronized (store) { return store.convJson(store.conv(app(appId), conversationId)); }
    }

    /** All messages of a conversation, oldest first, as the API returns them. */
    public JsonArray messages(String appId, long conversationId) {
        synchronized (store) {
            Store.Conv c = store.conv(app(appId), conversationId);
            return Store.array(c.messages.stream().map(m -> store.msgJson(c, m)));
        }
    }

    /** A visitor's record (users/detail keys: user_tags, spam, attributes, …), or null once deleted. */
    public JsonObject user(String appId, long userId) {
        synchronized (store) { return app(appId).users.stream().filter(u -> Store.lng(u, "user_id", 0) == userId).findFirst().map(JsonObject::deepCopy).orElse(null); }
    }

    /** How many rewards/installed-mobile-app calls an account has made. */
    public int rewards(long accountId) {
        synchronized (store) { return store.rewards.getOrDefault(accountId, 0); }
    }

    /** The notification settings (account_config) of an account in an app. */
    public JsonObject settings(long accountId, String appId) {
        synchronized (store) { return store.settings(accountId, appId).deepCopy(); }
    }

    private Store.App app(String appId) {
        Store.App app = store.findApp(appId);
        if (app == null) throw new IllegalArgumentException("No app " + appId);
        return app;
    }

    private void handle(HttpExchange ex) throws IOException {
        JsonObject reply = new JsonObject();
        int status = 200;
        try {
            String path = ex.getRequestURI().getPath();
            if (!path.startsWith("/v1/")) throw Store.err(404, 0, "Not found");
            if (!"POST".equals(ex.getRequestMethod())) throw Store.err(405, 0, "POST only");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonObject b;
            try { b = body.trim().isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject(); }
            catch (RuntimeException e) { throw Store.err(400, 0, "Body must be a JSON object"); }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            reply.add("data", store.call(path.substring(4), auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null, b));
            reply.add("error", null);
        } catch (Store.ApiError e) {
            status = e.status;
            reply.add("data", null);
            reply.add("error", Store.obj("code", e.code, "status_code", e.status, "message", e.getMessage()));
        } catch (RuntimeException e) {
            status = 500;
            reply.add("data", null);
            reply.add("error", Store.obj("code", 0, "status_code", 500, "message", String.valueOf(e)));
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }
}
