/*
 * Bridges the U8 framework to LehihiGameSDKApi through one lazily created shared instance. initSDK
 * must run first. It captures the U8 context activity and reads PID and APP_KEY. It then registers
 * activity callbacks: onCreate starts the Lehihi initialization, and onResume, onStop and
 * onDestroy show, hide and destroy the float window. A successful login stores the name and token,
 * and pay later copies them into each payment request. Results of init, login, pay and relogin go
 * back to U8 through onResult, onLoginResult and onLogout.
 */
package com.u8.sdk;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.zqhy.sdk.callback.ExitCallBack;
import com.zqhy.sdk.callback.InitCallBack;
import com.zqhy.sdk.callback.LoginCallBack;
import com.zqhy.sdk.callback.PayCallBack;
import com.zqhy.sdk.callback.ReLoginCallBack;
import com.zqhy.sdk.platform.LehihiGameSDKApi;
import com.zqhy.sdk.ui.FloatWindowManager;

import org.json.JSONException;
import org.json.JSONObject;

public class LehihiSDK{
	
	private int PID;
	private String APP_KEY;
	private Activity mActivity = null;
	private static LehihiSDK instance = null;
	/**
	 * These three fields are filled only by a successful login and stay empty strings until then;
	 * pay reads the username and token.
	 */
	String strUsername = "";
	String strToken = "";
	String strUid = "";
	
	private LehihiSDK(){
	}
	
	public static LehihiSDK getInstance(){
		if(instance == null){
			instance = new LehihiSDK();
		}
		return instance;
	}
	
	/**
	 * Must run before login, pay, exit or showToast, because they use mActivity, which stays null
	 * until this call sets it.
	 */
	public void initSDK(SDKParams params){
		mActivity = U8SDK.getInstance().getContext();

		//获取参数
		parseSDKParams(params);
		
		initSDK();
		Log.d("Lehihi","initSDK OK");

	}
	
	private void parseSDKParams(SDKParams params){
		PID=params.getInt("PID");
		APP_KEY=params.getString("APP_KEY");
	}
	
	/**
	 * The Lehihi init call is deferred until the activity's onCreate callback. U8 gets code 1 as
	 * soon as the callbacks are registered, not when onInitSuccess fires.
	 */
	private void initSDK(){
		U8SDK.getInstance().setActivityCallback(new ActivityCallbackAdapter(){
			@Override
			public void onCreate() {
				super.onCreate();
				// PID and APP_KEY are already set here, because initSDK(SDKParams) calls
				// parseSDKParams before this method.
				LehihiGameSDKApi.getInstance().init(mActivity, PID, APP_KEY, new InitCallBack(){

					@Override
					public void onInitSuccess() {
						// The relogin listener is registered only after a successful init.
						Log.d("Lehihi", "onInitSuccess");
			        	// 注册重登录监听器
						LehihiGameSDKApi.getInstance().registerReLoginCallBack(reLoginCallBack);

					}

					@Override
					public void onInitFailure(String message) {
						// Init failure is only logged; U8 has already received its init result.
						Log.d("Lehihi", "onInitFailure" + message);
					}
					
				});
				
			}

			@Override
			public void onResume() {
				super.onResume();
				// Float window visibility follows the activity lifecycle: shown on resume, hidden
				// on stop, released on destroy.
				FloatWindowManager.getInstance(mActivity).showFloat();
			}
		

			public void onStop() {
				super.onStop();
				FloatWindowManager.getInstance(mActivity).hideFloat();
			}



			@Override
			public void onDestroy() {
				super.onDestroy();
				// 释放悬浮窗资源
				FloatWindowManager.getInstance(mActivity).destroyFloat();
			}
			
		});

		// 通知u8初始化完成
		U8SDK.getInstance().onResult(1, "init success");
	}
	
	public void login(){		
		doLogin();			
	}
	
