/*
 * Wraps a java_websocket client whose callbacks arrive on the library's own thread; each one is
 * re-posted to a main-looper Handler before reaching the listener. Text frames become UTF-8 bytes,
 * so the listener sees a single byte[] form for both frame kinds. mConnecting is true from connect
 * until the socket opens, closes or is disconnected. mClosedByUser is never reset, so after
 * disconnect this instance delivers nothing more and a new connection needs a new instance.
 */
package qsbk.app.live.utils;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The chat room's WebSocket connection. The listener hears, on the main thread, the connection
 * opening, each message and the connection closing or failing; a disconnect asked for here is
 * not reported.
 */
public class LiveWebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final WebSocketClient mClient;
    private final Listener mListener;
    /**
     * volatile because the socket thread and callers' threads both write and read these flags.
     */
    private volatile boolean mConnecting;
    private volatile boolean mClosedByUser;

    public LiveWebSocketClient(URI uri, Listener listener, Map<String, String> extraHeaders) {
        mListener = listener;
        mClient = new WebSocketClient(uri, extraHeaders) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mConnecting = false;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onConnect();
                    }
                });
            }

            @Override
            public void onMessage(String message) {
                deliver(message.getBytes(StandardCharsets.UTF_8));
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                // Copies just the remaining bytes; reading moves the buffer's position to its end.
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                deliver(data);
            }

            @Override
            public void onClose(final int code, final String reason, boolean remote) {
                mConnecting = false;
                post(new Runnable() {
                    @Override
                    public void run() {
                        mListener.onDisconnect(code, reason);
                    }
                });
            }

            // Errors are not passed to the listener; only a close reaches it.
            @Override
            public void onError(Exception ex) {
            }
        };
    }

    private void deliver(final byte[] data) {
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onMessage(data);
            }
        });
    }

    private void post(final Runnable runnable) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Checked when the task runs, not when it is posted, so callbacks already queued
                // before disconnect are dropped too.
                if (!mClosedByUser) {
                    runnable.run();
                }
            }
        });
    }

    public void connect() {
        // Set before connecting so isConnecting is already true while the handshake is in
        // progress.
        mConnecting = true;
        mClient.connect();
    }

    public void disconnect() {
        // Set before close so the onClose that close triggers is dropped rather than reported.
        mClosedByUser = true;
        mConnecting = false;
        mClient.close();
    }

    public void send(byte[] data) {
        mClient.send(data);
    }

    public boolean isConnected() {
        return mClient.isOpen();
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}
