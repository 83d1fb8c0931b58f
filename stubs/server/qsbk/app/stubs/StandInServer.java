/*
 * Stand-in for the streaming backend (not available here): the API (/select, /user/follow,
 * /user/report, /user/avatar) over HTTP and the chat-room server over WebSocket, on loopback
 * ports, answering from the user table in stubs/users.tsv and from what it is sent. push() puts a
 * server-side message into a room, as the real backend does.
 */
package qsbk.app.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;
import org.msgpack.jackson.dataformat.MessagePackFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class StandInServer {
    public static final long BARRAGE_PRICE = 1;

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final ObjectMapper MSGPACK = new ObjectMapper(new MessagePackFactory());

    private final Map<Long, Map<String, Object>> mUsers = new ConcurrentHashMap<>();
    private final Map<String, List<Map<String, String>>> mRequests = new ConcurrentHashMap<>();
    private final Map<Long, Set<Long>> mAdmins = new ConcurrentHashMap<>();
    /** Each chat message received, stamped with its sender. */
    public final List<Map<String, Object>> received = new CopyOnWriteArrayList<>();
    private final HttpServer mHttp;
    private final Chat mChat;
    private volatile boolean mChatOpen = true;

    public StandInServer(Path usersFile) throws IOException, InterruptedException {
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            if (line.startsWith("#") || line.isBlank()) {
                continue;
            }
            String[] f = line.split("\t");
            Map<String, Object> user = new ConcurrentHashMap<>();
            user.put("id", Long.parseLong(f[0]));
            user.put("name", f[1]);
            user.put("avatar", f[2]);
            user.put("balance", Long.parseLong(f[3]));
            mUsers.put(Long.parseLong(f[0]), user);
        }
        mHttp = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mHttp.createContext("/", this::handleHttp);
        mHttp.start();
        mChat = new Chat();
        mChat.start();
        if (!mChat.started.await(10, TimeUnit.SECONDS)) {
            throw new IOException("chat server did not start");
        }
    }

    /** host:port of the API, for the system property api.host. */
    public String getApiHost() {
        return "127.0.0.1:" + mHttp.getAddress().getPort();
    }

    public String getChatAddress() {
        return "127.0.0.1:" + mChat.getPort();
    }

    /** The params of each request made to the path, in order. */
    public List<Map<String, String>> requests(String path) {
        return mRequests.getOrDefault(path, Collections.emptyList());
    }

    public Map<String, Object> user(long id) {
        return mUsers.get(id);
    }

    /** Closed, the chat server drops its connections, refuses new ones and /select names none. */
    public void setChatOpen(boolean open) {
        mChatOpen = open;
        if (!open) {
            for (WebSocket conn : mChat.getConnections()) {
                conn.close(CloseFrame.GOING_AWAY, "server closed");
            }
        }
    }

    /** Sends a server-side message to everyone in the room. */
    public void push(long roomId, Map<String, Object> message) {
        mChat.broadcast(roomId, message);
        if (parseLong(message.get("p")) == 11) {
            // a server switch: the room's connections close after the given seconds
            Object delay = message.get("m") instanceof Map ? ((Map<?, ?>) message.get("m")).get("c") : null;
            new java.util.Timer(true).schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    for (WebSocket conn : mChat.room(roomId)) {
                        conn.close(CloseFrame.GOING_AWAY, "server switch");
                    }
                }
            }, 1000 * parseLong(delay));
        }
    }

    public void stop() throws InterruptedException {
        mHttp.stop(0);
        mChat.stop(1000);
    }

    private void handleHttp(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
        params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        mRequests.computeIfAbsent(path, k -> new CopyOnWriteArrayList<>()).add(params);
        Map<String, Object> answer = new LinkedHashMap<>();
        int code = 200;
        if (path.equals("/select")) {
            if (mChatOpen) {
                answer.put("ip", getChatAddress());
            }
        } else if (path.equals("/user/avatar")) {
            Map<String, Object> avatars = new LinkedHashMap<>();
            for (String key : params.getOrDefault("ids", "").split(",")) {
                Map<String, Object> user = key.contains("_") ? mUsers.get(parseLong(key.substring(0, key.indexOf('_')))) : null;
                if (user != null) {
                    avatars.put(key, user.get("avatar"));
                }
            }
            answer.put("i", avatars);
        } else if (path.equals("/user/follow") || path.equals("/user/report")) {
            answer.put("err", 0);
        } else {
            code = 404;
        }
        byte[] body = JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null || query.isEmpty()) {
            return params;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static long parseLong(Object value) {
        try {
            return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Who a connection is: its room, user and source. */
    private static class Session {
        final long room;
        final long uid;
        final long source;

        Session(long room, long uid, long source) {
            this.room = room;
            this.uid = uid;
            this.source = source;
        }
    }

    private class Chat extends WebSocketServer {
        final CountDownLatch started = new CountDownLatch(1);

        Chat() {
            super(new InetSocketAddress("127.0.0.1", 0));
            setReuseAddr(true);
        }

        @Override
        public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request) throws InvalidDataException {
            if (!mChatOpen) {
                throw new InvalidDataException(CloseFrame.TRY_AGAIN_LATER, "chat server closed");
            }
            return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            Map<String, String> params = parse(URI.create(handshake.getResourceDescriptor()).getRawQuery());
            Session session = new Session(parseLong(params.get("room_id")), parseLong(params.get("uid")), parseLong(params.get("source")));
            conn.setAttachment(session);
            Map<String, Object> enter = new HashMap<>();
            enter.put("p", 4);
            stampAndBroadcast(session, enter);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            Session session = conn.getAttachment();
            if (session != null) {
                Map<String, Object> exit = new HashMap<>();
                exit.put("p", 7);
                stampAndBroadcast(session, exit);
            }
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
        }

        @Override
        @SuppressWarnings("unchecked")
        public void onMessage(WebSocket conn, ByteBuffer bytes) {
            Session session = conn.getAttachment();
            Map<String, Object> message;
            try {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                message = MSGPACK.readValue(data, Map.class);
            } catch (IOException e) {
                return;
            }
            int type = (int) parseLong(message.get("p"));
            Map<String, Object> content = message.get("m") instanceof Map ? (Map<String, Object>) message.get("m") : null;
            received.add(stamp(session, message));
            if (type == 10) {
                send(conn, message);
            } else if (type == 27 || type == 28) {
                long target = content == null ? 0 : parseLong(content.get("t"));
                Set<Long> admins = mAdmins.computeIfAbsent(session.room, k -> ConcurrentHashMap.newKeySet());
                if (type == 27) {
                    admins.add(target);
                } else {
                    admins.remove(target);
                }
                for (WebSocket other : room(session.room)) {
                    if (((Session) other.getAttachment()).uid == target) {
                        send(other, message);
                    }
                }
            } else if (type == 13) {
                Map<String, Object> user = mUsers.get(session.uid);
                long balance = user == null ? 0 : parseLong(user.get("balance"));
                if (balance < BARRAGE_PRICE) {
                    Map<String, Object> failed = new HashMap<>(message);
                    failed.put("p", 9);
                    failed.put("m", Collections.singletonMap("m", "余额不足"));
                    send(conn, failed);
                    return;
                }
                user.put("balance", balance - BARRAGE_PRICE);
                broadcast(session.room, message);
                Map<String, Object> newBalance = new HashMap<>();
                newBalance.put("p", 14);
                newBalance.put("m", Collections.singletonMap("c", balance - BARRAGE_PRICE));
                send(conn, stamp(session, newBalance));
            } else {
                broadcast(session.room, message);
            }
        }

        private Map<String, Object> stamp(Session session, Map<String, Object> message) {
            Map<String, Object> user = mUsers.getOrDefault(session.uid, Collections.emptyMap());
            Map<String, Object> info = new HashMap<>();
            info.put("n", user.get("name"));
            info.put("av", user.get("avatar"));
            info.put("m", mAdmins.getOrDefault(session.room, Collections.emptySet()).contains(session.uid) ? 1 : 0);
            message.put("i", session.uid);
            message.put("o", session.source);
            message.put("user", info);
            message.put("u", room(session.room).size());
            return message;
        }

        private void stampAndBroadcast(Session session, Map<String, Object> message) {
            broadcast(session.room, stamp(session, message));
        }

        List<WebSocket> room(long roomId) {
            List<WebSocket> members = new ArrayList<>();
            for (WebSocket conn : getConnections()) {
                Session session = conn.getAttachment();
                if (session != null && session.room == roomId && conn.isOpen()) {
                    members.add(conn);
                }
            }
            return members;
        }

        void broadcast(long roomId, Map<String, Object> message) {
            for (WebSocket conn : room(roomId)) {
                send(conn, message);
            }
        }

        void send(WebSocket conn, Map<String, Object> message) {
            try {
                conn.send(MSGPACK.writeValueAsBytes(message));
            } catch (Exception e) {
                // the connection went away meanwhile
            }
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }

        @Override
        public void onStart() {
            started.countDown();
        }
    }
}
