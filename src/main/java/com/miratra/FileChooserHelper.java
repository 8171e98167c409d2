/*
 * Answers a WebView upload callback with either a picked document or a fresh camera photo. The
 * constructor prepares a unique capture file in the external cache and launches a chooser that
 * offers the camera next to a content picker. The owning activity must then pass the result for
 * request code 100 to onActivityResult, which hands one Uri or null to the callback.
 */
package com.miratra;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.ValueCallback;

import java.io.File;

public class FileChooserHelper 
{ 
	private Activity activity;
    private String cameraFilePath;
	private ValueCallback<Uri> uploadCallback;
	private boolean callbackSent = false;
	/**
	 * True from launching the chooser until its result is handled.
	 */
	private boolean awaitingResult = false;

    /**
     * Starts the page's file chooser for request code 100, with a camera capture saved at
     * cameraFilePath, and waits for onActivityResult.
     */
    public FileChooserHelper(Activity activity, ValueCallback<Uri> uploadCallback, String acceptType)
    {
        this.activity = activity;
        this.uploadCallback = uploadCallback;
        // The millisecond timestamp gives each capture its own file name, so the existence check
        // later finds only this capture.
        File cameraFile = new File(activity.getExternalCacheDir(), "capture_" + System.currentTimeMillis() + ".jpg");
        cameraFilePath = cameraFile.getAbsolutePath();
        Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraFile));
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
        pick.addCategory(Intent.CATEGORY_OPENABLE);
        pick.setType(TextUtils.isEmpty(acceptType) ? "*/*" : acceptType);
        Intent chooser = Intent.createChooser(pick, null);
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { camera });
        awaitingResult = true;
        activity.startActivityForResult(chooser, 100);
    }
	 
    public void onActivityResult(int resultCode, Intent intent) 
    {
    	// A cancel while waiting only clears the flag and never calls the callback. Every other
    	// result delivers a value, including a cancel that arrives after waiting has ended, which
    	// delivers null.
    	if (resultCode == Activity.RESULT_CANCELED && awaitingResult) 
        {
    		awaitingResult = false;
    	}
        else
        {
        	Uri result = null;
        	
            if (intent != null && resultCode == Activity.RESULT_OK)
                result = intent.getData();

            // RESULT_OK with no Intent is taken to mean a camera capture written to EXTRA_OUTPUT.
            // The prepared file is used only if something was written there.
            if (result == null && intent == null && resultCode == Activity.RESULT_OK)
            {
                File cameraFile = new File(cameraFilePath);
                if (cameraFile.exists())
                {
                    result = Uri.fromFile(cameraFile);
                    // Broadcast to the media scanner that we have a new photo
                    // so it will be added into the gallery for the user.
                    activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, result));
                }
            }
            
            // The callback gets null when nothing was picked or the capture file is missing.
            uploadCallback.onReceiveValue(result);
            callbackSent = true;
            awaitingResult = false;
        }
    }
}
