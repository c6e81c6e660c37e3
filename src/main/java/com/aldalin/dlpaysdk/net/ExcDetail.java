/*
 * Exception that carries an integer code and a message. getMessage and toString prepend these as
 * "code:" and "msg:" lines. A separate static helper renders any throwable's stack trace to a
 * string.
 */
package com.aldalin.dlpaysdk.net;

import java.io.PrintWriter;
import java.io.StringWriter;

public class ExcDetail extends Exception {
	protected int errcode = 0;
	protected String errmsg = "";

	private static final long serialVersionUID = 1L;

	public ExcDetail(int code, String msg) {
		super();
		errcode = code;
		errmsg = msg;
	}

	@Override
	public String getMessage() {
		// super() was given no message, so super.getMessage() is null. The result therefore ends
		// with the text "null", for example "code:5\nmsg:x\nnull".
		return "code:" + errcode + "\nmsg:" + errmsg + "\n"
				+ super.getMessage();
	}

	@Override
	public String toString() {
		return "code:" + errcode + "\nmsg:" + errmsg + "\n" + super.toString();
	}

	public static String getStackTraceAsString(Throwable ex) {
		if(ex==null){
			return "";
		}
		StringWriter stringWriter = new StringWriter();
		PrintWriter printWriter = new PrintWriter(stringWriter);
		try {
			ex.printStackTrace(printWriter);
		} finally {
			// Errors while closing are swallowed, so the trace already written is still returned.
			try {
				stringWriter.close();
				printWriter.close();
			} catch (Exception e) {

			}
		}
		return stringWriter.toString();
	}

}
