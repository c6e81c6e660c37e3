/*
 * Callback with one method, wxCancel, which takes no arguments and returns nothing.
 */
package com.aldalin.dlpaysdk.callback;

public interface WXCancelCallback {
	 /**
     * 回调接口
     */
    void wxCancel();
}
