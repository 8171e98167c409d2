/*
 * Static helpers for an Android game shell: converting dp to pixels, calling a method by
 * reflection, listing installed packages with their signing certificates, reading and writing
 * whole text files, extracting a zip archive, running chmod and checking free storage. The methods
 * share no state and work only from their arguments and Cocos2dxHelper's static values. unzipFile
 * is the only one that reports progress and its final result back into native code.
 */
package com.miratra;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.xyqlb.lhh.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.cocos2dx.lib.Cocos2dxHelper;

public class AppUtils {
	public static int dpToPx(Context context, float dp)
	{
		// Density is the factor from dp to physical pixels, so with density 2.0, 24dp gives
		// Math.round(48.0) = 48 px and 10.3dp gives Math.round(20.6) = 21 px.
		float scale = context.getResources().getDisplayMetrics().density;
		return Math.round(dp * scale);
	}
	
	/**
	 * Looks up a public method by name and parameter types on the receiver's runtime class and
	 * calls it. If the method is absent on the running platform or the call throws, the exception
	 * is only printed. The called method's result is dropped and null is returned in every case,
	 * so callers use it only for side effects.
	 */
	public static final Object invokeMethod(Object receiver, String methodName, Class<?>[] parameterTypes, Object[] parameterValues)  {
		try {
			Method method = receiver.getClass().getMethod(methodName, parameterTypes);
			method.invoke(receiver, parameterValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds one line per signature of each installed package, as label;package;subject;serial. A
	 * package with no signatures gets one line label;package;;. GET_SIGNATURES is requested so
	 * that packageInfo.signatures is filled in.
	 */
	public static String listInstalledApps(Context context)
	{
		final PackageManager pm = context.getPackageManager();
		String s = "";
		List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_SIGNATURES);
		for (PackageInfo packageInfo : packages) {
			CharSequence title = packageInfo.applicationInfo.loadLabel(pm);
			String appName = "";
			if (title != null)
				appName = title.toString();
			String packageName = "";
			if (packageInfo.packageName != null)
				packageName = packageInfo.packageName;
			Signature[] signatures = packageInfo.signatures;
			if (signatures != null && signatures.length > 0) {
				for (Signature signature : signatures) {
					String sdata = appName + ";" + packageName;
					String subjectString = "";
					byte[] cert = signature.toByteArray();
					InputStream input = new ByteArrayInputStream(cert);
					CertificateFactory cf;
					String serialNumber = "";
					try {
						// Each signature is parsed as an X.509 certificate to read its subject DN
						// and serial number. If parsing fails, both stay empty, and the line still
						// has four fields, e.g. label;pkg;;.
						cf = CertificateFactory.getInstance("X509");
						X509Certificate c;
						c = (X509Certificate) cf.generateCertificate(input);
						subjectString = c.getSubjectDN().toString();
						serialNumber = c.getSerialNumber().toString();
					} catch (CertificateException e) {

					}
					sdata += ";" + subjectString + ";" + serialNumber;
					s += sdata + "\n";
				}
			} else {
				s += appName + ";" + packageName + ";;\n";
			}
		}
		return s;
	}
	
	/**
	 * Reads the whole file into memory in 512-byte chunks and decodes it once at the end with the
	 * platform default charset, so a multi-byte character split between chunks stays whole. A
	 * missing file or a read error yields an empty string, the same result as an empty file.
	 */
	public static String readFileText(String filename)
	{
		String s = "";
		try (FileInputStream f = new FileInputStream(filename)) {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			int len;
			while((len=f.read(buffer)) != -1)
			{
			    output.write(buffer, 0, len);
			}
			s = output.toString();
			output.close();
		} catch (FileNotFoundException e) {
			s = "";
		} catch (IOException e) {
			s = "";
		} 
		return s;
	}
	
	/**
	 * Replaces the file's whole content with s, encoded in the platform default charset. Returns
	 * false if the file cannot be opened or written.
	 */
	public static boolean writeFileText(String filename, String s)
	{
		try (OutputStream f = new FileOutputStream(filename)) {
			f.write(s.getBytes());
			f.flush();
			return true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return false;
	}

	/**
	 * Extracts every entry of zipFile under folderPath, creating folderPath and any missing
	 * directories. cover decides whether existing files are overwritten. slowly adds a 5 ms pause
	 * after every second counted entry. callCallBack sends the final flag and message to the
	 * engine. The first I/O error on an entry stops the loop and makes the result false.
	 */
	public static boolean unzipFile(String zipFile, String folderPath, boolean cover, boolean slowly, boolean callCallBack) {
		boolean isSuccess = true;
		String errInfo = "success";
		File pFile = new File(zipFile);
		int curCount = 0; // 文件个数
		int totalCount = 0;
		int slowFactor = 0;
		int lastProgress = 0;
		int progressInterval = 1; // 每隔1%回调一次
		ZipFile zipFileObj = null;

		// The do/while(false) block lets each early failure break straight to the shared cleanup
		// below, which closes the archive and sends the finish callback.
		do {
			if (!pFile.exists()) {
				Cocos2dxHelper.nativeLogToEngine("Error: zipFile not exist");
				errInfo = "zipFile not exist";
				isSuccess = false;
				break;
			}

			pFile = new File(folderPath);
			if (!pFile.exists()) {
				pFile.mkdirs();
			}

			try {
				zipFileObj = new ZipFile(zipFile);
			} catch (ZipException e1) {
				e1.printStackTrace();
				Cocos2dxHelper.nativeLogToEngine("Unzip file Error:" + e1.toString());
				errInfo = e1.toString();
				isSuccess = false;
				break;
			} catch (IOException e1) {
				e1.printStackTrace();
				Cocos2dxHelper.nativeLogToEngine("Unzip file Error:" + e1.toString());
				errInfo = e1.toString();
				isSuccess = false;
				break;
			}

			totalCount = zipFileObj.size();
			// Progress is reported about once per 1% of entries. With 450 entries the interval is
			// 4, so the callback fires after entries 4, 8, 12 and so on. With fewer than 100
			// entries the division gives 0, which is raised to 1 so that every entry reports.
			progressInterval = totalCount / 100;
			if (progressInterval < 1) {
				progressInterval = 1;
			}

			Enumeration<? extends ZipEntry> entries = zipFileObj.entries();
			while (entries.hasMoreElements()) {
				OutputStream outStream = null;
				InputStream inStream = null;
				try {
					ZipEntry entry = entries.nextElement();
					// Entries whose names contain .. are logged and skipped. Like directories and
					// kept files, they never reach the progress count, so the last reported
					// fraction can stay below 1.
					if (entry.getName().contains("..")) {
						Cocos2dxHelper.nativeLogToEngine("Error: ZipEntry.getName contains ..");
						continue;
					}

					String zipEntryName = folderPath + File.separator + entry.getName();
					// 是目录
					if (entry.isDirectory()) {
						File folderFile = new File(zipEntryName);
						if (!folderFile.exists()) {
							folderFile.mkdirs();
						}
						continue;
					}

					// A new target file is created along with any missing parent directories. An
					// existing one is left untouched when cover is false.
					File targetFile = new File(zipEntryName);
					if (targetFile.exists() == false) {
						File parentDir = targetFile.getParentFile();
						if (!parentDir.exists()) {
							parentDir.mkdirs();
						}

						targetFile.createNewFile();
					} else {
						// 已经存在了, 不覆盖
						if (!cover) {
							continue;
						}
					}

					inStream = zipFileObj.getInputStream(entry);
					outStream = new FileOutputStream(targetFile);

					int intCount;
					// Copies the entry through a 1 MiB buffer until the entry's stream reports its
					// end.
					byte[] buffer = new byte[1024 * 1024];
					while ((intCount = inStream.read(buffer)) > 0) {
						outStream.write(buffer, 0, intCount);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Cocos2dxHelper.nativeLogToEngine("Error: " + e.toString());
					errInfo = e.toString();
					isSuccess = false;
				}

				// Both streams are closed before the failure check, so an entry that failed does
				// not leave its file handle open.
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (outStream != null) {
					try {
						outStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (!isSuccess) {
					break;
				}

				// 回调
				++curCount;
				++lastProgress;
				if (lastProgress >= progressInterval) {
					// The fraction is counted entries over all entries in the archive, e.g. 200 of
					// 450 gives about 0.44.
					Cocos2dxHelper.nativeUnzipProgressCallback(((float) curCount) / totalCount);
					lastProgress = 0;
				}

				// 是否休眠
				if (slowly) {
					// Sleeping 5 ms after every second counted entry spreads the work out. With
					// 450 entries this adds about 225 pauses, roughly 1.1 s.
					++slowFactor;
					if (slowFactor >= 2) {
						try {
							slowFactor = 0;
							Thread.sleep(5);
						} catch (Exception e2) {

						}
					}
				}
			}
		} while (false);

		// Errors on close are ignored, because the result has already been decided.
		if (zipFileObj != null) {
			try {
				zipFileObj.close();
			} catch (Exception e) {
			}
		}

		if (callCallBack) {
			// call jni function
			Cocos2dxHelper.nativeUnzipFinishCallback(isSuccess, errInfo);
		}
		return isSuccess;
	}
	
	/**
	 * Runs chmod as a separate process, with mod and filepath joined by spaces. The process is not
	 * waited for and its exit status is not read.
	 */
	public static void chmodFile(String mod, String filepath)
	{
		try {
		    String cmd = "chmod " + mod + " " + filepath;
		    Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * If the resource path does not contain the writable path, resources are taken to be on
	 * external storage; otherwise they are taken to be on internal storage. The free space and
	 * error message for that storage are used. When need exceeds the free space, showDialogAndExit
	 * is called before returning false.
	 */
	public static boolean checkStorageSpace(Context context, long need)
	{
		// 检测空间
		if ( -1 == Cocos2dxHelper.sResourcePath.indexOf(Cocos2dxHelper.getCocos2dxWritablePath()) )
		{
			// sdcard
			long left = Cocos2dxHelper.getAvailableExternalStorageSize();
			if ( need > left )
			{
	    		Cocos2dxHelper.showDialogAndExit(context.getResources().getString(R.string.error_msg_title), 
	    				context.getResources().getString(R.string.msg_sdcard_nomem));
				return false;
			}
		}
		else
		{
			// internal
			long left = Cocos2dxHelper.getAvailableInternalStorageSize();
			if ( need > left )
			{
				Cocos2dxHelper.showDialogAndExit(context.getResources().getString(R.string.error_msg_title), 
	    				context.getResources().getString(R.string.msg_internal_nomem));
				return false;
			}
		}

		return true;
	}

}
