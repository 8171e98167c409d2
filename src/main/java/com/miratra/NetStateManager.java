/*
 * Keeps a process-wide guess of the network type in the static networkState field, which starts as
 * Mobile. A broadcast receiver updates it on connectivity changes.
 */
package com.miratra;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetStateManager {
	
	private static Context context;
	
	public static NetworkType networkState = NetworkType.Mobile;  
	   
	public enum NetworkType  
    {  
        Mobile, WIFI, NOWAY  
    }
	
	public class NetStateReceive extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			NetStateManager.context = context;
			String action = intent.getAction();
			
			if(ConnectivityManager.CONNECTIVITY_ACTION.equals(action))
			{
				WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				
				WifiInfo info = wm.getConnectionInfo();
				
				boolean isNotconnected = false;
				
				// Wi-Fi counts only when it is enabled and joined to a network (network id not
				// -1). Otherwise the broadcast's no-connectivity extra picks NOWAY or Mobile.
				if(!wm.isWifiEnabled())
				{
					isNotconnected = true;
				}
				else if(-1 == info.getNetworkId())
				{
					isNotconnected = true;
				}
				
				if(isNotconnected)
				{
					// change state
					networkState = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false) ? NetworkType.NOWAY : NetworkType.Mobile;
				}
				else
				{
					networkState = NetworkType.WIFI;
				}
			}
		}
	}
	
}
