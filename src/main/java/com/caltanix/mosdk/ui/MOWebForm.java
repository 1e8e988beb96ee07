/*
 * A form that shows a web page, taking its listener and start URL from the constructor's argument
 * map and passing page events back to that listener. The constructor wires the back and close
 * buttons, copies page titles into a text view, and keeps links to the start URL's host inside the
 * view while sending other links to an ACTION_VIEW intent. The form is exposed to page scripts
 * under the name "MOWebForm", and each of its script-callable methods posts its work to the UI
 * thread through the activity. Hardware and on-screen back both go through onBack, which only
 * notifies the listener.
 */
package com.caltanix.mosdk.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.caltanix.mosdk.MOConstants;
import com.caltanix.mosdk.MOLog;
import com.caltanix.mosdk.MOUtil;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class MOWebForm extends MOForm
	implements MOConstants
	{
	/**
	 * Supplied through "arg.listener"; onBack, onClose and onMessage are delivered inside
	 * runOnUiThread.
	 */
	public interface Listener
		{
		public void onCreate(MOWebForm aWebForm);
		public void onMessage(MOWebForm aWebForm, String aValue);
		public void onBack(MOWebForm aWebForm);
		public void onClose(MOWebForm aWebForm);
		public void onDestroy(MOWebForm aWebForm);
		};

	private Listener mListener;
	private WebView mWebView;
	private TextView mTV;
	private ImageButton mBack;
	private ImageButton mClose;
	/**
	 * Host of the start URL. If it is null, the null check below sends every link navigation to an
	 * external intent.
	 */
	private String mHost;

	@SuppressLint("SetJavaScriptEnabled")
	public MOWebForm(MOActivity aActivity, HashMap<String, Object> aArgs)
		{
		super(aActivity);
		Context aContext = getContext();

		setContentView(MOUtil.getLayoutIdentifier(aContext, "mosdk_platform_web"));

		// A missing or wrong-typed listener or URL logs and returns before any view or listener
		// field is set.
		Object aObj = aArgs.get("arg.listener");
		if(aObj == null || ! (aObj instanceof Listener))
			{
			MOLog.info("WebForm.<init>: invalid listener");
			return;
			}

		mListener = (Listener) aObj;

		aObj = aArgs.get("arg.url");
		if(aObj == null || ! (aObj instanceof String))
			{
			MOLog.info("WebForm.<init>: invalid url");
			return;
			}

		String aURL = (String) aObj;
		mHost = Uri.parse(aURL).getHost();

		mBack = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_back"));
		mBack.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View aView) {
				onBack();
				}
			});

		mClose = (ImageButton) findViewById(MOUtil.getIdentifier(aContext, "mosdk_id_close"));
		mClose.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View aView) {
				onClose();
				}
			});

		TextView aTV = (TextView) findViewById(MOUtil.getIdentifier(aContext, "mosdk_tb_title"));
		mTV = aTV;

		mWebView = (WebView) findViewById(MOUtil.getIdentifier(aContext, "mosdk_wv_web"));
		// Each title the page reports replaces the text of the title view.
		mWebView.setWebChromeClient(new WebChromeClient(){
			@Override
			public void onReceivedTitle(WebView aView, String aTitle) {
				super.onReceivedTitle(aView, aTitle);
				aTV.setText(aTitle);
				}
			});
		// keep navigation on the form's host inside this web view; other links open outside
		mWebView.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView aView, String aURL) {
				// Hosts must match as exact strings, so a subdomain counts as a different host.
				// Returning true in every case stops the WebView's own navigation, which is why
				// same-host URLs are reloaded explicitly here.
				if(mHost != null && mHost.equals(Uri.parse(aURL).getHost()))
					aView.loadUrl(aURL);
				else
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(aURL)));
				return(true);
				}
			});
		mWebView.getSettings().setJavaScriptEnabled(true);
		// Methods marked @JavascriptInterface are called from page scripts off the UI thread,
		// which is why each one posts through runOnUiThread or onUiThread.
		mWebView.addJavascriptInterface(this, "MOWebForm");

		// This runs before the first load is queued.
		mListener.onCreate(this);

		// aURL is already known to be non-null here, so only an empty URL skips loading.
		if(aURL != null && !aURL.isEmpty())
			load(aURL);
		}

	@Override
	public boolean onKeyDown(int aKeyCode, KeyEvent aEvent)
		{
		boolean aFlag;

		// The back key is consumed and the form does not dismiss itself; the listener's onBack
		// decides what happens.
		if(KeyEvent.KEYCODE_BACK == aKeyCode)
			{
			onBack();
			aFlag = true;
			}
		else
			{
			aFlag = super.onKeyDown(aKeyCode, aEvent);
			}

		return(aFlag);
		}

	@Override
	public void onBackPressed()
		{
		onBack();
		}

	@JavascriptInterface
	public void load(String aURL)
		{
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// A null or empty URL from a script is ignored.
				if(aURL != null && !aURL.isEmpty())
					{
					mWebView.loadUrl(aURL);
					}
				}
			});
		}

	@JavascriptInterface
	public void javascript(String aStmt)
		{
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				WebView aView = mWebView;
				StringBuilder aSb = new StringBuilder();
				// The "javascript:" prefix makes loadUrl run the statement in the current page
				// instead of navigating.
				aSb.append("javascript:").append(aStmt);
				aView.loadUrl(aSb.toString());
				}
			});
		}

	@JavascriptInterface
	public boolean canGoBack()
		{
		// The Callable reads the history on the UI thread, and onUiThread supplies its result.
		return(onUiThread(new Callable<Boolean>(){
			@Override
			public Boolean call() {
				return(mWebView.canGoBack());
				}
			}));
		}

	@JavascriptInterface
	public boolean goBack()
		{
		return(onUiThread(new Callable<Boolean>(){
			@Override
			public Boolean call() {
				boolean aFlag;
				WebView aView = mWebView;

				// Returns false when there is no history, so the caller can close the form
				// instead.
				if(aView.canGoBack())
					{
					aView.goBack();
					aFlag = true;
					}
				else
					{
					aFlag = false;
					}

				return(aFlag);
				}
			}));
		}

	@JavascriptInterface
	public void showToast(String aText)
		{
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				Toast.makeText(getActivity(), aText, Toast.LENGTH_LONG).show();
				}
			});
		}

	@JavascriptInterface
	public void onBack()
		{
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(mListener != null)
					mListener.onBack(MOWebForm.this);
				}
			});
		}

	@JavascriptInterface
	public void onClose()
		{
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(mListener != null)
					mListener.onClose(MOWebForm.this);
				}
			});
		}

	@JavascriptInterface
	public void onMessage(String aValue)
		{
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if(mListener != null)
					mListener.onMessage(MOWebForm.this, aValue);
				}
			});
		}

	@JavascriptInterface
	public void showBackButton(boolean aShow)
		{
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				// INVISIBLE hides the button but keeps its layout space.
				mBack.setVisibility(aShow ? View.VISIBLE : View.INVISIBLE);
				}
			});
		}

	@JavascriptInterface
	public void showCloseButton(boolean aShow)
		{
		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mClose.setVisibility(aShow ? View.VISIBLE : View.INVISIBLE);
				}
			});
		}

	@JavascriptInterface
	public void setTitle(String aTitle)
		{
		String aValue;

		// A null title becomes an empty string, which clears the view. The value is assigned once
		// so the Runnable can capture it.
		if(aTitle == null) aValue = "";
		else aValue = aTitle;

		getActivity().runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mTV.setText(aValue);
				}
			});
		}
	};
