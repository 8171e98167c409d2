/*
 * A singleton that runs uploads and downloads on new threads through HttpUploader and reports
 * progress and outcome to native code through onUpload and onDownload. Upload checks only that the
 * path and URL are non-empty: it returns an error code at once if either is empty, and otherwise
 * returns 0 once the thread has started. Every later result arrives as a callback. Both directions
 * report progress as a truncated percentage and finish with 100 for success or a negative error
 * code.
 */
package org.cocos2dx.extensions.speech;

import android.util.Log;

import com.miratra.HttpUploader;
import com.miratra.ProgressCallback;
import com.miratra.UploadFile;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class SpeechHttpEngineJava {
	/**
	 * Upload error codes count down from -1000, so UPLOAD_ERROR_FILE is -1007; codes from the
	 * server are reported negated instead.
	 */
	public static int UPLOAD_NOERROR = 0;
	public static int UPLOAD_BASEERROR = -1000;
	public static int UPLOAD_ERROR = UPLOAD_BASEERROR-1;
	public static int UPLOAD_ERROR_ACCESS = UPLOAD_BASEERROR-2;
	public static int UPLOAD_ERROR_DIR = UPLOAD_BASEERROR-3;
	public static int UPLOAD_ERROR_OPEN = UPLOAD_BASEERROR-4;
	public static int UPLOAD_ERROR_SMALL = UPLOAD_BASEERROR-5;
	public static int UPLOAD_ERROR_URL = UPLOAD_BASEERROR-6;
	public static int UPLOAD_ERROR_FILE = UPLOAD_BASEERROR-7;
	public static int UPLOAD_SUCCEED = 100;

	public static int DOWNLOAD_NOERROR = 0;
	public static int DOWNLOAD_ERROR = -1;
	public static int DOWNLOAD_SUCCEED = 100;

	static String logTag = "SpeechHttpEngineJava";
	static SpeechHttpEngineJava instance = null;

	public static synchronized SpeechHttpEngineJava getInstance() {
		if (instance == null)
			instance = new SpeechHttpEngineJava();
		return instance;
	}

	public static int static_upload(final String pszFilePath, final String pszUrl, final int timeout) {
		return getInstance().upload(pszFilePath, pszUrl, timeout);
	}

	public static int static_download(final String pszUrl,final String pszFilePath, final int timeout) {
		return getInstance().download(pszUrl, pszFilePath, timeout);
	}

	public int upload(final String pszFilePath, final String pszUrl, final int timeout) {
		Log.d(logTag, "upload " + pszFilePath +","+pszUrl);
		Cocos2dxHelper.LogToEngine(logTag+" upload: "+pszFilePath+", "+pszUrl);
		int code = 0;
		// An empty path is reported as UPLOAD_ERROR_SMALL (-1005) and an empty URL as
		// UPLOAD_ERROR_URL (-1006), and no thread starts in either case.
		if(pszFilePath.length()<=0)
			code = UPLOAD_ERROR_SMALL;
		else if(pszUrl.length()<=0)
			code = UPLOAD_ERROR_URL;
		else
		{
			Thread thread = new Thread() {
				@Override
				public void run() {
					// Stays at UPLOAD_BASEERROR (-1000) when the response is null or empty, is not
					// JSON, or lacks a readable data or code field.
					int codes = UPLOAD_BASEERROR;

					UploadFile srcFile = new UploadFile(pszFilePath);
					ProgressCallback progCB = new ProgressCallback() {
						@Override
						public boolean shouldContinue(int written, int total) {
							// The percentage is truncated from the byte counts, so 1500 of 4000
							// gives 37; returning true means the transfer is never cancelled here.
							int progress = (int) (100.0 * written / total);
							SpeechHttpEngineJava.getInstance().onUpload(pszFilePath, progress,"");
							return true;
						}
					};
					String result = HttpUploader.uploadFile(pszUrl, false, srcFile, progCB, timeout);

					String data = "";

					if(result!=null && !result.isEmpty())
					{
						try {
							JSONObject j = new JSONObject(result);
							data = j.getString("data");
							codes = j.getInt("code");
						} catch (JSONException e) {
						}

						// positive server codes are reported as negative errors
						if(codes>0)
							codes = -codes;
					}

					// Only a server code of exactly 0 succeeds and passes data to onUpload with
					// UPLOAD_SUCCEED; a server code of 3, for example, arrives as -3 with empty
					// data.
					if(codes==0)
						SpeechHttpEngineJava.getInstance().onUpload(pszFilePath, UPLOAD_SUCCEED, data);
					else
						SpeechHttpEngineJava.getInstance().onUpload(pszFilePath, codes, "");

					Log.d(logTag, "uploadAudio result:" + (result==null?"":result));
					Cocos2dxHelper.LogToEngine(logTag+"uploadAudio result:" + (result == null ? "" : result));
				}
			};

			Cocos2dxHelper.LogToEngine(logTag+" upload start");
			thread.start();
			Cocos2dxHelper.LogToEngine(logTag+" upload start end");
		}
		return code;
	}

	/**
	 * No argument checks and always returns 0. The result comes only through onDownload, based on
	 * the boolean from downloadFile.
	 */
	public int download(final String pszUrl, final String pszFilePath, final int timeout) {
		Log.d(logTag, "download " + pszUrl +","+pszFilePath);
		Cocos2dxHelper.LogToEngine(logTag+" download "+pszUrl+","+pszFilePath);
		Thread thread = new Thread() {
			@Override
			public void run() {
				ProgressCallback progCB = new ProgressCallback() {
					@Override
					public boolean shouldContinue(int written, int total) {
						int progress = (int) (100.0 * written / total);
						SpeechHttpEngineJava.getInstance().onDownload(pszUrl, progress);
						return true;
					}
				};
				// Progress callbacks and the final result are keyed by the URL, not by the
				// destination path.
				boolean success = HttpUploader.downloadFile(pszUrl, pszFilePath, progCB, timeout);

				if(success)
					SpeechHttpEngineJava.getInstance().onDownload(pszUrl, DOWNLOAD_SUCCEED);
				else
					SpeechHttpEngineJava.getInstance().onDownload(pszUrl, DOWNLOAD_ERROR);

				Log.d(logTag, "download result="+pszUrl +","+pszFilePath+","+success);
				Cocos2dxHelper.LogToEngine(logTag+" download result="+pszUrl +","+pszFilePath+","+success);
			}
		};

		Cocos2dxHelper.LogToEngine(logTag+" download start");
		thread.start();
		Cocos2dxHelper.LogToEngine(logTag+" download start end");

		return 0;
	}

	/**
	 * These callbacks run on the worker thread that made the call, not on the thread that called
	 * upload or download.
	 */
	public native void onUpload(String path, int progress, String data);
	public native void onDownload(String path, int progress);
}
