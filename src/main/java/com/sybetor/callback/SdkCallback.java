/*
 * Receives U8 results passed on by SdkCore's listeners and turns each into shared state and a
 * message to the game engine. Shared state covers SdkCore's initState, loginPending and sid, plus
 * the "loginRet" entry in DataCache that SdkCore.getLoginResult reads. Engine messages are JSON
 * objects built with a "type" and a string "code" and sent through
 * Cocos2dxHelper.nativeSDKResultCallback. The cached map uses an integer code, while the engine
 * message uses a string code.
 */
package com.sybetor.callback;

import android.util.Log;

import com.sdk.SdkCore;
import com.sdk.api.SdkFacade;
import com.sdk.util.DataCache;
import com.u8.sdk.U8SDK;
import com.u8.sdk.verify.UToken;

import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkCallback {

	public void onInitSuccess() {
		// Setting initState first means a login started here sees init as complete.
		SdkFacade.getCore().initState = 1;
		Log.d("JNI_GameSdk", "初始化成功.........");		
		if(SdkFacade.getCore().loginPending == true){
			SdkFacade.getCore().loginPending = false;
			SdkFacade.getCore().login2();
		}
	}
	
	/**
	 * Sends an exit message, then terminates the game. "0" terminates with false and any other
	 * value with true, so SdkCore.exitGame, which passes "1", terminates with true.
	 */
	public void onExit(String _data) {
		Log.d("JNI_GameSdk", "退出 成功.........::"+_data);
		JSONObject res = new JSONObject();
		try {
			res.put("type", "exit");
			res.put("code", "0");
			res.put("msg", _data);
		} catch (JSONException e) { 
			e.printStackTrace();
		}				
        Cocos2dxHelper.nativeSDKResultCallback(res.toString());	
        if("0".equals(_data)){
        	Cocos2dxHelper.nativeTerminateGame(false);
        }else{
        	Cocos2dxHelper.nativeTerminateGame(true);
        }        
	}
	
	/**
	 * Caches code -1 under "loginRet" so that getLoginResult reports the failure. No engine
	 * message is sent.
	 */
	public void onInitFailed() {	
		SdkFacade.getCore().initState = -1;
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("code", -1);
		res.put("msg", "初始化失败");
		DataCache.getInstance().put("loginRet", res);				
	}

	/**
	 * The token is sent as a serialized JSON string inside the message. It is "{}" when _data is
	 * null or empty, which is always the case when the call comes from SdkCore.
	 */
	public void onSwitchAccount(String _data) {
		JSONObject tokenObj = new JSONObject();
		if (_data != null && _data.length() > 0) {
			try {
				tokenObj.put("access_token", _data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		JSONObject res = new JSONObject();
		try {
			res.put("type", "switchAccount");
			res.put("code", "0");
			res.put("token", tokenObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(res.toString());
	}

	/**
	 * Stores the token as SdkCore's sid, which makes getLoginStatus return 0. The same token and
	 * user id are cached under "loginRet" and sent to the engine as a nested JSON string.
	 */
	public void onLoginSuccess() {
		UToken token = U8SDK.getInstance().getUToken();
		String userId = String.valueOf(token.getUserID());
		String tokenStr = token.getToken();
		SdkCore.getInstance().setSid(tokenStr);
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("code", 0);
		res.put("token", tokenStr);
		res.put("userID", userId);
		DataCache.getInstance().put("loginRet", res);

		JSONObject tokenObj = new JSONObject();
		try {
			tokenObj.put("token", tokenStr);
			tokenObj.put("userID", userId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject data = new JSONObject();
		try {
			data.put("type", "login");
			data.put("code", "0");
			data.put("token", tokenObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(data.toString());
	}

	/**
	 * Caches and sends code -1. The cached entry keeps it under "code" and "msg", and the engine
	 * message uses the string "-1".
	 */
	public void onLoginFailed() {
		Log.d("JNI_GameSdk", "登录失败.........::登录失败");
		Map<String, Object> res = new HashMap<String, Object>();
		res.put("code", -1);
		res.put("msg", "登录失败");
		DataCache.getInstance().put("loginRet", res);
		JSONObject data = new JSONObject();
		try {
			data.put("type", "login");
			data.put("code", "-1");
			data.put("msg", "登录失败");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(data.toString());
	}
	
	/**
	 * Clearing sid makes getLoginStatus return -1. The cached "loginRet" is left in place here;
	 * only logout2 removes it.
	 */
	public void onLogout() {	
		SdkCore.getInstance().setSid(null);
		JSONObject res = new JSONObject();
		try {
			res.put("type", "logout");
			res.put("code", "0");
			res.put("msg", "注销成功");
		} catch (JSONException e) {
			e.printStackTrace();
		}				
        Cocos2dxHelper.nativeSDKResultCallback(res.toString());	
	}
	
	public void onPaySuccess() {		
		JSONObject res = new JSONObject();
		try {
			res.put("type", "pay");
			res.put("code", "0");
		} catch (JSONException e) {
			e.printStackTrace();
		}		 
        Cocos2dxHelper.nativeSDKResultCallback(res.toString());		
	}
	
	/**
	 * Failure uses code "-1" with the text under "err", while cancel uses code "1" with the text
	 * under "msg".
	 */
	public void onPayFailed() {
		JSONObject res = new JSONObject();
		try {
			res.put("type", "pay");
			res.put("code", "-1");
			res.put("err", "支付失败");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(res.toString());	
	}	
	
	public void onPayCancel() {
		JSONObject res = new JSONObject();
		try {
			res.put("type", "pay");
			res.put("code", "1");
			res.put("msg", "支付取消");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Cocos2dxHelper.nativeSDKResultCallback(res.toString());	
	}

}
