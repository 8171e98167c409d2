/*
 * Stand-in for the U8 SDK aggregation framework (outside code, not this project's): a small
 * working replacement of the members that the project calls.
 */
package com.u8.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.u8.sdk.log.Log;
import com.u8.sdk.platform.U8InitListener;
import com.u8.sdk.verify.UToken;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads its settings from the app's asset u8sdk.properties, builds the user and pay plug-ins
 * named there, hands the plug-ins' results to the game's listener and the activity's lifecycle
 * to the plug-ins' activity callbacks. Sign-in tokens are taken as the channel gives them: the
 * remote verification by the U8 server is not rebuilt.
 */
public class U8SDK {

    private static final String SETTINGS = "u8sdk.properties";
    private static U8SDK instance;

    private Activity context;
    private SDKParams params;
    private U8InitListener listener;
    private IUser user;
    private IPay pay;
    private UToken tokenData;
    private final List<ActivityCallbackAdapter> callbacks = new ArrayList<ActivityCallbackAdapter>();
    /** Results reported while init builds the plug-ins; the listener gets them once init is done. */
    private boolean initializing;
    private final List<Runnable> held = new ArrayList<Runnable>();

    public static synchronized U8SDK getInstance() {
        if (instance == null) {
            instance = new U8SDK();
        }
        return instance;
    }

    public void init(Activity activity, U8InitListener listener) {
        this.context = activity;
        this.listener = listener;
        this.callbacks.clear();
        Properties settings = new Properties();
        try {
            InputStream in = activity.getAssets().open(SETTINGS);
            settings.load(in);
            in.close();
        } catch (Exception e) {
            Log.e("U8SDK", "cannot read " + SETTINGS + ": " + e);
        }
        this.params = new SDKParams(settings);
        initializing = true;
        this.user = (IUser) newPlugin("USER_PLUGIN");
        this.pay = (IPay) newPlugin("PAY_PLUGIN");
        for (ActivityCallbackAdapter callback : new ArrayList<ActivityCallbackAdapter>(callbacks)) {
            callback.onCreate();
        }
        initializing = false;
        for (Runnable result : new ArrayList<Runnable>(held)) {
            result.run();
        }
        held.clear();
    }

    private Object newPlugin(String key) {
        String name = params.getString(key);
        try {
            return Class.forName(name).getConstructor(Activity.class).newInstance(context);
        } catch (Exception e) {
            Log.e("U8SDK", "cannot create plug-in " + name + ": " + e);
            return null;
        }
    }

    public Activity getContext() {
        return context;
    }

    public SDKParams getSDKParams() {
        return params;
    }

    public IUser getUser() {
        return user;
    }

    public IPay getPay() {
        return pay;
    }

    public String getU8ServerURL() {
        return params.getString("U8_SERVER_URL");
    }

    public int getAppID() {
        return params.getInt("U8_APPID");
    }

    public int getCurrChannel() {
        return params.getInt("U8_CHANNEL");
    }

    public UToken getUToken() {
        return tokenData;
    }

    public void setActivityCallback(ActivityCallbackAdapter callback) {
        callbacks.add(callback);
    }

    /** Codes: 1 init success, 2 init failed, 5 login failed, 10 paid, 11 and 34 pay failed, 33 pay cancelled. */
    public void onResult(final int code, final String msg) {
        if (initializing) {
            held.add(() -> onResult(code, msg));
            return;
        }
        Log.d("U8SDK", "onResult " + code + " " + msg);
        if (listener == null) {
            return;
        }
        switch (code) {
            case 1:
            case 2:
                listener.onInitResult(code, msg);
                break;
            case 5:
                listener.onLoginResult(code, null);
                break;
            case 10:
            case 11:
            case 33:
            case 34:
                listener.onPayResult(code, msg);
                break;
            default:
                break;
        }
    }

    /** The channel's login: {"uid":..,"token":..,"username":..}; reported to the game as code 4. */
    public void onLoginResult(String result) {
        try {
            JSONObject json = new JSONObject(result);
            tokenData = new UToken(json.getString("uid"), json.optString("username"), json.getString("token"));
        } catch (JSONException e) {
            Log.e("U8SDK", "bad login result " + result);
            onResult(5, "bad login result");
            return;
        }
        if (listener != null) {
            listener.onLoginResult(4, tokenData);
        }
    }

    public void onLogout() {
        if (listener != null) {
            listener.onLogout();
        }
    }

    public void onStart() {
        for (ActivityCallbackAdapter callback : callbacks) callback.onStart();
    }

    public void onResume() {
        for (ActivityCallbackAdapter callback : callbacks) callback.onResume();
    }

    public void onPause() {
        for (ActivityCallbackAdapter callback : callbacks) callback.onPause();
    }

    public void onStop() {
        for (ActivityCallbackAdapter callback : callbacks) callback.onStop();
    }

    public void onRestart() {
        for (ActivityCallbackAdapter callback : callbacks) callback.onRestart();
    }

    public void onDestroy() {
        for (ActivityCallbackAdapter callback : callbacks) callback.onDestroy();
    }

    public void onNewIntent(Intent intent) {
        for (ActivityCallbackAdapter callback : callbacks) callback.onNewIntent(intent);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityCallbackAdapter callback : callbacks) callback.onActivityResult(requestCode, resultCode, data);
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (ActivityCallbackAdapter callback : callbacks) callback.onConfigurationChanged(newConfig);
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ActivityCallbackAdapter callback : callbacks) callback.onRequestPermissionResult(requestCode, permissions, grantResults);
    }
}