	public void doLogin(){
		LehihiGameSDKApi.getInstance().login(mActivity, new LoginCallBack() {
			@Override
			public void onLoginSuccess(String uid, String name, String accessToken) {
				// 登录成功,保存账号信息
				strUid = uid;
				strUsername = name;
				strToken = accessToken;
				/**
				 * 将登录结果交给u8
				 */
				try {
					// The uid, token and username keys form the JSON string handed to U8; if a
					// JSONException occurs, the U8 call is skipped and only the stack trace is
					// printed.
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("uid", uid);
					jsonObject.put("token", accessToken);
					jsonObject.put("username", name);
			    	U8SDK.getInstance().onLoginResult(jsonObject.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}
				Log.d("Lehihi", "onCallBack OK");
				
			}
			@Override
			public void onLoginFailure(String message) {
				Log.d("Lehihi", "onLoginFailure message:" + message);
				// Failure and cancel report the same code 5 and message, so U8 cannot tell them
				// apart.
				U8SDK.getInstance().onResult(5, "login false");
			}
			@Override
			public void onLoginCancel() {
				Log.d("Lehihi", "onLoginCancel");

				U8SDK.getInstance().onResult(5, "login false");
			}
		});
	}
	
	public void logout() {
        U8SDK.getInstance().onLogout();
	}
	
	public void showUserCenter(Activity context){
	}
	
	public void exit(){
		LehihiGameSDKApi.getInstance().exit(
			mActivity, 0, new ExitCallBack() {
			@Override
			public void onExit() {
				Log.d("Lehihi", "onExit");
				// Confirming exit finishes the activity and then kills the whole process;
				// continuing or cancelling only logs.
				mActivity.finish();
				android.os.Process.killProcess(android.os.Process.myPid());
			}

			@Override
			public void onContinueGame() {
				// 取消退出,继续游戏
				Log.e("Lehihi", "onContinueGame");
			}

			@Override
			public void onCancel() {
				Log.e("Lehihi", "onCancel");

			}
		}, null);

	}

	/**
	 * Maps the U8 PayParams onto the Lehihi model, with the order ID carried in extendsinfo.
	 * Username and token come from the last successful login, so paying before login sends empty
	 * strings.
	 */
	public void pay(PayParams data, Activity context) {
		com.zqhy.sdk.model.PayParams payParams = new com.zqhy.sdk.model.PayParams();
		payParams.extendsinfo = data.getOrderID();
		payParams.username = strUsername;
		payParams.token = strToken;
		payParams.serverid = data.getServerId();
		payParams.amount = data.getPrice();
		payParams.role_id = data.getRoleId();
		payParams.role_name = data.getRoleName();
		payParams.product_name= data.getProductName();
		payParams.servername= data.getServerName();

		LehihiGameSDKApi.getInstance().pay(context, payParams, new PayCallBack() {

			@Override
			public void onPaySuccess(String message) {
				Log.e("Lehihi", "onPaySuccess message:" + message);
				// Success, failure and cancel reach U8 with the distinct codes 10, 11 and 33.
				U8SDK.getInstance().onResult(10, "Lehihi sdk pay success.");

			}
			@Override
			public void onPayFailure(String message) {
				Log.e("Lehihi", "onPayFailure message:" + message);
				U8SDK.getInstance().onResult(11, "Lehihi sdk pay failed.");

			}
			@Override
			public void onPayCancel() {
				Log.e("Lehihi", "onPayCancel");
				U8SDK.getInstance().onResult(33, "Lehihi sdk pay canceled.");

			}
		});
	}
	
	/**
	 * Called by the Lehihi SDK once onInitSuccess has registered it; it reports a logout to U8
	 * rather than starting a new login.
	 */
	ReLoginCallBack reLoginCallBack=new ReLoginCallBack(){

		@Override
		public void onReLogin() {
			U8SDK.getInstance().onLogout();
			
		}
	
	};

	/**
	 * Relies on mActivity, so it works only after initSDK.
	 */
	public void showToast(String res){
    	Toast.makeText(mActivity, res, Toast.LENGTH_SHORT).show();	
	}
	
}
