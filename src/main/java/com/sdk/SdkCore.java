/*
 * Bridges a game engine to the U8 platform through one shared instance of this class. JSON strings
 * from the game are parsed into U8 role or payment objects. Login, logout and account switching
 * run on the activity's UI thread, and payment runs on a background looper. U8 result codes are
 * mapped to SdkCallback methods. setActivity and initCallbacks must be called before init2,
 * login2, logout2, switchAccount or exitGame, because those read the static activity and callback
 * fields.
 */
package com.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.WindowManager;

import com.sybetor.callback.SdkCallback;
import com.sdk.util.DataCache;
import com.sdk.util.json.JsonUtil;
import com.u8.sdk.PayParams;
import com.u8.sdk.U8SDK;
import com.u8.sdk.UserExtraData;
import com.u8.sdk.platform.U8ExitListener;
import com.u8.sdk.platform.U8InitListener;
import com.u8.sdk.platform.U8Platform;
import com.u8.sdk.verify.UToken;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkCore {

	/**
	 * Created lazily by getInstance and then returned on every later call.
	 */
	private static SdkCore instance = null;	
	/**
	 * Static, so it is shared by all code that reaches this class; setActivity sets it, and the
	 * UI-thread calls and payments use it.
	 */
	private static Activity activity = null;
	/**
	 * Assigned by initCallbacks; the U8 listeners in init2 and the exit listener in exitGame call
	 * it.
	 */
	private static SdkCallback callback = null;
	/**
	 * The payment thread and handler are created together on the first pay2 call and then reused.
	 */
	private HandlerThread  payThread = null;
	private Handler payHandler = null;
	/**
	 * The most recent payment task, kept so that pay2 can remove it from the queue if it has not
	 * started yet.
	 */
	private Runnable payRunnable = null;
	/**
	 * The login token: onLoginSuccess sets it and onLogout clears it to null, and getLoginStatus
	 * reads it.
	 */
	private String  sid = null;
	/**
	 * SdkCallback sets this to 1 on init success and to -1 on init failure.
	 */
	public int  initState = 0;
	/**
	 * When set, SdkCallback.onInitSuccess clears it and starts login2.
	 */
	public boolean  loginPending = false;
	private PayParams payParams = null;
	
	private SdkCore(){	
	}

	public static SdkCore getInstance() {
		if (instance == null) {
			instance = new SdkCore();            
		}
		return instance;
	}
		
	public void init(){	
	}
	
	public void setDebugMode(boolean p)
	{
	}
	
	/**
	 * Fields are read in order inside one try block, so the first missing or mistyped key leaves
	 * it and all later fields at their defaults. For example, without "changetime" the server id
	 * stays 0 and the server name stays "". Malformed JSON returns an empty string, and nothing is
	 * submitted.
	 */
	public static String submitRoleData(String jsonData)
	{
		int dataType=3;
		int money = 0;
		long rolecreatetime=0;
		long rolelevelupTime = 0;
		int servid=0;
		
		String servname="";
		String roleid="";
		String rolename="";
		String level="";
		
		String ret = "";
		Map<String, Object> res = new HashMap<String, Object>();
		JSONObject root;
		try {
			root = new JSONObject(jsonData);
		} catch (JSONException e) {
			return ret;
		}
		try {
			dataType = root.getInt("dataType");
			money = root.getInt("diamond");
			rolecreatetime = root.getLong("createtime");
			roleid = root.getString("roleid");	
			rolename = root.getString("rolename");			
			level = root.getString("level");			

			rolelevelupTime = root.getLong("changetime");

			servid = root.getInt("servid");		
			servname = root.getString("servname");			
		} catch (JSONException e) {
		}

		UserExtraData data = new UserExtraData();
		data.setDataType(dataType);
		data.setMoneyNum(money);
		data.setRoleCreateTime(rolecreatetime);
		data.setRoleID(roleid);	
		data.setRoleName(rolename);			
		data.setRoleLevel(level);	
		
		data.setRoleLevelUpTime(rolelevelupTime);

		data.setServerID(servid);		
		data.setServerName(servname);		
		
		U8Platform.getInstance().submitExtraData(data);

		// Once the JSON parses, the reply always carries code 0, even if some fields fell back to
		// defaults.
		res.put("code", 0);
		res.put("msg", "账号有效");
		ret = JsonUtil.toJson(res);
		return ret;
	}


	/**
	 * Reads the "loginRet" map from DataCache, which SdkCallback writes on login success, login
	 * failure or init failure and logout2 removes. With no entry it returns code -2.
	 */
	public static String getLoginResult(){
		String ret = "";
		Map<String, Object> res = new HashMap<String, Object>();
		Map<String, Object> loginRet = (Map<String, Object>) DataCache.getInstance().get("loginRet");
		if(loginRet == null){
			res.put("code", -2);
			res.put("msg", "获取数据失败");
			ret = JsonUtil.toJson(res);			
		}else{
			ret = JsonUtil.toJson(loginRet);
		}
		return ret;
	}
	

	public void setActivity(Activity act) {
		activity = act;
	}
	
	public void onCreate(Bundle bundle) {
	}	
	
	public void onWindowAttributesChanged(WindowManager.LayoutParams params) {
	}

	public void onWindowFocusChanged(boolean hasFocus) {
	}
	
	/**
	 * Requires payHandler, which pay2 creates. The runnable reads payParams when it runs, not when
	 * it is posted.
	 */
	private void launchPay(){
		payRunnable = new Runnable() {  
			
	        @Override  
	        public void run() {  
	        	U8Platform.getInstance().pay(activity, payParams);
	        }  
	    };
	    
	    
	    payHandler.post(payRunnable);
	}
	

	/**
	 * A second call made before the first task has run removes that task, so only the latest
	 * parameters are paid.
	 */
	public void pay2(String jsonData) {
		// payments are posted to a dedicated background looper
		if (payHandler == null) {
			payThread = new HandlerThread("payHandlerLooper");
			payThread.start();
			payHandler = new Handler(payThread.getLooper());
		}
		if (payRunnable != null) {
			payHandler.removeCallbacks(payRunnable);
			payRunnable = null;
		}

		int coinNum=0;
		String customInfo="";
		int amount=0;
		String productid = "";
		String product = "";
		String desc="";
		String roleid="";
		String rolename="";
		int level=0;
		String servid="";
		String servname="";
		String vip="";
		String notifyUrl="";
		String cpOrderId="";

		JSONObject root;
		try {
			root = new JSONObject(jsonData);
		} catch (JSONException e) {
			Log.d("JNI_GameSdk", "err.........:11111:..");
			return ;
		}
		
		// As in submitRoleData, the first missing key leaves it and all later fields at their
		// defaults. For example, without "desc" the role, server, vip, notify URL and order id
		// stay empty and the level stays 0.
		try {
			coinNum = root.getInt("coinNum");
			customInfo = root.getString("customInfo");			
			amount = root.getInt("amount");	
			productid = root.getString("productid");		
			product = root.getString("product");
			
			desc = root.getString("desc");
			
			roleid = root.getString("roleid");	
			rolename = root.getString("rolename");			
			level = root.getInt("level");			
			servid = root.getString("servid");	
			servname = root.getString("servname");			
			vip = root.getString("vip");		
			
			notifyUrl = root.getString("notifyUrl");	
			cpOrderId = root.getString("cpOrderId");
			
			
		} catch (JSONException e) {
			Log.d("JNI_GameSdk", "err.........:22222:..");			
		}      		
		
		 //支付参数
		 PayParams params = new PayParams();
		 // The buy count is fixed at 1 no matter what the JSON holds.
		 params.setBuyNum(1);
		 params.setCoinNum(coinNum);

		 params.setExtension(customInfo);
		 params.setPrice(amount);
		 //道具ID
		 params.setProductId(productid);
		 //道具名称
		 params.setProductName(product);
		 params.setProductDesc(desc);
		 
		 //角色ID
		 params.setRoleId(roleid);
		 params.setRoleLevel(level);
		 params.setRoleName(rolename);
		 params.setServerId(servid);
		 params.setServerName(servname);
		 params.setVip(vip);
		 params.setPayNotifyUrl(notifyUrl);
		 params.setOrderID(cpOrderId);


		 payParams = params;
		 launchPay();		
	}

	public void initCallbacks() {
		callback = new SdkCallback();
	}

	/**
	 * The numeric codes from the U8 platform are mapped as follows: 1 and 2 give init success and
	 * failure, 4 and 5 login success and failure, 10 pay success, 11 and 34 pay failure, 33 pay
	 * cancel. Any other code is ignored.
	 */
	public void init2() {	     
		// result codes are the numeric values reported by the U8 platform
		U8Platform.getInstance().init(SdkCore.activity,
			new U8InitListener() {  
				@Override  
				public void onInitResult(int code, String msg) {  
					switch (code) {  
						case 1:
							// 初始化成功                    
							callback.onInitSuccess();   
							break;                	
						case 2:
							// 初始化失败                   
							callback.onInitFailed();   
							break;                	
						default:
							break;
					} 
				}  
				@Override 
				public void onLoginResult(int code, UToken token) {  
					switch (code) {                
					case 4:
						callback.onLoginSuccess();
						break;                
					case 5:
						callback.onLoginFailed();
						break;    
					default:
						break;					
					}  
				}  

				@Override  
				public void onPayResult(int code, String msg) {  
					switch (code) {  
						case 10:
							// 用户支付成功        
							callback.onPaySuccess();
							break;
						case 11:
							// 用户支付失败                  
							callback.onPayFailed();
							break;
						case 33:
							callback.onPayCancel();
							break;
						case 34:
							// 用户支付失败                  
							callback.onPayFailed();
							break;
						default:
							break;
					}  
				}
				
				@Override
				public void onLogout() {
					callback.onLogout();
				}

				@Override
				public void onSwitchAccount(UToken token) {
					// The UToken is dropped and null is passed, so the switchAccount message
					// carries an empty token object.
					callback.onSwitchAccount(null);
				}              
			});
	
	}
	
	public void setExtra(String cateString) {
	}
	
	/**
	 * The cached login result is removed before the platform logout, so getLoginResult returns
	 * code -2 from then on.
	 */
	public void logout2() {
		Log.d("JNI_GameSdk", "logout calling...");
		
		activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	DataCache.getInstance().remove("loginRet");
	            	U8Platform.getInstance().logout();
	            }
	        });
		
	}

	public void setSid(String token) {
		sid = token;
	}
	
	public void login2() {
		activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	U8Platform.getInstance().login(SdkCore.activity);
	            }
	        });
	}
	
	public void switchAccount() {
		activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	U8Platform.getInstance().switchLogin();
	            }
	        });
	}

	public void onAccountId(String jsonStr) {
		try {
			JSONObject root = new JSONObject(jsonStr);  		
			root.getString("accountid");	
			
		} catch (JSONException e) {
		}

	}
	
	
	public String getChannelId() {
		return "";
	}	
	
	public String getAppId(){
		return "";
	}
	
	public String getSdkName(){
		return "";
	}
	
	public String getSdkVersion(){
		return "";
	}
	
	public void exitActivity(){
		if(activity != null){
			activity.finish();
		}
	}

	
	/**
	 * On game exit, onExit gets "1", which makes it terminate the game with true.
	 */
	public void exitGame(){
		Log.d("JNI_GameSdk", "exitSDK calling...");
		U8Platform.getInstance().exitSDK(new U8ExitListener() {					
			@Override
			public void onGameExit() {
				callback.onExit("1");
 			}					
		});		
	}
	
	public String getSid() {
		Log.d("JNI_GameSdk", "getSid calling...");		
		return sid;
	}
	
	// 状态 
	public int getLoginStatus() {			
		// Returns 0 when a non-empty sid is held and -1 when it is null or "".
		return getSid() != null && !"".equals(getSid()) ? 0 : -1;
	}	

	
	public void onSaveInstanceState(Bundle outState) {
	}

	public void onRestoreInstanceState(Bundle savedInstanceState) {
	}

	public void setUserInfo(String para) {
	}

	/**
	 * The lifecycle methods below forward each activity event to U8SDK unchanged.
	 */
	public void onDestroy() {
		U8SDK.getInstance().onDestroy();
	}

	public void onStart() {
		U8SDK.getInstance().onStart();
	}

	public void onStop() {
		U8SDK.getInstance().onStop();
	}

	public void onResume() {
		U8SDK.getInstance().onResume();
	}

	public void onPause() {
		U8SDK.getInstance().onPause();
	}

	public void onRestart() {
		U8SDK.getInstance().onRestart();
	}

	public void onNewIntent(Intent intent) {
		U8SDK.getInstance().onNewIntent(intent);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		U8SDK.getInstance().onActivityResult(requestCode, resultCode, data);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		U8SDK.getInstance().onConfigurationChanged(newConfig);
	}

}
