/*
 * Plain stand-in for the channel's sign-in and billing SDK (outside code and service, not this
 * project's): it lets the project's plug-ins run, with no remote account or payment behind it.
 */
package com.zqhy.sdk.platform;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.zqhy.sdk.callback.ExitCallBack;
import com.zqhy.sdk.callback.InitCallBack;
import com.zqhy.sdk.callback.LoginCallBack;
import com.zqhy.sdk.callback.PayCallBack;
import com.zqhy.sdk.callback.ReLoginCallBack;
import com.zqhy.sdk.model.PayParams;

import java.util.UUID;

/**
 * Init succeeds; login signs in a local account kept in the app's preferences, with a new token
 * each time; pay answers unpaid; exit confirms. Only a test's own call to setLoginAnswer or
 * setPayAnswer changes those answers.
 */
public class LehihiGameSDKApi {
    public static final int ANSWER_SUCCESS = 0;
    public static final int ANSWER_FAILURE = 1;
    public static final int ANSWER_CANCEL = 2;

    private static final String TAG = "LehihiGameSDKApi";
    private static LehihiGameSDKApi instance;

    private int loginAnswer = ANSWER_SUCCESS;
    private int payAnswer = ANSWER_FAILURE;
    private ReLoginCallBack reLoginCallBack;

    public static synchronized LehihiGameSDKApi getInstance() {
        if (instance == null) {
            instance = new LehihiGameSDKApi();
        }
        return instance;
    }

    public void setLoginAnswer(int answer) {
        loginAnswer = answer;
    }

    public void setPayAnswer(int answer) {
        payAnswer = answer;
    }

    public void init(Activity activity, int pid, String appKey, InitCallBack callBack) {
        Log.d(TAG, "init pid=" + pid);
        callBack.onInitSuccess();
    }

    public void registerReLoginCallBack(ReLoginCallBack callBack) {
        reLoginCallBack = callBack;
    }

    /** What the float window does when the player signs in again as another account. */
    public void reLogin() {
        if (reLoginCallBack != null) {
            reLoginCallBack.onReLogin();
        }
    }

    public void login(Activity activity, LoginCallBack callBack) {
        if (loginAnswer == ANSWER_FAILURE) {
            callBack.onLoginFailure("login refused");
        } else if (loginAnswer == ANSWER_CANCEL) {
            callBack.onLoginCancel();
        } else {
            SharedPreferences prefs = activity.getSharedPreferences("lehihi_local_account", Activity.MODE_PRIVATE);
            String uid = prefs.getString("uid", null);
            if (uid == null) {
                uid = String.valueOf(100000 + (UUID.randomUUID().hashCode() & 0x7ffffff));
                prefs.edit().putString("uid", uid).commit();
            }
            callBack.onLoginSuccess(uid, "player" + uid, UUID.randomUUID().toString());
        }
    }

    public void pay(Activity activity, PayParams params, PayCallBack callBack) {
        Log.d(TAG, "pay " + params.amount + " for order " + params.extendsinfo + " by " + params.username);
        if (payAnswer == ANSWER_SUCCESS) {
            callBack.onPaySuccess("paid");
        } else if (payAnswer == ANSWER_CANCEL) {
            callBack.onPayCancel();
        } else {
            callBack.onPayFailure("unpaid");
        }
    }

    public void exit(Activity activity, int type, ExitCallBack callBack, Object extra) {
        callBack.onExit();
    }
}
