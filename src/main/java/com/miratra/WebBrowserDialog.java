/*
 * Shows a web page in a translucent dialog over a Cocos2d-x activity, at the requested size capped
 * to the screen. onCreate inflates the layout, sizes the window, binds the buttons and bars, then
 * configures and loads the WebView. A close button is added in code. Closing by that button or the
 * Back key reports browserId to the engine and dismisses the dialog. Script alert and confirm
 * calls become native dialogs titled with the page origin, and downloads go to another app through
 * a VIEW intent.
 */
package com.miratra;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.xyqlb.lhh.R;

import java.lang.ref.WeakReference;
import java.net.URL;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHelper;

public class WebBrowserDialog extends Dialog implements View.OnClickListener {
	
	/**
	 * Translucent, with no title bar, so only the layout's own views show.
	 */
	static private int theme = android.R.style.Theme_Translucent_NoTitleBar;
	
	/**
	 * Keeps every link inside this WebView by loading it here and reporting the navigation as
	 * handled.
	 */
	class WebViewClientImpl extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
	
	class WebChromeClientImpl extends WebChromeClient
	{
		// get host and protocol
		private String extract(String url)
		{
			try
			{
				URL u = new URL(url);
				String host = u.getHost();
				if ( host == null || TextUtils.isEmpty(host) )
				{
					if ( url.startsWith("file:") )
					{ // file:///mnt/XXX
						String filepath= u.getFile();
						if ( filepath != null && !TextUtils.isEmpty(filepath))
						{
							return filepath;
						}
					}
				}
				else 
				{
					return u.getProtocol() + "://" + host;
				}
			}
			catch(Exception e)
			{				
			}
			return url;
		}
		
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			
			url= extract(url);
			// The dialog cannot be cancelled and its only button confirms, so the page's script
			// waits until OK is tapped. Returning true tells the WebView the alert was handled
			// here.
			new AlertDialog.Builder(activityRef.get())
				.setTitle(url)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,new AlertDialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						result.confirm();
					}
				})
				.setCancelable(false)
				.create()
				.show();

			return true;
		};

		// 设置标题
		public void onReceivedTitle(WebView view, String title) {
			// titleView is already bound here, because onCreate runs bindViews before setupWebView
			// installs this client.
			titleView.setText(title);
			super.onReceivedTitle(view, title);
		};

		public WebChromeClientImpl(){
			super();
		}

		@Override
		public boolean onJsConfirm(android.webkit.WebView view, String url,
				String message, final JsResult result) {
			url = extract(url);
			// The only ways out are the two buttons: OK answers the script's confirm with true and
			// Cancel with false.
			new AlertDialog.Builder(activityRef.get())
			    .setTitle(url)
			    .setMessage(message)
			    .setPositiveButton(android.R.string.ok, new AlertDialog.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            result.confirm();
			        }
			    })
			    .setNegativeButton(android.R.string.cancel, new AlertDialog.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			            result.cancel();
			        }
			    })
			    .setCancelable(false)
			    .create()
			    .show();
			return true;
		}
	}
	
	
	private RelativeLayout topLayout = null;
	private RelativeLayout bottomLayout = null;
	private RelativeLayout backgroundLayout = null;

	private String		url;
	private WebView 	webView;
	/**
	 * Identifier passed to the engine when the dialog closes.
	 */
	private int 		browserId = 60;
	private TextView 	titleView;
	private int			dialogWidth;
	private int 		dialogHeight;
	private boolean		showTopBar;
	private boolean		showBottomBar;
	private boolean 	transparentClose;
	
	private Button		backButton;
	private Button		forwardButton;
	private Button		refreshButton;
	private Button		browserButton;
	
	/**
	 * Weak reference to the activity, read through get() for script dialogs and download intents.
	 */
	private WeakReference<Cocos2dxActivity> activityRef;

	public WebBrowserDialog(Cocos2dxActivity activity, String url, 
			int dialogWidth, int dialogHeight, 
			boolean showTopBar, boolean showBottomBar, 
			int browserId, boolean transparentClose) {
        super(activity, theme);
        this.showTopBar = showTopBar;
        this.showBottomBar = showBottomBar;
        this.transparentClose = transparentClose;
        this.url = url;
        // make dialog size less than screen size
        Window window = this.getWindow();
        // A requested size larger than the screen is cut to it, e.g. 1200x800 on a 1080x720 screen
        // becomes 1080x720.
        int screenWidth = window.getWindowManager().getDefaultDisplay().getWidth();
        int screenHeight= window.getWindowManager().getDefaultDisplay().getHeight();
        if ( dialogHeight > screenHeight )
        	dialogHeight = screenHeight;
        if ( dialogWidth > screenWidth )
        	dialogWidth = screenWidth;
        
        this.dialogWidth = dialogWidth;
        this.dialogHeight = dialogHeight;
        
        activityRef = new WeakReference<Cocos2dxActivity>(activity);
        this.browserId = browserId;
    }
	
	/**
	 * Applies the capped size to the dialog window. It must run after setContentView in onCreate.
	 */
	private void applyWindowSize()
	{
		Window window = this.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = dialogWidth;
        lp.height = dialogHeight;
        window.setAttributes(lp);
	}

	/**
	 * Must run after setContentView, because every findViewById here reads the inflated
	 * web_browser layout. Hidden bars use GONE, so they take no space.
	 */
	private void bindViews()
	{
        webView = findViewById(R.id.webshow);
        backButton = findViewById(R.id.BackBtn);
        forwardButton = findViewById(R.id.ForwardBtn);
        refreshButton = findViewById(R.id.RefrashBtn);
        browserButton = findViewById(R.id.BrowserBtn);
        titleView     = findViewById(R.id.WebTitle);
        
        topLayout = findViewById(R.id.MyLayout_top);
    	bottomLayout = findViewById(R.id.MyLayout_bottom);
    	backgroundLayout = findViewById(R.id.RelativeLayout_bg);
    	
    	backButton.setBackgroundResource(android.R.drawable.ic_media_rew);
    	backButton.setOnClickListener(this);
    	forwardButton.setBackgroundResource(android.R.drawable.ic_media_ff);
    	forwardButton.setOnClickListener(this);
    	refreshButton.setBackgroundResource(android.R.drawable.ic_popup_sync);
    	refreshButton.setOnClickListener(this);
    	browserButton.setBackgroundResource(android.R.drawable.ic_menu_set_as);
    	browserButton.setOnClickListener(this);
    	
        if ( !showTopBar )
        	topLayout.setVisibility(View.GONE);
        
        if ( !showBottomBar )
        	bottomLayout.setVisibility(View.GONE);
        
        // addCloseButton needs backgroundLayout, which is looked up just above.
        addCloseButton();
	}
	
	private void setupWebView()
	{
		//设置WebView的一些参数 
        WebSettings webSettings = webView.getSettings(); 
        
        //启用javascript
        webSettings.setJavaScriptEnabled(true); 
        
        // File access is allowed for the WebView itself, while the reflective calls below turn off
        // access from file: pages to other files and origins.
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        // No cache, together with the clears below, makes each opening of the dialog load fresh.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setUseWideViewPort(true);
        webSettings.setSupportZoom(true); 
        webSettings.setSavePassword(false);

        // These settings go through reflection, so a method missing on the running platform is
        // skipped with a printed trace. These three calls remove script interfaces by name.
        AppUtils.invokeMethod(webView, "removeJavascriptInterface",
        		new Class[] { String.class },
        		new Object[] { "searchBoxJavaBridge_" });
        AppUtils.invokeMethod(webView, "removeJavascriptInterface",
        		new Class[] { String.class },
        		new Object[] { "accessibility" });
        AppUtils.invokeMethod(webView, "removeJavascriptInterface",
        		new Class[] { String.class },
        		new Object[] { "accessibilityTraversal" });
        
        AppUtils.invokeMethod(webSettings, "setLoadWithOverviewMode",
        		new Class[] { java.lang.Boolean.TYPE },
        		new Object[] { new Boolean(true) }); 
		
        AppUtils.invokeMethod(webSettings, "setPluginsEnabled",
        		new Class[] { java.lang.Boolean.TYPE },
        		new Object[] { new Boolean(true) });
        AppUtils.invokeMethod(webSettings, "setPluginState",
        		new Class[] { WebSettings.PluginState.class },
        		new Object[] { WebSettings.PluginState.ON });
        AppUtils.invokeMethod(webSettings, "setPluginsEnabled",
        		new Class[] { Boolean.TYPE },
        		new Object[] { new Boolean(true)});
        AppUtils.invokeMethod(webSettings, "setAllowUniversalAccessFromFileURLs",
        		new Class[] { Boolean.TYPE },
        		new Object[] { new Boolean(false) });
        AppUtils.invokeMethod(webSettings, "setAllowFileAccessFromFileURLs",
        		new Class[] { Boolean.TYPE },
        		new Object[] { new Boolean(false) });
 
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
 
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true); 
        
        webView.requestFocus();
        
        // Download links are not fetched here. The URL goes to whatever app handles a VIEW intent
        // for it.
        webView.setDownloadListener(new DownloadListener() {

            @Override
             public void onDownloadStart(String url, String userAgent,
                      String contentDisposition, String mimetype,
                      long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                activityRef.get().startActivity(intent);
            }
        });
        // The clients are set before loadUrl, so the first page's title, links and script dialogs
        // already go through them.
        webView.setWebChromeClient(new WebChromeClientImpl());
        webView.setWebViewClient(new WebViewClientImpl());
        //调用loadUrl方法为WebView加入链接 
        webView.loadUrl(url);
	}
	
	/**
	 * Places a 60x60 button 16 px from the dialog's right edge and 8 px from the top by using a
	 * left margin. With dialogWidth 800, the left margin is 800 - 60 - 16 = 724. When
	 * transparentClose is set, the button has no visible face but still closes the dialog.
	 */
	private void addCloseButton()
	{
		Button closeButton = new Button(getContext());
		closeButton.setWidth(60);
		closeButton.setHeight(60);

		// The button is added before its layout parameters are read, so getLayoutParams returns
		// parameters from the parent to copy.
		backgroundLayout.addView(closeButton);
		backgroundLayout.requestLayout();
		if ( transparentClose )
		{
			closeButton.setBackgroundColor(Color.TRANSPARENT);
		}
		else
		{
			closeButton.setBackgroundResource(android.R.drawable.ic_menu_close_clear_cancel);
		}
		
		closeButton.setOnClickListener( new View.OnClickListener() {
			public void onClick(View v) {
				closeDialog();
			}
		});

		int margins = 16;
		
		android.view.ViewGroup.MarginLayoutParams stp = new ViewGroup.MarginLayoutParams(closeButton.getLayoutParams());
		stp.leftMargin= dialogWidth - 60 - margins;
		stp.topMargin = 8;
	
		RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(stp);
		closeButton.setLayoutParams(rp);
		closeButton.requestLayout();
	}
	
	/**
	 * Reports the close to the engine with browserId before dismissing. Both the close button and
	 * the Back key come through here.
	 */
	protected void closeDialog()
	{
		Cocos2dxHelper.nativeWebBrowserCloseClick(this.browserId);
		this.dismiss();
	}

	@Override
	public void onClick(View v) {
		// Buttons are told apart by view id. Any other id does nothing.
		final int id = v.getId();
		if (id == R.id.BackBtn)
		{
        	webView.goBack();
		}
		else if (id == R.id.ForwardBtn)
		{
        	webView.goForward();
		}
		else if ( id == R.id.RefrashBtn )
		{  
			// Reloads the current page.
			webView.reload();
		}
		else if ( id == R.id.BrowserBtn )
		{ 
			// Opens the URL the dialog was created with, not the page currently shown.
			Cocos2dxHelper.openURL(url);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.web_browser);
    	applyWindowSize();
    	bindViews();
    	setupWebView();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	
	    // Back closes through closeDialog, so the engine gets the close report, and the key is
	    // then passed on to the default handling.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)) {
	    	closeDialog();
	    }
	    return super.onKeyDown(keyCode, event);
	}
}
