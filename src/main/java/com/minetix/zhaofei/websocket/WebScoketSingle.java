/*
 * Keeps one shared WebSocket client, opened with optional subprotocols and headers, and forwards
 * its open, message, close and error events to a listener context as JSON objects with status and
 * evenType keys. After the connection opens, a runnable posted on the handler sends mPingData
 * every mStep seconds and, with mIsAutoConnect set, reconnects a closed client. The client, the
 * listener and the heartbeat settings are public fields that the callbacks and the runnable read
 * when each event or tick arrives. Any new open closes and clears the previous client first, so
 * only one connection is tracked at a time.
 */
package com.minetix.zhaofei.websocket;

import android.os.Handler;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.ReadyState;
import org.java_websocket.extensions.DefaultExtension;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebScoketSingle {

    public WebSocketClient webSocketClient;
    public boolean mIsBtyes = false;
    /**
     * Read when the connection closes or fails and on each heartbeat tick; when true, the client
     * is kept and reconnected instead of cleared.
     */
    public boolean mIsAutoConnect = false;
    /**
     * Heartbeat interval in seconds; for example 5 gives a 5000 ms delay between pings.
     */
    public int mStep = 1;
    public String mPingData = "ping";
    /**
     * Receives every event as a JSON object; when null, events are dropped.
     */
    public UZModuleContext moduleListenerContext;
    /**
     * Bound to the looper of the thread that first builds the singleton, so heartbeat ticks run
     * there.
     */
    private Handler handler = new Handler();
    private static WebScoketSingle webScoketSingle;

    public static WebScoketSingle shareSingle() {
        if (webScoketSingle == null) {
            webScoketSingle = new WebScoketSingle();
        }
        return webScoketSingle;
    }

    /**
     * Closes any previous client first, then builds a draft and starts connecting; results arrive
     * through the callbacks below, not as a return value.
     */
    public void open(String url, Map<String, String> headers, JSONArray protocols) throws Exception {
        resetWebSocket();
        List<IExtension> extensions = new ArrayList<>();
        List<IProtocol> protocolList = new ArrayList<>();
        Draft_6455 draft6455 = new Draft_6455();
        // Each non-empty protocol name adds a subprotocol paired with a default extension; a null
        // or empty array keeps the default draft.
        if (protocols != null && protocols.length() > 0) {
            for (int i = 0; i < protocols.length(); i++) {
                String protocolString = protocols.optString(i);
                if (!TextUtils.isEmpty(protocolString)) {
                    extensions.add(new DefaultExtension());
                    protocolList.add(new Protocol(protocolString));
                }
            }
            draft6455 = new Draft_6455(extensions, protocolList);
        }
        webSocketClient = new WebSocketClient(new URI(url), draft6455, headers) {
            @Override
            public void onOpen(ServerHandshake handshakedata) {
                // A step of zero or less disables the heartbeat; the first tick runs one second
                // after the connection opens, then every mStep seconds. A tick still pending from
                // a reconnect is replaced, so one loop runs.
                if (mStep > 0) {
                    handler.removeCallbacks(runnable);
                    handler.postDelayed(runnable, 1000);
                }
                if (moduleListenerContext != null) {
                    JSONObject dt = new JSONObject();
                    setJSONObject(dt, "status", true);
                    setJSONObject(dt, "evenType", "Connected");
                    moduleListenerContext.success(dt, false);
                }
            }

            @Override
            public void onMessage(String message) {
                if (moduleListenerContext != null) {
                    JSONObject dt = new JSONObject();
                    setJSONObject(dt, "status", true);
                    setJSONObject(dt, "evenType", "ReturnData");
                    setJSONObject(dt, "data", message);
                    moduleListenerContext.success(dt, false);
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                if (moduleListenerContext != null) {
                    JSONObject dt = new JSONObject();
                    setJSONObject(dt, "status", true);
                    setJSONObject(dt, "evenType", "ReturnData");
                    // Binary frames are reported as UTF-8 text under the same ReturnData event as
                    // text frames.
                    setJSONObject(dt, "data", ByteBufferTool.getString(bytes));
                    moduleListenerContext.success(dt, false);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // With auto-connect on, the client and the pending heartbeat are kept so the
                // runnable can reconnect the same client on its next tick. A client that a later
                // open has replaced leaves the field to the new one.
                if (!mIsAutoConnect && webSocketClient == this) {
                    webSocketClient = null;
                    handler.removeCallbacks(runnable);
                }
                if (moduleListenerContext != null) {
                    JSONObject dt = new JSONObject();
                    setJSONObject(dt, "status", true);
                    setJSONObject(dt, "evenType", "Closed");
                    // Close code and reason go out under errorCode and errorMesage even for a
                    // normal close.
                    setJSONObject(dt, "errorCode", code);
                    setJSONObject(dt, "errorMesage", reason);
                    moduleListenerContext.success(dt, false);
                }
            }

            @Override
            public void onError(Exception ex) {
                // Handled like a close: without auto-connect the failing client is dropped and the
                // heartbeat stopped.
                if (!mIsAutoConnect && webSocketClient == this) {
                    webSocketClient = null;
                    handler.removeCallbacks(runnable);
                }
                if (moduleListenerContext != null) {
                    JSONObject dt = new JSONObject();
                    setJSONObject(dt, "status", true);
                    setJSONObject(dt, "evenType", "Error");
                    setJSONObject(dt, "errorMesage", ex.getMessage());
                    moduleListenerContext.success(dt, false);
                }
            }
        };

        // Connecting runs on the client's own thread, so open returns before onOpen or onError
        // fires.
        webSocketClient.connect();
    }

    // Sends the ping data every mStep seconds while open; reconnects when closed and auto-connect is on.
    private Runnable runnable = new Runnable() {
        @Override
        public synchronized void run() {
            // Stops the loop once a reset or a non-auto-connect close has cleared the client.
            if (webSocketClient == null) {
                handler.removeCallbacks(this);
                return;
            }
            if (getReadyState().equals(ReadyState.OPEN)) {
                try {
                    // If sending throws, the tick is not re-posted and the heartbeat stops.
                    webSocketClient.send(mPingData);
                    handler.postDelayed(this, mStep * 1000);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            // Without auto-connect, a client that is not open ends the loop because nothing is
            // re-posted.
            if (mIsAutoConnect) {
                // A client that is still connecting is neither open nor closed: the loop checks
                // it again on the next tick.
                if (getReadyState().equals(ReadyState.CLOSED) || getReadyState().equals(ReadyState.CLOSING)) {
                    // Reuses the same client object, so its callbacks keep working and
                    // webSocketClient still matches this in onClose and onError.
                    webSocketClient.reconnect();
                    handler.postDelayed(this, mStep * 1000);
                    if (moduleListenerContext != null){
                        JSONObject dt = new JSONObject();
                        setJSONObject(dt, "status", true);
                        setJSONObject(dt, "evenType", "reConnect");
                        moduleListenerContext.success(dt, false);
                    }
                    return;
                }
                handler.postDelayed(this, mStep * 1000);
            }

        }
    };

    /**
     * Reports NOT_YET_CONNECTED when no client exists, so the runnable needs no null check.
     */
    public ReadyState getReadyState() {
        if (webSocketClient == null) {
            return ReadyState.NOT_YET_CONNECTED;
        }
        return webSocketClient.getReadyState();
    }

    public void resetWebSocket() {
        if (webSocketClient == null) {
            return;
        }
        try {
            // The close callback may arrive after the field is cleared below, so the old client
            // fails the identity check in onClose and leaves a newer client alone.
            webSocketClient.close();
            handler.removeCallbacks(runnable);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Cleared in finally so the field is empty even when close throws.
            webSocketClient = null;
        }
    }

    /**
     * Skips empty keys and stores null values as an empty string; for example a null exception
     * message becomes errorMesage "".
     */
    public void setJSONObject(JSONObject dt, String key, Object value) {
        try {
            if (!TextUtils.isEmpty(key)) {
                if (value == null) {
                    dt.put(key, "");
                } else {
                    dt.put(key, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
