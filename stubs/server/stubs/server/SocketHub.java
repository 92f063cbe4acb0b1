// Stand-in for the Norveno socket.io server (test/dev only, not part of the app): netty-socketio (engine.io 3 /
// socket.io 2, what socket.io-client-java 1.0.x speaks) on 127.0.0.1 at the port that /v1/core reports. It
// admits a client only with a valid websocket token of its app, keeps the clients of an app in one room,
// relays what one client emits (typing, message, assign, open, seen) to the others of that app, and answers
// subscribe-presence with presence-change for the subscribed visitors.
package stubs.server;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

final class SocketHub {
    static final String[] RELAYED = {"typing", "message", "assign", "open", "seen"};

    final Store store;
    final SocketIOServer server;
    final Map<UUID, Object[]> identities = new ConcurrentHashMap<>(); // client -> {app id, account id}
    final Map<UUID, Set<Long>> subscriptions = new ConcurrentHashMap<>(); // client -> visitors whose presence it follows
    final List<String[]> received = Collections.synchronizedList(new ArrayList<>()); // {event, payload json}

    SocketHub(Store store, int port) {
        this.store = store;
        Configuration cfg = new Configuration();
        cfg.setHostname("127.0.0.1");
        cfg.setPort(port);
        cfg.getSocketConfig().setReuseAddress(true);
        cfg.setAuthorizationListener(h -> store.socketIdentity(h.getSingleUrlParam("token")) != null);
        server = new SocketIOServer(cfg);
        server.addConnectListener(c -> {
            Object[] id = store.socketIdentity(c.getHandshakeData().getSingleUrlParam("token"));
            if (id == null) { c.disconnect(); return; }
            identities.put(c.getSessionId(), id);
            subscriptions.put(c.getSessionId(), ConcurrentHashMap.newKeySet());
            c.joinRoom((String) id[0]);
        });
        server.addDisconnectListener(c -> { identities.remove(c.getSessionId()); subscriptions.remove(c.getSessionId()); });
        for (String event : RELAYED) server.addEventListener(event, Map.class, (c, data, ack) -> {
            log(event, data);
            Object[] id = identities.get(c.getSessionId());
            if (id != null) sendToApp((String) id[0], event, data, c.getSessionId());
        });
        server.addEventListener("subscribe-presence", Map.class, (c, data, ack) -> {
            log("subscribe-presence", data);
            Set<Long> subs = subscriptions.get(c.getSessionId());
            Object[] id = identities.get(c.getSessionId());
            if (subs == null || id == null) return;
            if (Boolean.TRUE.equals(data.get("override"))) subs.clear();
            subs.addAll(ids(data.get("users")));
            List<Long> online = new ArrayList<>(), offline = new ArrayList<>();
            for (long user : subs) (isOnline((String) id[0], user) ? online : offline).add(user);
            Map<String, Object> change = new LinkedHashMap<>();
            change.put("online", online);
            change.put("offline", offline);
            c.sendEvent("presence-change", change);
        });
        server.addEventListener("unsubscribe-presence", Map.class, (c, data, ack) -> {
            log("unsubscribe-presence", data);
            Set<Long> subs = subscriptions.get(c.getSessionId());
            if (subs != null) subs.removeAll(ids(data.get("users")));
        });
        server.start();
    }

    boolean isOnline(String appId, long userId) {
        synchronized (store) {
            Store.App app = store.findApp(appId);
            if (app == null) return false;
            return app.users.stream().anyMatch(u -> Store.lng(u, "user_id", 0) == userId && Store.flag(u, "online"));
        }
    }

    /** Marks a visitor on/offline and tells the clients of its app that follow it. */
    void setOnline(String appId, long userId, boolean online) {
        synchronized (store) {
            store.user(store.findApp(appId), userId).addProperty("online", online);
        }
        Map<String, Object> change = new LinkedHashMap<>();
        change.put(online ? "online" : "offline", Collections.singletonList(userId));
        for (SocketIOClient c : server.getRoomOperations(appId).getClients()) {
            Set<Long> subs = subscriptions.get(c.getSessionId());
            if (subs != null && subs.contains(userId)) c.sendEvent("presence-change", change);
        }
    }

    /** Sends an event, as the real server would, to every client of the app but the one excluded (may be null). */
    void sendToApp(String appId, String event, Object payload, UUID excluded) {
        for (SocketIOClient c : server.getRoomOperations(appId).getClients())
            if (!c.getSessionId().equals(excluded)) c.sendEvent(event, payload);
    }

    void emit(String appId, String event, JsonObject payload) { sendToApp(appId, event, toJava(payload), null); }

    void log(String event, Object data) { received.add(new String[]{event, new Gson().toJson(data)}); }

    static Set<Long> ids(Object list) {
        Set<Long> ids = new HashSet<>();
        if (list instanceof List) for (Object o : (List<?>) list) if (o instanceof Number) ids.add(((Number) o).longValue());
        return ids;
    }

    /** Gson tree -> plain maps, lists, longs, doubles, booleans and strings, which the socket's JSON writer sends as such. */
    static Object toJava(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> x : e.getAsJsonObject().entrySet()) m.put(x.getKey(), toJava(x.getValue()));
            return m;
        }
        if (e.isJsonArray()) {
            List<Object> l = new ArrayList<>();
            for (JsonElement x : e.getAsJsonArray()) l.add(toJava(x));
            return l;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        if (p.isBoolean()) return p.getAsBoolean();
        if (p.isString()) return p.getAsString();
        double d = p.getAsDouble();
        return d == Math.rint(d) && Math.abs(d) < 9e15 ? (Object) p.getAsLong() : (Object) d;
    }

    void stop() { server.stop(); }
}
