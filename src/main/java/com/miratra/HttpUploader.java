/*
 * Uploads a local file in chunks as multipart form posts, and downloads a file through a single
 * form post. uploadFile cuts the file into slices and wraps each one between a file part header
 * and a data part that carries its byte range. It posts each slice through HttpDownloader. When
 * resuming is asked for, it stores the next start offset in a .brk JsonFileStore in the item's
 * directory, so a later call continues from there.
 */
package com.miratra;

import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;

public class HttpUploader {

	static String logTag = "MyHttp";
	
	public static String uploadFile(String url, boolean isRange, UploadFile item,
			ProgressCallback callback, int timeout) {

		File infile = new File(item.getFilePath());
		if (!infile.exists()) {
			// A missing source file also drops any saved progress for it.
			FileUtils.deleteFile(item.getDirectory() + item.getName() + ".brk");
			return "1101,";
		}

		int totalSize = (int) infile.length();
		int startPos = 0;

		// parse url and query
		String urlParts[] = url.split("\\?");
		String realUrl = urlParts[0];
		String query = "";
		// The query after "?" is kept only if it has at least three characters, and it then rides
		// in each chunk's data part.
		if (urlParts.length > 1 && urlParts[1].length() >= 3)
			query = urlParts[1];

		// get previous upload progress
		JsonFileStore jsonObj = null;
		if (isRange) {
			jsonObj = new JsonFileStore(item.getDirectory(), item.getName() + ".brk");
			String sizeStr = jsonObj.get("rangestart");
			if (sizeStr != null)
				startPos = Integer.valueOf(sizeStr);
		}

		// Generate request data buffers
		String head = "------------" + "d29fac75f95d9bd" + "\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\""
				+ FileUtils.getFileName(item.getFilePath()) + "\"\r\n"
				+ "Content-Type: audio/zwa\r\n\r\n";
		byte[] headData = null;
		String dataHead = "\r\n--" + "----------" + "d29fac75f95d9bd"
				+ "\r\nContent-Disposition: form-data; name=\"data\"\r\n" + "\r\n";
		byte[] dataHeadData = null;
		String tail = "\r\n--" + "----------" + "d29fac75f95d9bd" + "--\r\n";
		byte[] tailData = null;
		byte[] valueData = null;
		try {
			headData = head.getBytes("GBK");
			dataHeadData = dataHead.getBytes("GBK");
		} catch (UnsupportedEncodingException e2) {
			e2.printStackTrace();
			return "1102,";
		}

		// Chunks are 64 KiB or a twelfth of the file, whichever is larger. A 600,000-byte file
		// gives 65,536-byte chunks, nine full ones and one of 10,176, while a 1,200,000-byte file
		// gives 100,000-byte chunks.
		int step = 64 * 1024;
		int stepCandidate = totalSize / 12;
		if (stepCandidate >= step)
			step = stepCandidate;

		// Prepare http header to server and context to receive the response
		String boundary = "----------" + "d29fac75f95d9bd";
		String contentType = "multipart/form-data; boundary=" + boundary;

		int currSize = startPos;
		RandomAccessFile in;
		try {
			in = new RandomAccessFile(item.getFilePath(), "r");
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
			return "1103,";
		}

		int isFailed = 0;
		String finalResponse = null;
		while (currSize < totalSize) {
			// The callback sees the progress before each chunk and can stop the upload. The upload
			// then reports failure but keeps the .brk file.
			if (callback != null && !callback.shouldContinue(currSize, totalSize)) {
				isFailed = 1;
				break;
			}

			int curSize;
			// Read, send and receive data
			// getting the difference between total and current fetched file ,
			// so when finish that the request is finished
			int leftSize = totalSize - currSize;
			if (leftSize < step)
				curSize = leftSize;
			else
				curSize = step;

			// add parameters: start, end, total
			int endIndex = currSize + curSize;
			// The end offset is exclusive, so the first chunk of a 600,000-byte file sends
			// "range=0-65536&total=600000".
			String strCurSize = "range=" + String.valueOf(currSize) + "-"
					+ String.valueOf(endIndex) + "&total="
					+ String.valueOf(totalSize);
			if (!query.isEmpty())
				strCurSize += "&" + query;
			strCurSize += tail;
			try {
				tailData = strCurSize.getBytes("GBK");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
				return "1102,";
			}

			// The body is laid out as file part header, file slice, data part header, then the
			// range text followed directly by the closing boundary.
			valueData = new byte[headData.length + curSize + dataHeadData.length + tailData.length];
			System.arraycopy(headData, 0, valueData, 0, headData.length);

			try {
				in.seek(currSize);
				in.read(valueData, headData.length, curSize);
			} catch (IOException e) {
				e.printStackTrace();
				isFailed = 1;
				break;
			}

			System.arraycopy(dataHeadData, 0, valueData, headData.length
					+ curSize, dataHeadData.length);
			System.arraycopy(tailData, 0, valueData, headData.length + curSize
					+ dataHeadData.length, tailData.length);

			// post to server
			HttpDownloader downloader = new HttpDownloader(realUrl, 1024, timeout);
			boolean postSucc = downloader.postBytes(valueData, contentType);
			if (!postSucc) {
				isFailed = 1;
				break;
			}
			finalResponse = downloader.readResponse();
			downloader.close();
			// failed to get response
			if (finalResponse == null) {
				isFailed = 1;
				break;
			}
			Log.d(logTag, "upload response: " + finalResponse);
			
			// Progress advances and is saved only after the server's reply has been read, so a
			// chunk that fails is sent again on resume.
			currSize += curSize;
			// save progress
			if (jsonObj != null) {
				jsonObj.putAndSave("rangestart", String.valueOf(currSize));
			}
		}

		// finish to read from file
		try {
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// if success, delete .brk file
		if (isFailed == 0 && jsonObj != null) {
			// On success the progress file is removed, so the next upload starts at offset zero.
			jsonObj.delete();
		}

		// Each chunk's reply overwrites the one before, so only the last reply is returned. If no
		// chunk was sent, as for an empty file, this returns null.
		return isFailed != 0 ? "1104," : finalResponse;
	}
	
	public static boolean downloadFile(String url, String filename, ProgressCallback callback, int timeout) {
		boolean success;
		int readSize = 0;
		
		// parse url and query
		String[] urlParts = url.split("\\?");
		String realUrl = urlParts[0];
		// The server always receives a range field, either "range=0-0" alone or placed in front of
		// a query that lacks one.
		String query = "range=0-0";
		if(urlParts.length > 1 && urlParts[1].length() >= 3) {
			query = urlParts[1];
			if(!query.contains("range="))
				query = "range=0-0&" + query;
		}
		//url-encode url
		realUrl = UrlNormalizer.normalize(realUrl);
		
		HttpPost httpPost = new HttpPost(realUrl);
		List<NameValuePair> postData = new ArrayList<NameValuePair>();
		postData.add(new BasicNameValuePair("data", query));
		try {
		    httpPost.setEntity(new UrlEncodedFormEntity(postData));
		} catch (UnsupportedEncodingException e) {
		    e.printStackTrace();
		}
		HttpDownloader downloader = new HttpDownloader(realUrl, 1024, timeout);
		success = downloader.executePost(httpPost);
		if(!success)
			return false;
		success = downloader.downloadToFile(filename, readSize, null, callback);
		downloader.close();
		return success;
	}
}
