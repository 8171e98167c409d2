/*
 * Implements the U8 IUser plugin by delegating login, switchLogin, logout and exit to the
 * LehihiSDK singleton, which this constructor initializes. submitExtraData also reports server and
 * role data to the U8 server with an HTTP GET on a background AsyncTask. Several interface methods
 * have empty bodies.
 */
package com.u8.sdk;

import android.app.Activity;
import android.os.AsyncTask;

import com.u8.sdk.log.Log;
import com.u8.sdk.utils.Arrays;
import com.u8.sdk.utils.U8HttpUtils;

import java.util.HashMap;
import java.util.Map;

public class LehihiUser implements IUser {
	/**
	 * isSupportMethod answers from this list only, so methods missing from it report false even
	 * though they exist below.
	 */
	private String[] supportedMethods = {"login", "switchLogin",
            "submitExtraData","showAccountCenter", "logout", "exit"};

	/**
	 * LehihiSDK takes its activity from U8SDK, not from the context argument.
	 */
	public LehihiUser(Activity context) {
		LehihiSDK.getInstance().initSDK(U8SDK.getInstance().getSDKParams());
	}

	@Override
	public boolean isSupportMethod(String methodName) {
        return Arrays.contain(this.supportedMethods, methodName);
	}

	@Override
	public void login() {
		LehihiSDK.getInstance().login();
	}

    @Override
    public void loginCustom(String customData) {
    	
    }
    
	@Override
	public void switchLogin() {
		// Switching account runs the same login flow as login, without a logout first.
		LehihiSDK.getInstance().login();
	}

	@Override
	public boolean showAccountCenter() {
		// Returning false tells the caller that no account center was shown.
		return false;
	}

	@Override
	public void logout() {
		LehihiSDK.getInstance().logout();

	}

	@Override
	public void realNameRegister() {

	}

	@Override
	public void submitExtraData(UserExtraData data) {
		// 数据类型3时上报区服角色信息
		if (data.getDataType() == 3){
			final String url = U8SDK.getInstance().getU8ServerURL() + "/user/upserveruser";
			final Map<String, String> params = new HashMap<String, String>();
			params.put("userID", U8SDK.getInstance().getUToken().getUserID()+"");
			params.put("appID", U8SDK.getInstance().getAppID()+"");
			params.put("ServerID", data.getServerID()+"");
			params.put("ServerName", data.getServerName());
			params.put("ServerType", "1");
			params.put("roleID", data.getRoleID());
			params.put("roleName", data.getRoleName());
			params.put("roleLevel", data.getRoleLevel());
			params.put("channelIDA", U8SDK.getInstance().getCurrChannel()+"");
			try{
				// A roleLevel of "1" gives firstLogin "1" and "5" gives "0"; a non-numeric or null
				// level makes parseInt throw, and the catch falls back to "0".
				if(Integer.parseInt(data.getRoleLevel()) > 1){
					params.put("firstLogin", "0");
				}else{
					params.put("firstLogin", "1");
				}
			}catch(Exception e){
				params.put("firstLogin", "0");
			}
			
			// The GET runs in doInBackground, so the network call stays off the calling thread;
			// the response is only logged and never returned to the game.
			SubmitTask task = new SubmitTask(new ISubmitListener() {
				@Override
				public void run() {
					String result = U8HttpUtils.httpGet(url, params);
					Log.e("U8SDK", "result=="+result);
				}
			});
			task.execute();
		}
		
	}

	@Override
	public void queryAntiAddiction() {

	}

	@Override
	public void exit() {
		LehihiSDK.getInstance().exit();
	}

	@Override
	public void postGiftCode(String code) {
		
	}

	interface ISubmitListener{
		void run();
	}
	/**
	 * Inner AsyncTask that runs the listener on a background thread and returns null; with a null
	 * listener it does nothing.
	 */
	class SubmitTask extends AsyncTask<Void, Void, Void>{

		private ISubmitListener runListener;
		
		public SubmitTask(ISubmitListener run){
			runListener = run;
		}
		
		@Override
		protected Void doInBackground(Void... arg) {
			if(runListener != null){
				runListener.run();
			}
			return null;
		}
		
	}
}
