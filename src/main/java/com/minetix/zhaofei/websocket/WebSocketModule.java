/*
 * Connects script calls from the web view to a WebSocket connection through open, send, close,
 * getConnectState and addEventListener. Each call reads the feature value isGlobal. With "true",
 * or with no value set, the call works on the object returned by WebScoketSingle.shareSingle();
 * otherwise it works on this module's own WebSocketClient field. On the local path, open builds a
 * client whose callbacks push "Connected", "ReturnData", "Closed" and "Error" events to the
 * context saved by addEventListener, and onOpen starts a Handler loop that sends pings and can
 * reconnect. Replies are JSON objects with status; on failure an err object carries code and msg.
 */
package com.minetix.zhaofei.websocket;

import android.os.Handler;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.ModuleResult;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class WebSocketModule extends UZModule {


    /**
     * Context saved by addEventListener on the local path. Each event is sent with success(result,
     * false), which keeps the callback open for later events. While this is null, events are
     * dropped. onClean clears it.
     */
    private UZModuleContext moduleListenerContext;
    /**
     * Local client. It is null before open, after resetWebSocket, and after a close or error with
     * auto-connect off. Socket callbacks, the handler loop and script calls all read or write it,
     * so getReadyState and resetWebSocket copy it into a local first.
     */
    private WebSocketClient webSocketClient;
    private String modulename = "webSocket";
    /**
     * Default frame type for send. When true, the text is turned into a ByteBuffer by
     * ByteBufferTool.getByteBuffer and sent as a binary frame. open sets it, and a single send
     * call can override it with its own isBtyes.
     */
    private boolean mIsBtyes = false;
    private boolean mIsAutoConnect = false;
    /**
     * Ping interval in seconds. The runnable posts itself again after mStep * 1000 ms, so 5 gives
     * 5000 ms. With 0 or a negative value, onOpen never starts the loop.
     */
    private int mStep = 1;
    /**
     * Text frame sent on each loop run while the socket is OPEN. open sets it from pingData, which
     * defaults to "ping".
     */
    private String mPingData = "ping";

    /**
     * Built with no Looper argument, so it is tied to the looper of the thread that creates the
     * module. The runnable runs on that thread, not on the socket's thread.
     */
    private Handler handler = new Handler();
    /**
     * Ping and reconnect loop, posted on the handler's thread. It reschedules itself every mStep
     * seconds only while the socket is OPEN, or in any state with auto-connect on. Otherwise it
     * posts nothing, so the loop ends.
     */
    private Runnable runnable = new Runnable() {
        @Override
        synchronized public void run() {
            // The field is null after a reset or after a close or error without auto-connect.
            // Removing callbacks also drops any other pending copy, so the loop stops here.
            if (webSocketClient == null) {
                handler.removeCallbacks(this);
                return;
            }
            if (getReadyState().equals(ReadyState.OPEN)) {
                try {
                    // If send throws, the catch skips postDelayed and the loop ends until a later
                    // onOpen starts it again.
                    webSocketClient.send(mPingData);
                    handler.postDelayed(this, mStep * 1000);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (mIsAutoConnect && (getReadyState().equals(ReadyState.CLOSED) || getReadyState().equals(ReadyState.CLOSING))) {
                // reconnect reuses this same client object, so the check webSocketClient == this
                // in onClose and onError still holds. The listener gets a "reConnect" event for
                // each attempt, whether or not that attempt succeeds.
                webSocketClient.reconnect();
                handler.postDelayed(this, mStep * 1000);
                if (moduleListenerContext != null) {
                    JSONObject result = new JSONObject();
                    setJSONObject(result, "status", true);
                    setJSONObject(result, "evenType", "reConnect");
                    moduleListenerContext.success(result, false);
                }
            } else if (mIsAutoConnect) {
                // A reconnect still under way is checked again on the next run.
                handler.postDelayed(this, mStep * 1000);
            }
        }
    };

    /**
     * Looks up isGlobal under the module name "webSocket". A missing or empty value becomes
     * "true", so the shared path is the default.
     */
    private String getIsGlobal() {
        String isGlobal = getFeatureValue(modulename, "isGlobal");
        return TextUtils.isEmpty(isGlobal) ? "true" : isGlobal;
    }

    public WebSocketModule(UZWebView webView) {
        super(webView);
    }


    /**
     * A later call replaces the earlier context, so each target keeps only one listener. The
     * shared path and the local path keep separate contexts.
     */
    public void jsmethod_addEventListener(UZModuleContext moduleContext) {
        String isGlobal = getIsGlobal();
        // The test is "true".endsWith(isGlobal). With "true" it passes and the shared object is
        // used; with "false" it fails and this module is used.
        if ("true".endsWith(isGlobal)) {
            WebScoketSingle.shareSingle().moduleListenerContext = moduleContext;
        } else {
            this.moduleListenerContext = moduleContext;
        }

    }

    /**
     * Checks for an empty url (code 1) and for a connection that is already OPEN (code 2).
     * Otherwise it stores the settings and starts connecting; any exception while building or
     * starting gives code -1. The success reply means connecting has begun; the handshake result
     * arrives later as a listener event.
     */
    public void jsmethod_open(final UZModuleContext moduleContext) {
        // When pingInterval is missing it is 0, so no ping loop runs and auto-connect has nothing
        // to drive it.
        int step = moduleContext.optInt("pingInterval", 0);
        String pingData = moduleContext.optString("pingData", "ping");
        String url = moduleContext.optString("url");
        JSONObject headerJSONObject = moduleContext.optJSONObject("headers");
        JSONArray protocols = moduleContext.optJSONArray("protocols");

        boolean isBtyes = moduleContext.optBoolean("isBtyes", false);
        boolean isAutoConnect = moduleContext.optBoolean("isAutoConnect", false);

        if (TextUtils.isEmpty(url)) {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "code", 1);
            setJSONObject(err, "msg", "url不能为空");
            moduleContext.error(ret, err, true);
            return;
        }
        // Each header value is read with optString, so a number becomes its text. The map is
        // handed to the client as handshake headers.
        Map<String, String> headerMap = new HashMap<>();
        if (headerJSONObject != null) {
            Iterator<String> iterator = headerJSONObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                headerMap.put(key, headerJSONObject.optString(key, ""));
            }
        }

        String isGlobal = getIsGlobal();
        if ("true".endsWith(isGlobal)) {
            // On the shared path the settings are copied onto the shared object before its open
            // call, so the connection it builds can use them. The url, headers and protocols are
            // passed through unchanged.
            ReadyState readyState = WebScoketSingle.shareSingle().getReadyState();
            if (readyState.equals(ReadyState.OPEN)) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 2);
                setJSONObject(err, "msg", "已经存在连接，请先断开链接");
                moduleContext.error(ret, err, true);
                return;
            } else {
                WebScoketSingle.shareSingle().mStep = step;
                WebScoketSingle.shareSingle().mPingData = pingData;
                WebScoketSingle.shareSingle().mIsBtyes = isBtyes;
                WebScoketSingle.shareSingle().mIsAutoConnect = isAutoConnect;
                try {
                    WebScoketSingle.shareSingle().open(url, headerMap, protocols);
                } catch (Exception ex) {
                    JSONObject err = new JSONObject();
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "code", -1);
                    setJSONObject(err, "msg", ex.getMessage());
                    moduleContext.error(ret, err, true);
                    return;
                }

            }
        } else {
            // Only OPEN is refused. A client that is still connecting or closing is closed and
            // replaced by the new one built below.
            if (getReadyState().equals(ReadyState.OPEN)) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 2);
                setJSONObject(err, "msg", "已经存在连接，请先断开链接");
                moduleContext.error(ret, err, true);
                return;
            } else {
                mStep = step;
                mPingData = pingData;
                mIsBtyes = isBtyes;
                mIsAutoConnect = isAutoConnect;
                // Settings are stored before the reset. The old client is closed and its pending
                // loop run is removed, and then the field is set to the new client.
                resetWebSocket();
                try {
                    List<IExtension> extensions = new ArrayList<>();
                    List<IProtocol> protocolList = new ArrayList<>();
                    Draft_6455 draft6455 = new Draft_6455();
                    // Each non-empty protocol adds one Protocol and one DefaultExtension. For
                    // example ["chat", "", "v2"] gives two of each. A null or empty array keeps
                    // the default Draft_6455; an array of only empty strings gives a draft with
                    // empty lists.
                    if (protocols != null && protocols.length() > 0) {
                        for (int i = 0; i < protocols.length(); i++) {
                            String protocolString = protocols.optString(i);
                            if (TextUtils.isEmpty(protocolString)) {
                                continue;
                            }
                            extensions.add(new DefaultExtension());
                            protocolList.add(new Protocol(protocolString));
                        }
                        draft6455 = new Draft_6455(extensions, protocolList);
                    }
                    // new URI throws for a malformed url, which reaches the catch below as code
                    // -1.
                    webSocketClient = new WebSocketClient(new URI(url), draft6455, headerMap) {
                        @Override
                        public void onOpen(ServerHandshake handshakedata) {
                            // pingInterval defaults to 0, so without it no ping is sent and
                            // auto-connect has no loop to drive reconnects. The first run comes
                            // one second after the handshake, not after mStep seconds. A run
                            // still pending from a reconnect is replaced, so one loop runs.
                            if (mStep > 0) {
                                handler.removeCallbacks(runnable);
                                handler.postDelayed(runnable, 1000);
                            }
                            if (moduleListenerContext != null) {
                                JSONObject result = new JSONObject();
                                setJSONObject(result, "status", true);
                                setJSONObject(result, "evenType", "Connected");
                                moduleListenerContext.success(result, false);
                            }
                        }

                        @Override
                        public void onMessage(String message) {
                            if (moduleListenerContext != null) {
                                JSONObject result = new JSONObject();
                                setJSONObject(result, "status", true);
                                setJSONObject(result, "evenType", "ReturnData");
                                setJSONObject(result, "data", message);
                                moduleListenerContext.success(result, false);
                            }
                        }


                        @Override
                        public void onMessage(ByteBuffer bytes) {
                            if (moduleListenerContext != null) {
                                JSONObject result = new JSONObject();
                                setJSONObject(result, "status", true);
                                setJSONObject(result, "evenType", "ReturnData");
                                setJSONObject(result, "data", ByteBufferTool.getString(bytes));
                                moduleListenerContext.success(result, false);
                            }
                        }


                        @Override
                        public void onClose(int code, String reason, boolean remote) {
                            // With auto-connect on, the client and the pending loop are kept,
                            // because the runnable reconnects this same client. Otherwise the
                            // field is cleared, so getReadyState reports NOT_YET_CONNECTED and
                            // send and close answer with code 1. A client that open has already
                            // replaced leaves the field to the new one.
                            if (!mIsAutoConnect && webSocketClient == this) {
                                webSocketClient = null;
                                handler.removeCallbacks(runnable);
                            }
                            if (moduleListenerContext != null) {
                                JSONObject result = new JSONObject();
                                setJSONObject(result, "status", true);
                                setJSONObject(result, "evenType", "Closed");
                                setJSONObject(result, "errorCode", code);
                                setJSONObject(result, "errorMesage", reason);
                                moduleListenerContext.success(result, false);
                            }
                        }

                        @Override
                        public void onError(Exception ex) {
                            if (!mIsAutoConnect && webSocketClient == this) {
                                webSocketClient = null;
                                handler.removeCallbacks(runnable);
                            }
                            if (moduleListenerContext != null) {
                                JSONObject result = new JSONObject();
                                setJSONObject(result, "status", true);
                                setJSONObject(result, "evenType", "Error");
                                setJSONObject(result, "errorMesage", ex.getMessage());
                                moduleListenerContext.success(result, false);
                            }
                        }
                    };
                    // connect starts the client's own thread and returns at once. The callbacks
                    // above then run on that thread, not on the handler's thread.
                    webSocketClient.connect();
                } catch (Exception ex) {
                    JSONObject err = new JSONObject();
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", false);
                    setJSONObject(err, "code", -1);
                    setJSONObject(err, "msg", ex.getMessage());
                    moduleContext.error(ret, err, true);
                    return;
                }

            }
        }
        // Reached only when the chosen path started connecting without an exception.
        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }


    /**
     * Checks the state first. NOT_YET_CONNECTED gives code 1; CONNECTING, CLOSING and CLOSED give
     * code 2; only OPEN goes on to send.
     */
    public void jsmethod_send(final UZModuleContext moduleContext) {
        String isGlobal = getIsGlobal();
        boolean isBtyesIn = false;
        if ("true".endsWith(isGlobal)) {
            if (WebScoketSingle.shareSingle().getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 1);
                setJSONObject(err, "msg", "请先调用open接口");
                moduleContext.error(ret, err, true);
                return;
            } else if (WebScoketSingle.shareSingle().getReadyState().equals(ReadyState.OPEN)) {

                // A per-call isBtyes wins; without one, the default stored by open is used.
                isBtyesIn = moduleContext.optBoolean("isBtyes", WebScoketSingle.shareSingle().mIsBtyes);
            } else {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 2);
                setJSONObject(err, "msg", "连接未成功");
                moduleContext.error(ret, err, true);
                return;
            }
        } else {
            if (getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 1);
                setJSONObject(err, "msg", "请先调用open接口");
                moduleContext.error(ret, err, true);
                return;
            } else if (getReadyState().equals(ReadyState.OPEN)) {

                isBtyesIn = moduleContext.optBoolean("isBtyes", mIsBtyes);
            } else {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 2);
                setJSONObject(err, "msg", "连接未成功");
                moduleContext.error(ret, err, true);
                return;
            }
        }
        // data must be a String or a JSONObject, and a JSONObject is sent as its toString text. A
        // missing value, a number or a JSONArray gets code -1 and nothing is sent.
        Object object = moduleContext.optObject("data");
        if (object instanceof String) {
            String dataString = object.toString();
            if ("true".endsWith(isGlobal)) {
                if (isBtyesIn) {
                    // On the shared path the frame goes straight through the shared object's
                    // webSocketClient field.
                    WebScoketSingle.shareSingle().webSocketClient.send(ByteBufferTool.getByteBuffer(dataString));
                } else {
                    WebScoketSingle.shareSingle().webSocketClient.send(dataString);
                }
            } else {
                if (isBtyesIn) {
                    webSocketClient.send(ByteBufferTool.getByteBuffer(dataString));
                } else {
                    webSocketClient.send(dataString);
                }
            }
        } else if (object instanceof JSONObject) {
            String dataString = object.toString();
            if ("true".endsWith(isGlobal)) {
                if (isBtyesIn) {
                    WebScoketSingle.shareSingle().webSocketClient.send(ByteBufferTool.getByteBuffer(dataString));
                } else {
                    WebScoketSingle.shareSingle().webSocketClient.send(dataString);
                }
            } else {
                if (isBtyesIn) {
                    webSocketClient.send(ByteBufferTool.getByteBuffer(dataString));
                } else {
                    webSocketClient.send(dataString);
                }
            }
        } else {
            JSONObject ret = new JSONObject();
            JSONObject err = new JSONObject();
            setJSONObject(ret, "status", false);
            setJSONObject(err, "code", -1);
            setJSONObject(err, "msg", "data is null");
            moduleContext.error(ret, err, true);
            return;
        }


        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /**
     * Only NOT_YET_CONNECTED is refused, with code 1; any other state is reset. After a local
     * reset the field is null, so a second close also gets code 1. Success is reported without
     * waiting for onClose.
     */
    public void jsmethod_close(final UZModuleContext moduleContext) {

        String isGlobal = getIsGlobal();
        if ("true".endsWith(isGlobal)) {
            if (WebScoketSingle.shareSingle().getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 1);
                setJSONObject(err, "msg", "请先调用open接口");
                moduleContext.error(ret, err, true);
                return;
            } else {
                WebScoketSingle.shareSingle().resetWebSocket();
            }
        } else {
            if (getReadyState().equals(ReadyState.NOT_YET_CONNECTED)) {
                JSONObject ret = new JSONObject();
                JSONObject err = new JSONObject();
                setJSONObject(ret, "status", false);
                setJSONObject(err, "code", 1);
                setJSONObject(err, "msg", "请先调用open接口");
                moduleContext.error(ret, err, true);
                return;
            } else {
                resetWebSocket();
            }
        }

        JSONObject ret = new JSONObject();
        setJSONObject(ret, "status", true);
        moduleContext.success(ret, true);
    }

    /**
     * Returns the ReadyState name in State, for example "OPEN", "CLOSED" or "NOT_YET_CONNECTED"
     * when there is no client.
     */
    public ModuleResult jsmethod_getConnectState_sync(final UZModuleContext moduleContext) {

        String isGlobal = getIsGlobal();
        if ("true".endsWith(isGlobal)) {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            setJSONObject(ret, "State", WebScoketSingle.shareSingle().getReadyState().name());
            return new ModuleResult(ret);
        } else {
            JSONObject ret = new JSONObject();
            setJSONObject(ret, "status", true);
            setJSONObject(ret, "State", getReadyState().name());
            return new ModuleResult(ret);
        }
    }

    /**
     * 将 jsonObject 设置 key 和 value
     */
    public void setJSONObject(JSONObject jsonObject, String key, Object value) {
        // put throws JSONException for a null key or a non-finite number. The exception is printed
        // and the key is left out, so the caller's reply is missing it.
        try {
            jsonObject.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onClean() {
        // Only the local client is closed here. A connection held by the shared object stays open.
        super.onClean();
        resetWebSocket();
        moduleListenerContext = null;
    }

    /**
     * The field is copied into a local once, so a callback that sets it to null between the check
     * and the call cannot cause a NullPointerException.
     */
    public ReadyState getReadyState() {
        WebSocketClient client = this.webSocketClient;
        if (client == null) {
            return ReadyState.NOT_YET_CONNECTED;
        }
        return client.getReadyState();
    }

    /**
     * 重置 WebSocket
     */
    public void resetWebSocket() {
        // Does nothing when there is no client. After this the field is null, so an onClose from
        // the old client fails its check webSocketClient == this.
        WebSocketClient client = this.webSocketClient;
        if (client == null) {
            return;
        }
        try {
            client.close();
            // This runs after close. If close throws, the pending run is not removed, but the
            // finally block still sets the field to null, so the next run sees null and stops the
            // loop.
            handler.removeCallbacks(runnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs even when close fails, so getReadyState reports NOT_YET_CONNECTED and a new
            // open can always build a fresh client.
            webSocketClient = null;
        }
    }


}
