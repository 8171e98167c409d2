/*
 * Shows a web page in a WebView with optional top and bottom bars, back, forward and reload
 * buttons, a button that passes the url to Cocos2dxHelper.openURL, and a close button in the top
 * right corner. onCreate reads the url and display flags from the intent extras, builds the views,
 * adds the close button, then sets up and loads the WebView. Links load in place, JavaScript
 * alerts and confirms become native dialogs, and file inputs go through a FileChooserHelper that
 * receives the result for request code 100. Closing, by the close button or Back, finishes the
 * activity and hands the stored frame rate to Cocos2dxHelper.
 */
package com.miratra;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyqlb.lhh.R;

import java.net.URL;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MyWebBrowserActivity extends Activity implements View.OnClickListener {
	
	//url link shown
    private String url;
    
    //layouts
    private RelativeLayout topLayout = null;
    private RelativeLayout bottomLayout = null;
    private RelativeLayout bgLayout = null;
    
    //views in top and bottom part
    private WebView webView;
    private Button backButton, forwardButton, refreshButton, browserButton;
    private TextView titleView;
    /**
     * Read from the intent extras, where a missing extra counts as false. A false flag hides the
     * top or bottom layout.
     */
    private boolean navBarOn, toolBarOn;
    /**
     * When true, the close button stays clickable but has a transparent background.
     */
    private boolean hideCloseBtn;
    /**
     * The frame rate handed back on close, which is 60 when the extra is absent.
     */
    private int origFps = 60;
    
    /**
     * Receives activity results for request code 100
     */
    FileChooserHelper resultListener;
    
    /**
     * Init layouts
     */
    private void initViews() {
    	// Must run after setContentView, since every view is looked up in the web_browser layout.
    	webView = this.findViewById(R.id.webshow);
        backButton = this.findViewById(R.id.BackBtn);
        forwardButton = this.findViewById(R.id.ForwardBtn);
        refreshButton = this.findViewById(R.id.RefrashBtn);
        browserButton = this.findViewById(R.id.BrowserBtn);
        titleView = this.findViewById(R.id.WebTitle);
      
        topLayout = this.findViewById(R.id.MyLayout_top);
        bottomLayout = this.findViewById(R.id.MyLayout_bottom);
        bgLayout = this.findViewById(R.id.RelativeLayout_bg);
      
        backButton.setBackgroundResource(android.R.drawable.ic_media_rew);
        backButton.setOnClickListener(this);
        
        forwardButton.setBackgroundResource(android.R.drawable.ic_media_ff);
        forwardButton.setOnClickListener(this);
        
        refreshButton.setBackgroundResource(android.R.drawable.ic_popup_sync);
        refreshButton.setOnClickListener(this);
        
        browserButton.setBackgroundResource(android.R.drawable.ic_menu_set_as);
        browserButton.setOnClickListener(this);
    	
    	// Hidden bars are set to GONE, so they take up no space in the layout.
    	if (!navBarOn) {
        	topLayout.setVisibility(View.GONE);
    	}
    	if (!toolBarOn) {
            bottomLayout.setVisibility(View.GONE);
    	}
    }
    
    private void initWebView() {
    	WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes every load fetch from the network instead of from the cache.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        
        // use wider viewport
        webSettings.setUseWideViewPort(true);
    	webSettings.setSupportZoom(true);
        
        //disable saving password
        webSettings.setSavePassword(false);
        //remove the search box javascript interface
		AppUtils.invokeMethod(webView, "removeJavascriptInterface", new Class[] {String.class}, new Object[] {"searchBoxJavaBridge_"});
		//disable accessibility
		AppUtils.invokeMethod(webView, "removeJavascriptInterface", new Class[] {String.class}, new Object[] {"accessibility"});
		AppUtils.invokeMethod(webView, "removeJavascriptInterface", new Class[] {String.class}, new Object[] {"accessibilityTraversal"});
        
		AppUtils.invokeMethod(webSettings, "setLoadWithOverviewMode", new Class[] { boolean.class }, new Object[] {true});
		AppUtils.invokeMethod(webSettings, "setPluginsEnabled",	new Class[] { boolean.class }, new Object[] {true});
    	AppUtils.invokeMethod(webSettings, "setPluginState", new Class[] { WebSettings.PluginState.class }, new Object[] {WebSettings.PluginState.ON});
    	AppUtils.invokeMethod(webSettings, "setPluginsEnabled", new Class[] { boolean.class }, new Object[] {true});
    	//pages loaded from file URLs may not read other files or other origins
    	AppUtils.invokeMethod(webSettings, "setAllowUniversalAccessFromFileURLs", new Class[] { boolean.class }, new Object[] {false});
    	AppUtils.invokeMethod(webSettings, "setAllowFileAccessFromFileURLs", new Class[] { boolean.class }, new Object[] {false});

        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        // Cleared before the first load, so the new page starts with no back history and no cached
        // resources.
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);

        webView.requestFocus();
    	
    	//enable downloading 
    	webView.setDownloadListener(new DownloadListener() {
    	    // Downloads are handed to another app through an ACTION_VIEW intent for the url; the
    	    // mimetype and size are not used.
    	    public void onDownloadStart(String url, String userAgent,
    	            String contentDisposition, String mimetype,
    	            long contentLength) {
    	        Uri uri = Uri.parse(url);
    	        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
    	        startActivity(intent);
    	    }
    	});
    	
    	//enable JS functions
        webView.setWebChromeClient(new ChromeClient());
        
        // The clients are attached before loadUrl so that they handle events from the first page
        // on.
        webView.setWebViewClient(new LoadInPlaceClient());
        webView.loadUrl(url);
    }
    
    private void addCloseButton() {
    	Button closeButton = new Button(this);
    	closeButton.setWidth(60);
    	closeButton.setHeight(60);
    	// Adding the button first gives it default layout params, which the margin setup below
    	// copies. Before addView, getLayoutParams would return null.
    	bgLayout.addView(closeButton);
        bgLayout.requestLayout();
        
        if (hideCloseBtn) {
        	// Color 0 is fully transparent, so the button still takes clicks while unseen.
        	closeButton.setBackgroundColor(0);
        } else {
        	closeButton.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	MyWebBrowserActivity.this.closeBrowser();
            }
        });

        ViewGroup.MarginLayoutParams mlp = new ViewGroup.MarginLayoutParams(closeButton.getLayoutParams());
        // Places the 60-pixel button 16 pixels in from the right edge and 8 from the top. On a
        // 1080-pixel-wide display the left margin is 1004.
        mlp.leftMargin = getWindowManager().getDefaultDisplay().getWidth()-60-16;
        mlp.topMargin = 8;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(mlp);
        closeButton.setLayoutParams(params);
        closeButton.requestLayout();
    }
    
    //close the WebView
    protected void closeBrowser() {
        // finish only schedules the end of the activity, so the native call below still runs with
        // the frame rate read in onCreate.
        finish();
        Cocos2dxHelper.nativeWebBrowserCloseClick(origFps);
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only request code 100 is routed, and only once a chooser has been opened. Every result
    	// still reaches the superclass.
    	switch (requestCode) {
		case 100:
			if (resultListener != null) {
				resultListener.onActivityResult(resultCode, data);
			}
			break;
		}
    	super.onActivityResult(requestCode, resultCode, data);
	}

    class ChromeClient extends WebChromeClient {
    	private String simplifyUrl(String url) {
    		String displayUrl = url;
    		try {
    			URL u = new URL(url);
    			String host = u.getHost();
    			String file = "";
    			if (host == null || TextUtils.isEmpty(host)) {
    				if (url.startsWith("file:")) {
    					file = u.getFile();
    					if (file != null && !TextUtils.isEmpty(file)) {
    						displayUrl = file;
    					}
    				}
    			} else {
    				displayUrl = u.getProtocol() + "://" + host;
    			}
    		} catch (Exception e) {}
    		
    		return displayUrl;
    	}
    	
		@Override
	    public boolean onJsAlert(WebView view, String url, String message, 
	      final JsResult result) {
			// The dialog is not cancelable, so the page's script waits until OK confirms the
			// result.
			String title = simplifyUrl(url);
			new AlertDialog.Builder(MyWebBrowserActivity.this).setTitle(title)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
						new AlertDialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						result.confirm();
					}
				}).setCancelable(false).create().show();
			// Returning true tells the WebView that this dialog handles the alert.
			return true;
		}
	    
	    @Override
	    public boolean onJsConfirm(WebView view, String url, String message,
	      final JsResult result) {
	    	// OK confirms and Cancel cancels, which the page sees as true or false from confirm().
	    	String title = simplifyUrl(url);
	        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MyWebBrowserActivity.this);
	        alertDialogBuilder
	            .setTitle(title)
	            .setMessage(message)
	            .setPositiveButton(android.R.string.ok,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog,
	                                int which) {
	                            result.confirm();
	                        }
	                    })
	            .setNegativeButton(android.R.string.cancel,
	                    new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog,
	                                int which) {
	                            result.cancel();
	                        }
	                    })
	            .setCancelable(false).create().show();
	        return true;
	    }
	    
	    public void onReceivedTitle(WebView view, String title) {
	    	titleView.setText(title);
	    	super.onReceivedTitle(view, title);
	    }

	    // the page's file input: the helper starts the chooser and answers the page from onActivityResult
	    public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
	    	// Only the latest helper is kept, so opening a second chooser replaces the first
	    	// before its result comes back.
	    	resultListener = new FileChooserHelper(MyWebBrowserActivity.this, uploadMsg, acceptType);
	    }

	    // Android 5 and later: the page's callback takes an array, so a picked Uri is answered as one item
	    @Override
	    public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
	    	// Only the first accept type is passed on, or null if the page gave none.
	    	String[] acceptTypes = fileChooserParams.getAcceptTypes();
	    	openFileChooser(new ValueCallback<Uri>() {
	    		@Override
	    		public void onReceiveValue(Uri value) {
	    			// A null pick is passed on as null rather than as an empty array.
	    			filePathCallback.onReceiveValue(value == null ? null : new Uri[] { value });
	    		}
	    	}, acceptTypes.length > 0 ? acceptTypes[0] : null, null);
	    	// Returning true tells the WebView that the callback will be answered.
	    	return true;
	    }
	}

	
	class LoadInPlaceClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Every link loads in this WebView instead of going to another app. Returning true
			// stops the default handling after loadUrl.
			view.loadUrl(url);
			return true;
		}
	}

	@Override
	public void onClick(View v) {
		// Buttons are matched by id. The browser button opens the url passed in at creation, not
		// the page now shown.
		int value = v.getId();
        
        if(value == R.id.BackBtn)
        {
        	webView.goBack();	
        }
        else if(value == R.id.ForwardBtn)
        {
        	webView.goForward();
        }
        else if(value == R.id.RefrashBtn)
        {
        	webView.reload();
        }
        else if(value == R.id.BrowserBtn)
        {
        	Cocos2dxHelper.openURL(url);
        }
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(android.R.style.Theme_Translucent_NoTitleBar);
        
        //get bundle parameters
        Bundle bundle = this.getIntent().getExtras();
        // Expects extras on the intent: url, the three flags, and optionally origFPS.
        url = bundle.getString("url");
        navBarOn = bundle.getBoolean("navBarOn");
        toolBarOn = bundle.getBoolean("toolBarOn");
        hideCloseBtn = bundle.getBoolean("hideCloseBtn");
        origFps = bundle.getInt("origFPS", 60);

        //set content view, init layouts
        this.setContentView(R.layout.web_browser);
        // The order matters: initViews finds bgLayout and webView, which addCloseButton and
        // initWebView then use.
        initViews();
        
        //add close button on upper right corner
        addCloseButton();
        
        //init webview settings
        initWebView();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	// Back always closes the browser instead of stepping back in page history, and the key
        	// still goes to the superclass afterwards.
        	closeBrowser();
        	break;
        }
        return super.onKeyDown(keyCode, event);
    }
}
