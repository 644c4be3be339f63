/*
 * Keeps one process-wide WebSocket client in static fields and reports its events as JSON objects
 * to a single JS listener context. open builds an RFC 6455 draft from the requested subprotocols,
 * closes any earlier client and connects a new one. The new client's callbacks send Connected,
 * ReturnData, Closed or Error events, each with status true. A Handler-driven runnable sends
 * mPingData every mStep seconds while the client is OPEN; onOpen starts it, and open, onClose and
 * onError remove it. getReadyState reads the shared client and reports a null client as not yet
 * connected.
 */
package com.minetix.zhaofei.websocket;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.uzmap.pkg.uzcore.uzmodule.AppInfo;
import com.uzmap.pkg.uzcore.uzmodule.ApplicationDelegate;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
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

public class WebSocketDelegate extends ApplicationDelegate {
    public static UZModuleContext moduleListenerContext;             //websocket的JS监听返回值
    public static WebSocketClient webSocketClient;             //websocket连接管理器
    public static boolean mIsBtyes = false;
    public static int mStep = 1;                           // 心跳间隔（秒为单位），<=0为关闭
    public static String mPingData = "ping";               // 心跳发送的字符串
    /**
     * new Handler() binds to the Looper of the thread that first loads this class, so heartbeat
     * ticks run on that thread.
     */
    private static Handler handler = new Handler();// 用于定时发送心跳
    /**
     * With mStep 3, a tick reposts itself 3000 ms later before checking the state. While the
     * client is not OPEN, the loop keeps ticking without sending anything.
     */
    private static Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // 没有连接，关闭不要发心跳状态回调了
            WebSocketClient client = webSocketClient;
            if (client == null || mStep <= 0) {
                // Once the client is cleared by onClose, or the heartbeat is switched off, the
                // loop ends here instead of reposting.
                handler.removeCallbacks(runnable);
            } else {
                // 每次 Loop , 重新检测步长
                handler.postDelayed(this, mStep * 1000);
                // 如果状态成功 , 发送心跳数据
                if (client.getReadyState().equals(ReadyState.OPEN)) {
                        client.send(mPingData);
                }
            }
        }
    };

    @Override
    public void onApplicationCreate(Context context, AppInfo appInfo) {

    }

    @Override
    public void onActivityResume(Activity activity, AppInfo appInfo) {

    }

    @Override
    public void onActivityPause(Activity activity, AppInfo appInfo) {

    }

    @Override
    public void onActivityFinish(Activity activity, AppInfo appInfo) {

    }

    @Override
    public boolean supportMulti() {
        return true;
    }

    /**
     * Closes any previous client and replaces it; all callbacks go to the single
     * moduleListenerContext.
     */
    public static void open(String url, Map<String,String> httpHeaders, JSONArray protocols) throws URISyntaxException{
        List<IExtension> inputExtensions = new ArrayList<>();
        List<IProtocol> inputProtocols = new ArrayList<>();
        Draft draft = new Draft_6455();
        // A null or empty array keeps the default draft. For ["chat", ""], the draft gets one
        // Protocol named chat and one DefaultExtension, and the empty entry is skipped.
        if(protocols != null && protocols.length()>0){
            for(int i = 0;i<protocols.length();i++){
                String protocolName = protocols.optString(i);
                if(!TextUtils.isEmpty(protocolName)){
                    inputExtensions.add(new DefaultExtension());
                    inputProtocols.add(new Protocol(protocolName));
                }
            }
            draft = new Draft_6455(inputExtensions, inputProtocols);
        }

        // Removing the callbacks stops the old heartbeat. Once the field holds the new client, the
        // old client's onClose leaves it alone because it no longer matches.
        if (webSocketClient != null) {
            webSocketClient.close();
            handler.removeCallbacks(runnable);
        }
        webSocketClient = new WebSocketClient(new URI(url), draft, httpHeaders) {
            @Override
            public void onOpen(ServerHandshake serverHandshake) {
                // The first heartbeat runs one second after the connection opens, whatever mStep
                // is; later ticks use the mStep interval.
                if (mStep > 0) {
                    handler.postDelayed(runnable, 1000);
                }
                if (moduleListenerContext != null) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "Connected");
                    moduleListenerContext.success(ret, false);
                }
            }

            @Override
            public void onMessage(String message) {
                if (moduleListenerContext != null) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "ReturnData");
                    setJSONObject(ret, "data", message);
                    moduleListenerContext.success(ret, false);
                }
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                if (moduleListenerContext != null) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "ReturnData");
                    // Binary frames reach the listener as UTF-8 text; bytes that fail to decode
                    // give an empty data field.
                    setJSONObject(ret, "data", TopNTool.getString(bytes));
                    moduleListenerContext.success(ret, false);
                }
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                // Clearing the client first makes getReadyState report NOT_YET_CONNECTED and lets
                // a pending heartbeat tick stop itself. A client that open has replaced leaves
                // the field to the new one.
                if (webSocketClient == this) {
                    webSocketClient = null;
                    handler.removeCallbacks(runnable);
                }
                if (moduleListenerContext != null) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "Closed");
                    // A normal close reports its code and reason under these same keys, and status
                    // is still true.
                    setJSONObject(ret, "errorCode", code);
                    setJSONObject(ret, "errorMesage", reason);
                    moduleListenerContext.success(ret, false);
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
                // Only the heartbeat stops here; the client field stays set until onClose clears
                // it.
                handler.removeCallbacks(runnable);
                if (moduleListenerContext != null) {
                    JSONObject ret = new JSONObject();
                    setJSONObject(ret, "status", true);
                    setJSONObject(ret, "evenType", "Error");
                    setJSONObject(ret, "errorMesage", e.getMessage());
                    moduleListenerContext.success(ret, false);
                }
            }
        };
        webSocketClient.connect();
    }

    /**
     * A null client means none was opened or the current one has already closed.
     */
    public static ReadyState getReadyState() {
        return webSocketClient == null ? ReadyState.NOT_YET_CONNECTED : webSocketClient.getReadyState();
    }


    /**
     * A null value is stored as an empty string so the key is still present. An empty or null name
     * is ignored. A JSONException is only printed, so the object ends up without that key.
     */
    public static void setJSONObject(JSONObject data, String name, Object value) {
        try {
            if (!TextUtils.isEmpty(name)) {
                if (value == null) {
                    data.put(name, "");
                } else {
                    data.put(name, value);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
