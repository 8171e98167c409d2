/*
 * Sends an HTTP POST with a set timeout and keeps the response body as a buffered stream for one
 * reader. executePost or postBytes must run first; until then downloadToFile returns false and
 * readResponse returns null. The buffer size given at construction is the read chunk for both
 * readers.
 */
package com.miratra;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;

/**
 * Holds one HTTP client and the response of the last post; downloadToFile or readResponse then
 * reads that stored stream, and close releases both.
 */
public class HttpDownloader
{
	public static String logTag = "HttpOperate"; 

	private String		url = "";
	private int			timeout = 0;
	private HttpClient 	httpClient = null;
	/**
	 * The declared body length of the last response. It is -1 before any response and after close,
	 * and negative when the server sent no length.
	 */
	private int 		contentLength = -1; 
	private byte[] 		buffer = null;
	private BufferedInputStream inputStream = null;
	
	/**
	 * timeout, in milliseconds, is applied to both the connection and the socket reads. bufsize
	 * fixes the chunk size for every later read.
	 */
	public HttpDownloader(String u, int bufsize, int timeout)
	{
		url = UrlNormalizer.normalize(u);
		this.timeout = timeout; 
		buffer = new byte[bufsize];
	    if (httpClient == null) {
	        httpClient = new DefaultHttpClient();
	    }
	    // 设置连接超时和 Socket 超时
	    httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, Integer.valueOf(this.timeout) );
	    httpClient.getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, Integer.valueOf(this.timeout) );
	}
	
	/**
	 * Shuts down the client's connection manager as well as closing the stored stream, and resets
	 * the stored length.
	 */
	public void close()
	{
		this.contentLength = -1;
		
		try {
			if (null != inputStream)
				inputStream.close();
			httpClient.getConnectionManager().shutdown();
		} catch (IOException e) {
			e.printStackTrace();
			android.util.Log.d(logTag, "httpclose error");    
		}
	}
		
	/**
	 * 下载文件
	 * @param filePath 需要保存的本地文件路径
	 * @param offset 从哪个位置开始下载
	 * @param info 需要保存下载中间状态的文件存储介质
	 * @param cb 进度回调, 返回false时取消下载
	 * @return true成功，false失败
	 */
	public boolean downloadToFile(String filePath, int offset, JsonFileStore info, ProgressCallback cb)
	{ 
		if (null != inputStream)
		{
			RandomAccessFile raf = null;
		    try { 
		    	raf = new RandomAccessFile(filePath, "rw");
		    } catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			int len = 0;
			boolean cancel = false;
			// The response holds the bytes from offset on, so the file is complete at offset + contentLength.
			int end = offset + contentLength;
			try { 
				// Stops at end even if the stream has more bytes, or early when the
				// stream ends.
				for (; offset < end && (len = inputStream.read(buffer)) != -1 ;)
				{
					// Seeking before each write places every chunk at its absolute position, so a
					// resume at a non-zero offset keeps the bytes already in the file. With offset
					// 1000 and contentLength 5000, chunks land from byte 1000 until offset reaches
					// 6000.
					raf.seek(offset);
					raf.write(buffer, 0, len);
					offset += len;
					// The offset reached is recorded after every chunk, so the saved state never
					// runs ahead of what is in the file.
					if(null != info) 
						info.putAndSave("offset", String.valueOf(offset)); 
					
					if (null != cb)
					{
						// cb gets absolute positions in the file, not counts within this response.
						// Returning false stops the loop and marks the download cancelled.
						boolean bContinue = cb.shouldContinue(offset,end);
						if (!bContinue)
						{
							android.util.Log.d(logTag, "\u53d6\u6d88Http\u4e0b\u8f7d"); 
							cancel = true;
							break;
						}
					}
				}
				
				if (null != cb ) //最后一次回调去通知
					cb.shouldContinue(offset,end);

				raf.close(); 
				// Success needs offset to land exactly on end and no cancel; a stream that ends
				// early leaves offset short. With an unknown length of -1, end is below offset,
				// nothing is read and the result is false.
				if (offset == end && !cancel)
				{ //下载成功
					return true;
				}
				else
				{
					android.util.Log.d(logTag, "\u4e0b\u8f7dHttp\u5931\u8d25"); 
					return false;
				}
		    } catch(IOException e) {
	     		e.printStackTrace();
	     		android.util.Log.d(logTag, "\u4e0b\u8f7dHttp\u5931\u8d25"); 
	     		try { raf.close(); } catch (IOException e2) {}
	     		return false;
	     	}  
		}
		return false;
	}
 
	/**
	 * Runs a prepared POST with a keep-alive header and stores the response length and stream for
	 * the readers. Returns true whenever any response arrives, whatever its status code, and false
	 * on an empty url or any exception.
	 */
	boolean executePost(HttpPost httppost)
    {  	
    	if (url == null || url.length() == 0) 
    		return false;
    	
    	android.util.Log.d(logTag, "httppost url " + url); 
   	 
		try{
			httppost.addHeader("Connection", "Keep-Alive"); 
			HttpResponse response = httpClient.execute(httppost);
			HttpEntity resEntity = response.getEntity(); 
 
			if(resEntity != null) {
				contentLength = (int)resEntity.getContentLength();
				inputStream = new BufferedInputStream(resEntity.getContent());
			}
			return true;
		}catch (UnknownHostException ex){ 
			ex.printStackTrace();
		}catch (IOException e) {  
			e.printStackTrace(); 
		}catch (Exception e) { 
			e.printStackTrace();
		} 
		return false;
    }
	
    /**
     * Works like executePost, but builds the request itself, posting bytes as the body with the
     * given Content-Type.
     */
    boolean postBytes(byte[] bytes, String contentType)
    { 
    	if (url == null || url.length() == 0) 
    		return false;
    	
    	android.util.Log.d(logTag, "httppost url " + url); 
   	 
		try{  
			HttpPost request = new HttpPost(url);
			ByteArrayEntity entity = new ByteArrayEntity(bytes);
			request.addHeader("Connection", "Keep-Alive"); 
			request.addHeader("Content-Type", contentType);
			request.setEntity(entity);
			HttpResponse response = httpClient.execute(request);
			HttpEntity resEntity = response.getEntity(); 
 
			if(resEntity != null) {
				contentLength = (int)resEntity.getContentLength();
				inputStream = new BufferedInputStream(resEntity.getContent());
			}
			return true;
		}catch (UnknownHostException ex){
			ex.printStackTrace();
		}catch (IOException e) { 
			e.printStackTrace();
		}catch (Exception e) { 
			e.printStackTrace();
		} 
		return false;
    }
    
    /**
     * Returns the stored stream's content as text. Returns null when no stream is held, nothing
     * was read or a read fails.
     */
    public String readResponse()
    {
    	if (null != inputStream)
    	{
     		int len = 0;
     		int totallen = 0;
     		String s = null;
     		java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
     		try { 
     			// Reads until the end of the stream, or until one read's last four bytes are CR LF
     			// CR LF. Only the current chunk is checked, so a terminator split across two reads
     			// does not stop the loop.
     			for(;(len = inputStream.read(buffer)) != -1;)
     			{ 
     				totallen += len;
     				bytes.write(buffer, 0, len);
     				// 以 "\r\n\r\n" 结尾时结束读取
     				if (len >= 4 && buffer[len-1] == '\n' && buffer[len-2] == '\r' &&
     					buffer[len-3] == '\n' && buffer[len-4] == '\r')
     				{
     					break;
     				}
     			}     			
     			// The bytes are decoded together, with the platform default charset, so a
     			// character split between two reads stays whole.
     			if (totallen > 0)
     				s = bytes.toString();
     			return s;
     		} catch(IOException e) {
     			e.printStackTrace();
     			android.util.Log.d(logTag, "returnResponse failed. len=" + totallen); 
     		}
    	} 
    	return null;
    } 
}
