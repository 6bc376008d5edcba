package com.valletor.tismartconfig.utils;

import org.json.JSONObject;

/*
 * This interface is used to notify the caller when an mDNS appears in the network
 */
public interface MDnsCallbackInterface {
	/*
	 * The called function will receive information of a newly discovered device in the form of JSON
	 */
	public void onDeviceResolved(JSONObject deviceJSON);
}
