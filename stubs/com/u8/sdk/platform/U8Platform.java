/*
 * Stand-in for the U8 SDK aggregation framework (outside code, not this project's): a small
 * working replacement of the members that the project calls.
 */
package com.u8.sdk.platform;

import android.app.Activity;

import com.u8.sdk.PayParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.log.Log;

/** The game's entry to the framework: each call goes to the user or pay plug-in. */
public class U8Platform {
    private static U8Platform instance;

    public static synchronized U8Platform getInstance() {
        if (instance == null) {
            instance = new U8Platform();
        }
        return instance;
    }

    public void init(Activity activity, U8InitListener listener) {
        U8SDK.getInstance().init(activity, listener);
    }

    public void login(Activity activity) {
        U8SDK.getInstance().getUser().login();
    }

    public void switchLogin() {
        Log.d("U8SDK", "switchLogin by " + U8SDK.getInstance().getUser().getClass().getName());
        U8SDK.getInstance().getUser().switchLogin();
    }

    public void logout() {
        U8SDK.getInstance().getUser().logout();
    }

    public void submitExtraData(UserExtraData data) {
        U8SDK.getInstance().getUser().submitExtraData(data);
    }

    public void exitSDK(U8ExitListener listener) {
        if (U8SDK.getInstance().getUser().isSupportMethod("exit")) {
            U8SDK.getInstance().getUser().exit();
        } else {
            listener.onGameExit();
        }
    }

    public void pay(Activity activity, PayParams params) {
        U8SDK.getInstance().getPay().pay(params);
    }
}
