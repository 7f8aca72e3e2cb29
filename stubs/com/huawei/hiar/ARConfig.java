/*
 * Stand-in for the AR engine SDK, which drives the phone's camera and AR service and can't be had
 * here. It holds only the members that JNIAR calls.
 */
package com.huawei.hiar;

public class ARConfig {
	final ARSession mSession;

	public ARConfig(ARSession session) {
		mSession = session;
	}
}
