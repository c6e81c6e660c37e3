/*
 * Runs HTTP requests on background threads and reports each outcome back through this Handler's
 * message queue, so subclasses override the onHttp callbacks to receive results on the handler's
 * looper thread. A caller invokes getHttpsResponse or postHttp. These first store the Context and
 * check connectivity; when offline they show a settings dialog and stop. Otherwise a
 * RequestRunnable or PostHttpRunnable posts RESPONSE_START, performs the request, and then posts a
 * success, failure or error message whose obj holds the reply text or an error string. Cookies
 * from replies go into the "http" SharedPreferences file, and a cashUrl from decrypted replies is
 * kept statically for getUrls.
 */
package com.aldalin.dlpaysdk.net;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.aldalin.dlpaysdk.encryutil.RSAUtil;
import com.aldalin.dlpaysdk.javabase64.Base64Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONObject;

public class HttpsHandler extends Handler
{
	private SharedPreferences cookiePreferences;
	/**
	 * Shared by all instances. It stays null until a RequestRunnable reply carries cashUrl, and
	 * then each such reply overwrites it. A reply without the field leaves the previous value in
	 * place.
	 */
	private static String cashUrl = null;
	
	public static String getUrls()
	{
		return cashUrl;
	}

	public static final String TAG = HttpsHandler.class.getSimpleName();

	public HttpsHandler()
	{
	}

	/**
	 * Values for Message.what. handleMessage has cases for 0, 1, 2, 3, 6 and 7; any other value,
	 * including 4 and 5, reaches the default branch and throws.
	 */
	public static final int RESPONSE_SUCCESS = 0;
	public static final int RESPONSE_START = 1;
	public static final int RESPONSE_ERROR = 2;
	public static final int RESPONSE_FAILURE = 3;
	public static final int RESPONSE_CONNECT_TIMEOUT = 4;
	public static final int RESPONSE_RECEIVE_TIMEOUT = 5;
	public static final int RESPONSE_LOGINOUT = 6;
	public static final int RESPONSE_SUCCESSES = 7;

	/**
	 * These share the values 5 and 6 with RESPONSE_RECEIVE_TIMEOUT and RESPONSE_LOGINOUT, so a
	 * message's what cannot tell them apart.
	 */
	public static final int NOTLOGIN = 5;
	public static final int NETERROR = 6;

	public static final int REQUEST_DEFAULT = 0;
	public static final int REQUEST_GET_MSG = 1;
	public static final int REQUEST_REGISTER = 2;

	/**
	 * Holds only the thread started with isShow true.
	 */
	private Thread thread;
	/**
	 * Set only by the five-argument getHttpsResponse. Either button of the no-network dialog
	 * dismisses it and clears it.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Always the Context of the most recent request call. Worker threads later use it in
	 * saveCookie and getCookei.
	 */
	private Context ctx;

	public void onHttpStart(Message msg)
	{
	}

	@Override
	public void handleMessage(Message msg)
	{
		switch (msg.what)
		{
			case RESPONSE_SUCCESS:
				onHttpSuccess(msg);
				break;
			case RESPONSE_SUCCESSES:
				onHttpSuccesses(msg);
				break;
			case RESPONSE_FAILURE:
				onHttpFailure(msg);
				break;
			case RESPONSE_ERROR:
				onHttpError(msg);
				break;
			case RESPONSE_START:
				onHttpStart(msg);
				break;
			case RESPONSE_LOGINOUT:
				onHttpSessionTimeOut(msg);
				break;
			default:
				throw new IllegalArgumentException("网络通信错误");
		}
	}

