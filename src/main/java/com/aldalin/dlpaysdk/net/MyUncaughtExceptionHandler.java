/*
 * Reports an uncaught exception to the crash-log endpoint, then hands it to the handler that was
 * the default when this one was constructed. The stack trace is Base64-encoded and URL-encoded,
 * then appended with app and device fields as a query string to UrlConstant.EXC_URL.
 * AppUtil.sendData sends it on a separate thread, and the crashing thread waits for that with
 * join. The constructor captures whatever default handler is set at that moment, so the chained
 * handler is the one in place before this is installed.
 */
package com.aldalin.dlpaysdk.net;

import android.content.Context;

import com.aldalin.dlpaysdk.activity.DLPayManager;
import com.aldalin.dlpaysdk.javabase64.Base64Utils;
import com.aldalin.dlpaysdk.util.AppUtil;

import java.net.URLEncoder;

public class MyUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Supplies the package name and device id for the report.
	 */
	private Context mContext = null;
	/**
	 * 系统默认的UncaughtException处理类
	 */
	private Thread.UncaughtExceptionHandler exceptionHandler;

	/**
	 * 构造函数. 取得系统默认的异常处理器.
	 */
	public MyUncaughtExceptionHandler(Context ctx) {
		// 获取系统默认的UncaughtException处理器
		exceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
		mContext = ctx;
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	@Override
	public void uncaughtException(Thread thread, final Throwable exception) {
		// Any failure while building or sending the report, including an interrupted join, is
		// swallowed, so the finally block still forwards the exception. getBytes uses the platform
		// default charset.
		try {
			// 在后台线程上报异常信息
			// Base64 里的 + 和 / 经 URL 编码后才能原样到达服务器
			final String stack = URLEncoder.encode(
					Base64Utils.encode(ExcDetail.getStackTraceAsString(exception).getBytes()), "utf-8");
			Thread report = new Thread(new Runnable() {
				@Override
				public void run() {
					StringBuilder sb = new StringBuilder(UrlConstant.EXC_URL);
					sb.append("version=").append(DLPayManager.version)
					  .append("&appId=").append(DLPayManager.getAppID())
					  .append("&pkgName=").append(AppUtil.getPkgName(mContext))
	                  .append("&mobileModel=").append(AppUtil.getModel())
	                  .append("&systemType=").append(AppUtil.getBrand())
	                  .append("&systemVersion=").append(AppUtil.getVersion())
					  .append("&ExceptionInfo=").append(exception.getClass().getName())
					  .append("&ExceptionStack=").append(stack)
					  .append("&deviceId=").append(AppUtil.getIMEI(mContext));
					
					String url = sb.toString();
					AppUtil.sendData(url);
				}
			});
			report.start();
			// 等上报发完再交给原有的处理器，它会随即结束进程
			report.join();
		} catch (Throwable t) {
		} finally {
			// 调用原有的异常处理器处理
			exceptionHandler.uncaughtException(thread, exception);
		}
	}
}
