/*
 * Sends an XML body by HTTP POST on a new background thread and delivers the outcome to a
 * caller-supplied callback on the Android main thread. postXmlData calls onStart on the calling
 * thread, then the worker thread opens the connection, writes the body, reads the response and
 * posts a Message whose obj is a two-element array of the callback and either the response text or
 * an exception. The main-looper handler unpacks that array and, by the message's what code, calls
 * onSueccess or onFail. Method, charset and timeouts come from fields shared by every request
 * through the single instance.
 */
package com.jalmetro.nubia.walletservice.network;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.jalmetro.nubia.walletservice.utils.LSLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class Http4Xml {

	private static Http4Xml instance;
	private String TAG  = "Http4Xml";
	private String REQUEST_TYPE = "POST";

	private static String charset = "UTF-8";

	/**
	 * Both timeouts are in milliseconds (10 s each) and are read by each worker thread when it
	 * sets up its connection.
	 */
	private int connectTimeOut = 10000;
	private int readTimeOut = 10000;
	/**
	 * Message codes shared by the worker thread and the handler; they must stay distinct so the
	 * handler's switch picks the right callback method.
	 */
	private static final int HTTP_XML_SUCCESS_WHAT  = 16;
	private static final int HTTP_XML_FAILE_WHAT  = 17;
	/**
	 * All callers share one instance; each request's callback travels in its messages.
	 */
	public static Http4Xml getInstance(){
		if (instance==null){
			instance = new Http4Xml();
		}
		return instance;
	}

	public void postXmlData(final String url, final String xml, final Http4XmlCallback callback){
		// Runs on the caller's thread before the worker starts, so it always comes before
		// onSueccess or onFail.
		callback.onStart();
		// 在子线程中发送POST请求，结果通过handler回到主线程
		new Thread(new Runnable() {
			public void run(){
				
				BufferedOutputStream bos = null;
				BufferedInputStream bis = null;
				ByteArrayOutputStream baos = null;
				URL objUrl = null;
				HttpURLConnection httpConn = null;
				try{
					objUrl = new URL(url);
					httpConn = (HttpURLConnection) objUrl.openConnection();
					httpConn.setRequestMethod(REQUEST_TYPE);
					httpConn.setDoOutput(true);
					httpConn.setDoInput(true);
					httpConn.setConnectTimeout(connectTimeOut);
					httpConn.setReadTimeout(readTimeOut);
					httpConn.setUseCaches(false);
					httpConn.setRequestProperty("Content-type","text/xml");
					httpConn.connect();
					// 有XML数据时写入请求体
					if(null != xml && !"".equals(xml)) {
						bos = new BufferedOutputStream(httpConn.getOutputStream());
						// Encoded with the shared charset field, UTF-8.
						bos.write(xml.getBytes(charset));
						bos.flush();
					}
					LSLog.d(TAG,"doPostSubmit服务器返回的状态码为："+httpConn.getResponseCode());
					// 非200时把状态码作为异常回调
					if(httpConn.getResponseCode() != 200){
						Message msg = new Message();
						// The exception message is only the numeric status code, e.g. "404", so
						// onFail receivers can read the code back from it.
						msg.obj = new Object[]{callback, new Exception(httpConn.getResponseCode()+"")};
						msg.what = HTTP_XML_FAILE_WHAT;
						handler.sendMessage(msg);
						return;
					}
					bis = new BufferedInputStream(httpConn.getInputStream());
					baos = new ByteArrayOutputStream();
					// Copies the response into memory in 8192-byte chunks; read returns -1 at end
					// of stream, ending the loop, and only the first byteread bytes of each chunk
					// are written.
					byte[] contextByte = new byte[8192];
					int byteread=0;
					while((byteread=bis.read(contextByte)) != -1){
						baos.write(contextByte, 0, byteread);
						baos.flush();
					}
					Message msg = new Message();
					// The whole body is decoded at once, so multi-byte characters split across
					// chunk boundaries stay intact.
					msg.obj = new Object[]{callback, new String(baos.toByteArray(), charset)};
					msg.what = HTTP_XML_SUCCESS_WHAT;
					handler.sendMessage(msg);
				}catch(MalformedURLException me){
					LSLog.d(TAG, "doPostSubmit==查看URL是否正确。");
					Log.d(TAG, "doPostSubmit==查看URL是否正确:"+me.getMessage());
					Message msg = new Message();
					msg.obj = new Object[]{callback, me};
					msg.what = HTTP_XML_FAILE_WHAT;
					handler.sendMessage(msg);
				}catch(IOException e){
					LSLog.d(TAG, "doPostSubmit==打开服务器连接失败。url地址是="+objUrl);
					Log.d(TAG, "doPostSubmit==打开服务器连接失败。url地址是="+objUrl+","+e.getMessage());
					Message msg = new Message();
					msg.obj = new Object[]{callback, e};
					msg.what = HTTP_XML_FAILE_WHAT;
					handler.sendMessage(msg);
				}finally{
					if (baos !=null){
						try {
							baos.close();
						} catch (IOException e) {
							LSLog.d(TAG,"内存写入流关闭失败");
						}
					}
					if (bis !=null){
						try {
							bis.close();
						} catch (IOException e) {
							LSLog.d(TAG,"字节缓冲输入流关闭失败");
						}
					}
					if (bos !=null){
						try {
							bos.close();
						} catch (IOException e) {
							LSLog.d(TAG,"字节缓冲输出流关闭失败");
						}
					}
					if (httpConn != null){
						httpConn.disconnect();
					}
				}
			}
		}).start();
	}

	/**
	 * onStart is called on the caller's thread; onSueccess or onFail later arrives on the main
	 * thread.
	 */
	public interface Http4XmlCallback{
		// 回调方法开始
		void onStart();
		// 回调方法成功
		void onSueccess(String backXmlStr);
		// 回调方法异常
		void onFail(Exception e);
	}
	/**
	 * 在主线程中把请求结果分发给回调
	 */
	final Handler handler = new Handler(Looper.getMainLooper()){
		@Override
		public void handleMessage(Message msg) {
			// result[0] is the callback and result[1] the payload, a String or an Exception to
			// match the what code.
			Object[] result = (Object[])msg.obj;
			Http4XmlCallback callback = (Http4XmlCallback)result[0];
			// Any other what code falls through without calling the callback.
			switch(msg.what){
			case HTTP_XML_SUCCESS_WHAT:
				callback.onSueccess((String)result[1]);
				break;
			case HTTP_XML_FAILE_WHAT:
				callback.onFail((Exception)result[1]);
				break;
			}
		}
	};


	
}