	/**
	 * Returns true when isConnect reports a connected network. Otherwise it shows a dialog
	 * offering the system settings screen or cancel, and returns false so the caller starts no
	 * thread. Both buttons dismiss any loading dialog, because no request will follow to end it.
	 */
	private boolean checkNet()
	{
		boolean flag = false;
		if (isConnect(ctx))
			flag = true;

		if (!flag)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage("亲，没有网络哦");
			builder.setTitle("温馨提示");
			builder.setPositiveButton("设置", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					// 跳转到系统设置界面
					Intent intent = new Intent(Settings.ACTION_SETTINGS);
					ctx.startActivity(intent);
	                if(loadingDialog!=null){
	            		loadingDialog.dismiss();
	            		loadingDialog = null;
	            	}
				}
			});

			builder.setNegativeButton(ctx.getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
					if(loadingDialog!=null){
	            		loadingDialog.dismiss();
	            		loadingDialog = null;
	            	}
				}
			});
			builder.create().show();
		}
		return flag;
	}

	/**
	 * Returns true only when the active network exists, reports isConnected, and is in state
	 * CONNECTED. A missing ConnectivityManager or any exception gives false.
	 */
	private boolean isConnect(Context context)
	{
		// 获取手机所有连接管理对象（包括对wi-fi,net等连接的管理）
		try
		{
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connectivity == null)
			{
				return false;
			}
			else
			{
				// 获取网络连接管理的对象
				NetworkInfo info = connectivity.getActiveNetworkInfo();
				if (info == null || !info.isConnected())
				{
					return false;
				}
				else
				{

					if (info.getState() == NetworkInfo.State.CONNECTED)
					{
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.v("error", e.toString());
		}
		return false;
	}

	/**
	 * Callback method that is called on an unsuccessful execution of an
	 * HttpClient request.
	 * 
	 * @param msg
	 *            Message, whose obj property will be filled with the string
	 *            response
	 */
	public void onHttpFailure(Message msg)
	{
		// The base behaviour toasts only for a null message. RequestRunnable sends FAILURE with
		// the decrypted reply when its respCode is neither "200" nor "1000".
		if (msg == null)
		{
			Toast.makeText(ctx, "网络通信错误", Toast.LENGTH_SHORT).show();
		}
		if (msg == null)
		{
			return;
		}

	}

	public void onHttpError(Message msg)
	{
	}

	public void onHttpSuccess(Message msg)
	{
	}

	public void onHttpSuccesses(Message msg) {}

	public void onHttpSessionTimeOut(Message msg)
	{
		if (msg == null)
		{
			return;
		}
	}

	/**
	 * URL-encodes requeststr in UTF-8 before sending, so the body is form-encoded text; for
	 * example "a b" becomes "a+b". The Runnable gets arg1 0. An encoding exception is only logged,
	 * and no message is sent.
	 */
	public void getHttpsResponse(Context ctx, String url, String requeststr)
	{
		this.ctx = ctx;
		if (!checkNet())
			return;

		try
		{
			requeststr = java.net.URLEncoder.encode(requeststr, "utf-8");

			new Thread(new RequestRunnable(url, requeststr)).start();
		}
		catch (UnsupportedEncodingException e)
		{
			if (Log.isLoggable(TAG, Log.DEBUG))
			{
				Log.d(TAG, "UnsupportedEncodingException", e);
			}
		}
	}

	/**
	 * Unlike the three-argument overload, this sends requeststr unencoded. A true isShow gives
	 * arg1 0 and keeps the thread in the thread field; false gives arg1 1, so callbacks can tell
	 * the two apart by msg.arg1. A null isShow throws on unboxing.
	 */
	public void getHttpsResponse(Context ctx, String url, String requeststr, Boolean isShow, ProgressDialog loadingdialog)
	{
		this.ctx = ctx;
		this.loadingDialog = loadingdialog;
		if (!checkNet())
			return;

		if (isShow)
		{
			thread = new Thread(new RequestRunnable(url, requeststr, 0));
			thread.start();
		}
		else
		{
			new Thread(new RequestRunnable(url, requeststr, 1)).start();
		}
	}

	/**
	 * post方式http请求
	 */

	public void postHttp(Context ctx, String url, String requeststr, File file1, File file2, File file3)
	{
		this.ctx = ctx;
		if (!checkNet())
			return;

		try
		{
			// Encodes the request text like the three-argument getHttpsResponse. Any of the three
			// files may be null and is then left out of the form.
			requeststr = java.net.URLEncoder.encode(requeststr, "utf-8");

			new Thread(new PostHttpRunnable(url, requeststr, file1, file2, file3)).start();
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Posts requeststr as a multipart form through the client from HttpClientHelper. arg1 is never
	 * set by these constructors, so it stays 0. Only status 200 yields RESPONSE_SUCCESS, with the
	 * raw body joined line by line and its line breaks dropped.
	 */
	private class PostHttpRunnable implements Runnable
	{

		private String url = null;
		private int arg1 = 0;
		private String requeststr = null;

		private File file1 = null;
		private File file2 = null;
		private File file3 = null;

		public PostHttpRunnable()
		{
			super();
		}

		public PostHttpRunnable(String url, String requeststr, File file1, File file2, File file3)
		{
			super();
			this.url = url;
			this.requeststr = requeststr;
			this.file1 = file1;
			this.file2 = file2;
			this.file3 = file3;
		}

		private String getLocalCookies()
		{
			String cook = getCookei();
			if (cook == null)
			{
				cook = "";
			}
			return cook;
		}

		private void setLocalCookies(HttpURLConnection httpCon)
		{
			Map<String, List<String>> headers = httpCon.getHeaderFields();

			List<String> setCookies = headers.get("Set-Cookie");

			if (setCookies != null && setCookies.size() > 0)
			{
				{
					for (String cookie : setCookies)
					{
						saveCookie(cookie);
					}
				}
			}
		}

		@Override
		public void run()
		{
			Message msg = obtainMessage(RESPONSE_START);
			msg.arg1 = arg1;
			msg.obj = "";
			sendMessage(msg);

			try
			{

				HttpPost post = new HttpPost(url);
				// 请求串和文件以 multipart 表单发出
				MultipartEntity form = new MultipartEntity();
				form.addPart("requeststr", new StringBody(requeststr, Charset.forName("utf-8")));
				// Parts are named by array position, so file3 is still sent as file3 even when
				// file1 or file2 is null.
				File[] files = { file1, file2, file3 };
				for (int i = 0; i < files.length; i++)
				{
					if (files[i] != null)
					{
						form.addPart("file" + (i + 1), new FileBody(files[i]));
					}
				}
				post.setEntity(form);
				HttpClient client = HttpClientHelper.getHttpClient();
				HttpResponse response = client.execute(post);

				int statusCode = response.getStatusLine().getStatusCode();
				StringBuilder str = new StringBuilder();
				if (statusCode == HttpStatus.SC_OK)
				{

					HttpEntity entity = response.getEntity();
					if (entity != null)
					{
						InputStream is = entity.getContent();
						// InputStreamReader without a charset decodes with the platform default
						// charset.
						BufferedReader reader = new BufferedReader(new InputStreamReader(is));
						String line;
						while ((line = reader.readLine()) != null)
						{
							str.append(line);
						}
					}
					msg = obtainMessage(RESPONSE_SUCCESS);
					msg.arg1 = arg1;
					msg.obj = str.toString();
					sendMessage(msg);
				}
				else
				{
					msg = obtainMessage(RESPONSE_ERROR);
					msg.obj = "系统维护中, 请稍后重试";
					sendMessage(msg);
				}
				// Aborting after the body is read releases the request's connection. An exception
				// jumps past this step.
				post.abort();
			}
			catch (Exception e)
			{
				if (Log.isLoggable(TAG, Log.DEBUG))
				{
					Log.d(TAG, "NetworkErrorException", e);
				}
				// Error messages leave arg1 at the default 0 from obtainMessage, whatever this
				// Runnable's arg1 is.
				msg = obtainMessage(RESPONSE_ERROR);
				msg.obj = "网络通信错误";
				sendMessage(msg);
			}
		}
	}

	/**
	 * Sends requeststr as a UTF-8 POST body with 60-second connect and read timeouts. It then
	 * Base64-decodes the reply, decrypts it with UrlConstant.PUBLIC_KEY, parses it as JSON and
	 * routes it by respCode.
	 */
	private class RequestRunnable implements Runnable
	{

		private String url;
		private String requeststr;
		private int arg1 = 0;

		public RequestRunnable(String url, String requeststr)
		{
			super();
			this.url = url;
			this.requeststr = requeststr;
		}

		public RequestRunnable(String url, String requeststr, int arg1)
		{
			super();
			this.url = url;
			this.arg1 = arg1;
			this.requeststr = requeststr;
		}

		/**
		 * The cast also succeeds for https URLs, because openConnection returns an
		 * HttpsURLConnection there, and that subclass keeps the platform's default socket factory.
		 */
		private HttpURLConnection initHttp(String requestUrl) throws NoSuchAlgorithmException, KeyManagementException,
				IOException
		{

			URL requestURL = new URL(requestUrl);
			HttpURLConnection connHttp = (HttpURLConnection) requestURL.openConnection();
			return connHttp;
		}

		/**
		 * Passing null key and trust managers to SSLContext.init makes the context use the
		 * platform defaults.
		 */
		private HttpsURLConnection initHttps(String requestUrl) throws NoSuchAlgorithmException, KeyManagementException,
				IOException
		{

			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			URL requestURL = new URL(requestUrl);
			HttpsURLConnection connHttps = (HttpsURLConnection) requestURL.openConnection();
			connHttps.setSSLSocketFactory(sc.getSocketFactory());
			return connHttps;
		}

		private String getLocalCookies()
		{
			String cook = getCookei();
			if (cook == null)
			{
				cook = "";
			}
			return cook;
		}

		private void setLocalCookies(HttpURLConnection httpCon)
		{
			Map<String, List<String>> headers = httpCon.getHeaderFields();

			List<String> setCookies = headers.get("Set-Cookie");

			if (setCookies != null && setCookies.size() > 0)
			{
				{
					for (String cookie : setCookies)
					{
						saveCookie(cookie);
					}
				}
			}
		}

		@Override
		public void run()
		{

			// RESPONSE_START always goes out first, so onHttpStart runs before any result
			// callback.
			Message msg = obtainMessage(RESPONSE_START);
			msg.arg1 = arg1;
			msg.obj = "";
			sendMessage(msg);

			try
			{
				HttpURLConnection conn = initHttp(url);
				conn.setDoInput(true);
				conn.setDoOutput(true);
				conn.setUseCaches(false);
				conn.setRequestMethod("POST");
				int connectTimeout = 60000;
				int readTimeout = 60000;
				conn.setConnectTimeout(connectTimeout);
				conn.setReadTimeout(readTimeout);
				conn.setRequestProperty("Content-Type", "application/json");

				conn.connect();

				DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

				System.err.println(requeststr);

				byte[] outputInBytes = requeststr.getBytes("utf-8");
				dos.write(outputInBytes, 0, outputInBytes.length);

				dos.flush();
				dos.close();
				int responseCode = conn.getResponseCode();

				if (responseCode == HttpURLConnection.HTTP_OK)
				{
					BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuilder str = new StringBuilder();

					String line;
					while ((line = reader.readLine()) != null)
					{
						str.append(line);
					}

					// readLine drops line breaks, so a Base64 reply split across lines still joins
					// into one string. The decrypted bytes become a String in the platform default
					// charset.
					String strdecrypt = new String(RSAUtil.decryptByPublicKey(Base64Utils.decode(str.toString()), UrlConstant.PUBLIC_KEY));

					JSONObject json = new JSONObject(strdecrypt);

					try
					{
						// Read inside its own try, so a reply without cashUrl keeps the earlier
						// value and is still routed.
						cashUrl = json.getString("cashUrl").trim();
					}
					catch (Exception e)
					{
					}
					// Cookies are saved only for HTTP 200 replies that decrypted and parsed; an
					// earlier exception skips this.
					setLocalCookies(conn);
					// respCode "1000" yields RESPONSE_SUCCESSES and "200" yields RESPONSE_SUCCESS,
					// both carrying the decrypted JSON text. Any other code goes to
					// RESPONSE_FAILURE. A missing respCode throws JSONException, which the outer
					// catch turns into RESPONSE_ERROR.
					if (json.getString("respCode").trim().equals("200") || (json.getString("respCode").trim().equals("1000")))
					{
						if (json.getString("respCode").trim().equals("1000"))
						{
							msg = obtainMessage(RESPONSE_SUCCESSES);
							msg.arg1 = arg1;
							msg.obj = strdecrypt;
							sendMessage(msg);
						}
						else
						{
							msg = obtainMessage(RESPONSE_SUCCESS);
							msg.arg1 = arg1;
							msg.obj = strdecrypt;
							sendMessage(msg);
						}
					}
					else
					{
						msg = obtainMessage(RESPONSE_FAILURE);
						msg.arg1 = arg1;
						msg.obj = strdecrypt;
						sendMessage(msg);
					}

				}
				else
				{
					if (Log.isLoggable(TAG, Log.DEBUG))
					{
						Log.d(TAG, "responseCode" + responseCode);
					}
					// Reached for any HTTP status other than 200; the body is not read.
					msg = obtainMessage(RESPONSE_ERROR);
					msg.obj = "系统维护中, 请稍后重试";
					sendMessage(msg);
				}

			}
			catch (Exception e)
			{
				if (Log.isLoggable(TAG, Log.DEBUG))
				{
					Log.d(TAG, "NetworkErrorException", e);
				}
				// Catches network failures as well as Base64, decryption and JSON errors, all
				// reported with the same text.
				msg = obtainMessage(RESPONSE_ERROR);
				msg.obj = "网络通信错误";
				sendMessage(msg);
			}

		}

	}

	/**
	 * Every call overwrites the single key cookei. When a reply has several Set-Cookie headers,
	 * only the last one processed is kept. ctx must already be set.
	 */
	public void saveCookie(String cookie)
	{
		cookiePreferences = ctx.getSharedPreferences("http", Context.MODE_PRIVATE);

		SharedPreferences.Editor cookiePrefencesEditor = cookiePreferences.edit();
		cookiePrefencesEditor.putString("cookei", cookie);
		cookiePrefencesEditor.commit();
	}

	/**
	 * Returns the stored value, or the empty default when nothing has been saved, so
	 * getLocalCookies gets null only if the stored value itself is null.
	 */
	public String getCookei()
	{
		SharedPreferences it = ctx.getSharedPreferences("http", Context.MODE_PRIVATE);
		return it.getString("cookei", "");
	}

}
