/*
 * Stand-in for the zwx H5 pay library's order check, which can't be had here. Every order is
 * unpaid: checkState answers "NOTPAY" unless a test set another state with setState.
 */
package com.zwxpay.android.h5_library.manager;

import android.content.Context;

public class CheckOderManager {
	private static volatile String state = "NOTPAY";

	public interface QueryPayListener {
		void getPayState(String state);
	}

	/** For tests: the state that the next checks answer. */
	public static void setState(String newState) {
		state = newState;
	}

	public void checkState(Context context, String prepayId, QueryPayListener listener) {
		listener.getPayState(state);
	}
}
