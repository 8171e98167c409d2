/*
 * Static entry points for game code, each forwarding to the SdkCore singleton. Login state is read
 * from the "loginRet" map in DataCache, where a "code" of 0 means logged in. checkState, pay and
 * logout branch on that state to choose among the core's login, init, pay and logout calls.
 */
package com.sdk.api;

import android.app.Activity;

import com.sdk.SdkCore;
import com.sdk.util.DataCache;

import java.util.Map;

/**
 * sdk调用
 */
public class SdkFacade {


    // 获取核心实例
    public static SdkCore getCore() {
        return SdkCore.getInstance();
    }

    // 设置Activity并初始化
    public static void initWithActivity(Activity activityObj) {
        // The activity is set before callbacks are registered and init2 runs.
        SdkCore.getInstance().setActivity(activityObj);
        SdkCore.getInstance().initCallbacks();
        SdkCore.getInstance().init2();
    }

    // 检查sdk状态，未登录时按初始化状态处理
    public static void checkState(String params) {
        // Does nothing once logged in; otherwise the core's initState picks an immediate login, a
        // deferred login through loginPending, or a fresh init.
        if (!isLoggedIn()) {
            switch (getCore().initState) {
                case 1: // 直接登录
                    SdkCore.getInstance().login2();
                    break;
                case 0: // 标记待登录
                    SdkCore.getInstance().loginPending = true;
                    break;
                default: // 重新初始化
                    SdkCore.getInstance().init2();
                    break;
            }
        }
    }

    public static void login() {
        SdkCore.getInstance().login2();
    }


    // 已登录则支付，否则先登录
    public static void pay(String payInfo) {
        // Paying requires a login. Otherwise this starts login, and the pay info is not kept.
        if (isLoggedIn()) {
            SdkCore.getInstance().pay2(payInfo);
        } else {
            login();
        }
    }

    // 获取登录数据
    public static String getLoginResult() {
        return SdkCore.getLoginResult();
    }

    // 提交角色数据
    public static String submitRoleData(String jsonData) {
        return SdkCore.submitRoleData(jsonData);
    }

    // 提交用户信息
    public static void setUserInfo(String params) {
        SdkCore.getInstance().setUserInfo(params);
    }

    // 是否登录
    public static boolean isLoggedIn() {
        // A missing entry counts as logged out. An entry must be a Map whose "code" holds an
        // Integer, and any code other than 0 also counts as logged out.
        Map loginRes = (Map) DataCache.getInstance().get("loginRet");
        if (loginRes != null) {
            return (Integer)loginRes.get("code") == 0;
        }
        return false;
    }


    // 执行登出
    public static void logout() {
        if (isLoggedIn()) {
            SdkCore.getInstance().logout2();
        } else {
            // When not logged in, only the cached login result is dropped, for example one with a
            // nonzero code, without calling the core.
            DataCache.getInstance().remove("loginRet");
        }
    }

    // 游戏用户id
    public static void onAccountId(String accountId) {
        SdkCore.getInstance().onAccountId(accountId);
    }

    public static void exitActivity() {
        SdkCore.getInstance().exitActivity();
    }

    public static void setExtra(String orderInfo) {
        SdkCore.getInstance().setExtra(orderInfo);
    }

    public static void exit() {
        SdkCore.getInstance().exitGame();
    }

    public static int getLoginStatus() {
        return SdkCore.getInstance().getLoginStatus();
    }

    public static String getChannelId() {
        return SdkCore.getInstance().getChannelId();
    }

    public static String getAppId() {
        return SdkCore.getInstance().getAppId();
    }

    public static String getSdkName() {
        return SdkCore.getInstance().getSdkName();
    }

    public static String getSdkVersion() {
        return SdkCore.getInstance().getSdkVersion();
    }
}
