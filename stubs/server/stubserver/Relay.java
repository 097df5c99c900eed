// Stands in for the app's backend socket.io server (Engine.IO 3, as io.socket:socket.io-client 1.x speaks):
// binds each socket to a user by the token of "send_user_info", keeps teachers' positions, and relays order
// events between students and teachers. Not the real backend; written from the app's socket calls.
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

final class Relay {
    final Store store;
    final SocketIOServer io;
    final Map<Integer, SocketIOClient> clients = new HashMap<>();
    final Map<UUID, Integer> userOf = new HashMap<>();
    final Map<UUID, Long> pongs = new HashMap<>();
    final Map<Integer, double[]> positions = new HashMap<>();
    final Map<Integer, Set<Integer>> shown = new HashMap<>(); // student -> teachers in his last index
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-relay-ping");
        t.setDaemon(true);
        return t;
    });

    Relay(Store store, int port) {
        this.store = store;
        Configuration c = new Configuration();
        c.setPort(port);
        c.getSocketConfig().setReuseAddress(true);
        io = new SocketIOServer(c);
        io.addConnectListener(cl -> { synchronized (store) { pongs.put(cl.getSessionId(), Store.now()); } });
        io.addDisconnectListener(cl -> { synchronized (store) { left(cl); } });
        io.addEventListener("send_user_info", Object.class, (cl, data, ack) -> { synchronized (store) { userInfo(cl, data, false); } });
        io.addEventListener("move", Object.class, (cl, data, ack) -> { synchronized (store) { userInfo(cl, data, true); } });
        io.addEventListener("pong1", Object.class, (cl, data, ack) -> { synchronized (store) { pongs.put(cl.getSessionId(), Store.now()); } });
        try {
            io.start();
        } catch (Throwable e) { // the port is taken
            io.stop();
            throw e;
        }
        timer.scheduleAtFixedRate(() -> {
            try {
                synchronized (store) { store.sweep(); }
                io.getBroadcastOperations().sendEvent("ping1");
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }, 25, 25, TimeUnit.SECONDS);
    }

    void stop() {
        timer.shutdownNow();
        io.stop();
    }

    /** send_user_info and move: who the socket is, where he is; answers store_status and relays what he needs now. */
    void userInfo(SocketIOClient cl, Object data, boolean move) {
        JsonObject j = parse(data);
        String token = j == null || !j.has("token") ? "" : j.get("token").getAsString().replaceFirst("(?i)^bearer\\s*", "").trim();
        Store.User u = store.byToken(token);
        if (u == null || u.deleted) { cl.sendEvent("store_status", u == null ? 0 : 2); return; }
        userOf.put(cl.getSessionId(), u.id);
        clients.put(u.id, cl);
        Double lat = Store.parseDouble(str(j, "latitude")), lng = Store.parseDouble(str(j, "longitude"));
        if (lat != null && lng != null && (lat != 0 || lng != 0)) positions.put(u.id, new double[]{lat, lng});
        if (!move) cl.sendEvent("store_status", 1);
        if ("customer".equals(u.type)) { sendIndex(u); return; }
        if (!move) for (Store.Order o : store.orders.values()) // catch-up of orders he has not been offered yet
            if ("RECEIVING_OFFERS".equals(o.status) && !o.notified.contains(u.id) && !o.declined.contains(u.id) && store.eligible(u, o))
                store.notifyTeacher(u, o);
        for (Store.User s : store.users.values())
            if ("customer".equals(s.type) && clients.containsKey(s.id)) {
                List<Map<String, Object>> index = index(s);
                if (index != null && index.stream().anyMatch(m -> m.get("user_id").equals(u.id))) sendIndex(s);
            }
    }

    /** The teachers a student's map shows: his coming teacher, or the available ones around him; null = none to show. */
    List<Map<String, Object>> index(Store.User s) {
        Store.Order o = store.orders.values().stream().filter(x -> x.customer == s.id && x.active && Store.OPEN.contains(x.status))
                .max(Comparator.comparingInt(x -> Store.OPEN.indexOf(x.status))).orElse(null);
        List<Map<String, Object>> out = new ArrayList<>();
        if (o != null && "TEACHER_IS_ON_HIS_WAY".equals(o.status)) {
            if (clients.containsKey(o.teacher)) out.add(entry(store.users.get(o.teacher)));
            return out;
        }
        if (o != null && !"RECEIVING_OFFERS".equals(o.status)) return null;
        double[] here = positions.get(s.id);
        for (Store.User t : store.users.values())
            if ("service_provider".equals(t.type) && t.online && t.verified && !t.deleted && connected(t.id) && where(t) != null
                    && (here == null || Store.km(here, where(t)) <= store.set("radius_km"))) out.add(entry(t));
        return out;
    }

    void sendIndex(Store.User s) {
        List<Map<String, Object>> index = index(s);
        if (index == null) return;
        Set<Integer> ids = new HashSet<>();
        index.forEach(m -> ids.add((Integer) m.get("user_id")));
        shown.put(s.id, ids);
        emit(s.id, "index", index);
    }

    Map<String, Object> entry(Store.User t) {
        double[] p = where(t);
        SocketIOClient cl = clients.get(t.id);
        return Store.map("user_id", t.id, "latitude", p == null ? "0" : "" + p[0], "longitude", p == null ? "0" : "" + p[1],
                "image", t.f.getOrDefault("image", ""), "name", t.f.getOrDefault("name", ""), "email", t.f.getOrDefault("email", ""),
                "phone", t.phone, "user_type", t.type, "socket_id", cl == null ? "" : cl.getSessionId().toString(), "active", 1);
    }

    /** A teacher left (socket closed, offline, logged out): students who saw him drop his marker. */
    void teacherGone(int teacher) {
        for (Map.Entry<Integer, Set<Integer>> e : shown.entrySet())
            if (e.getValue().remove(teacher)) emit(e.getKey(), "service_provider_disconnected", entry(store.users.get(teacher)));
    }

    void left(SocketIOClient cl) {
        Integer id = userOf.remove(cl.getSessionId());
        pongs.remove(cl.getSessionId());
        if (id != null && clients.get(id) == cl) {
            clients.remove(id);
            if ("service_provider".equals(store.users.get(id).type)) teacherGone(id);
        }
    }

    void drop(int user) {
        SocketIOClient cl = clients.remove(user);
        if (store.users.containsKey(user) && "service_provider".equals(store.users.get(user).type)) teacherGone(user);
        if (cl != null) cl.disconnect();
    }

    void emit(int user, String event, Object data) {
        SocketIOClient cl = clients.get(user);
        if (cl != null) cl.sendEvent(event, data);
    }

    /** Connected and answering ping1 (a socket silent for over a minute counts as gone). */
    boolean connected(int user) {
        SocketIOClient cl = clients.get(user);
        return cl != null && pongs.getOrDefault(cl.getSessionId(), 0L) > Store.now() - 60_000L;
    }

    /** Last position the user's socket sent, else the address of his profile. */
    double[] where(Store.User u) {
        if (positions.containsKey(u.id)) return positions.get(u.id);
        Double lat = Store.parseDouble(u.f.get("latitude")), lng = Store.parseDouble(u.f.get("longitude"));
        return lat == null || lng == null ? null : new double[]{lat, lng};
    }

    /** The app sends a JSON text (sometimes with stray commas); parsed leniently. */
    static JsonObject parse(Object data) {
        try {
            JsonElement e = data instanceof String ? JsonParser.parseString((String) data) : Server.GSON.toJsonTree(data);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException ex) {
            return null;
        }
    }

    static String str(JsonObject j, String key) {
        return j.has(key) && j.get(key).isJsonPrimitive() ? j.get(key).getAsString() : null;
    }
}
