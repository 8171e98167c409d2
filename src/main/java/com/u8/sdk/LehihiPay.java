/*
 * Answers method-support queries from a one-entry name list and forwards each payment together
 * with the activity held since construction.
 */
package com.u8.sdk;

import android.app.Activity;

import com.u8.sdk.utils.Arrays;

/**
 * Implements IPay by delegating to the LehihiSDK singleton.
 */
public class LehihiPay implements IPay {
	private String[] supportedMethods = {"pay"};
	private Activity context;

	public LehihiPay(Activity context) {
		this.context = context;
	}

	@Override
	public boolean isSupportMethod(String methodName) {
		return Arrays.contain(this.supportedMethods, methodName);
	}

	@Override
	public void pay(PayParams data) {
		LehihiSDK.getInstance().pay(data, context);
	}
}
