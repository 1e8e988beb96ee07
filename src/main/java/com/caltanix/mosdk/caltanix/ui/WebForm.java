/*
 * Shows a web page in a WebView under a title bar with back and close buttons, and exposes itself
 * to the page's JavaScript as MOWebView. The constructor reads "arg.url" and "arg.closable" from
 * the args map, wires the buttons, title and WebView clients, then loads the url. Links on the
 * starting host load in place, while any other link is handed to an ACTION_VIEW intent. Bridge
 * methods pass their view work to the UI thread; canGoBack and goBack return the value produced by
 * onUiThread, and the back key and onBackPressed both go through goBack.
 */
package com.caltanix.mosdk.caltanix.ui;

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
import com.caltanix.mosdk.ui.MOActivity;
import com.caltanix.mosdk.ui.MOForm;

import java.util.HashMap;
import java.util.concurrent.Callable;

public class WebForm
extends MOForm
implements
	MOConstants {
	private boolean mCanClose;
	private ImageButton mBack;
	private ImageButton mClose;
	private TextView mTV;
	private WebView mWebView;
	/**
	 * Host of the starting url, compared against every link the page follows; when the url has no
	 * host it stays null and every link opens outside.
	 */
	private String mHost;
@SuppressLint("SetJavaScriptEnabled")
public WebForm(MOActivity activity, HashMap<String, Object> args) {
	super(activity);
	Context context = getContext();
	setContentView(MOUtil.getLayoutIdentifier(context, "mosdk_form_web"));
	Object arg;
	arg = args.get("arg.url");
	// The instanceof test already rejects null; returning here leaves the view fields null and
	// loads nothing.
	if (null == arg || !(arg instanceof String)) {
		MOLog.info("WebForm.<init>: invalid url");
		return;
	}
	String url = (String)arg;
	mHost = Uri.parse(url).getHost();
	arg = args.get("arg.closable");
	if (null == arg || !(arg instanceof Boolean)) {
		MOLog.info("WebForm.<init>: invalid closable");
		return;
	}
	// closable sets the close button's first visibility, and mCanClose keeps it as the rule
	// onClose checks, even after showCloseButton changes what is shown.
	final boolean closable = (Boolean)arg;
	mCanClose = closable;
	boolean canBack = activity.canBack();
	 // initialize controls
	ImageButton btn;
	TextView tv;
	btn = (ImageButton)findViewById(MOUtil.getIdentifier(context, "btnBack"));
	mBack = btn;
	// INVISIBLE rather than GONE keeps the button's space in the layout.
	btn.setVisibility(canBack ? View.VISIBLE : View.INVISIBLE);
	btn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onBack();
		}
	});
	btn = (ImageButton)findViewById(MOUtil.getIdentifier(context, "btnClose"));
	mClose = btn;
	btn.setVisibility(closable ? View.VISIBLE : View.INVISIBLE);
	btn.setOnClickListener(new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onClose();
		}
	});
	tv = (TextView)findViewById(MOUtil.getIdentifier(context, "tvTitle"));
	mTV = tv;
	WebView wv = (WebView)findViewById(MOUtil.getIdentifier(context, "wvWeb"));
	mWebView = wv;
	WebChromeClient wcc = new WebChromeClient() {
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			// Each page title that arrives replaces any text set earlier through setTitle.
			tv.setText(title);
		}
	};
	wv.setWebChromeClient(wcc);
	WebViewClient wvc = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			 // only pages of the form's own host stay inside, with the bridge; other links open outside
			if (null != mHost && mHost.equals(Uri.parse(url).getHost())) view.loadUrl(url);
			else getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			// Both branches handle the navigation themselves, so true stops the WebView from
			// loading the url a second time.
			return true;
		}
	};
	wv.setWebViewClient(wvc);
	 // setup webview
	wv.getSettings().setJavaScriptEnabled(true);
	// Page scripts reach the annotated methods under this name, for example
	// MOWebView.showToast("hi").
	wv.addJavascriptInterface(this, "MOWebView");
	 // load url
	if (null != url && !url.isEmpty()) load(url);
}
@Override
public boolean onKeyDown(int code, KeyEvent e) {
	// The back key is used up only when the WebView had history to step back through; otherwise
	// default key handling runs.
	return (KeyEvent.KEYCODE_BACK == code && goBack()) ? true : super.onKeyDown(code, e);
}
@Override
public void onBackPressed() {
	// When there is no web history, nothing further happens and super.onBackPressed is not called.
	if (goBack()) {
		return;
	}
}
 // javascript interface: calls arrive on the JavaBridge thread, so each one does its work on the UI thread
@JavascriptInterface
public void load(String url) {
	// A null or empty url is ignored without a log line.
	if (null == url || url.isEmpty()) return;
	getActivity().runOnUiThread(new Runnable() {
		@Override
		public void run() {
			mWebView.loadUrl(url);
		}
	});
}
@JavascriptInterface
public void javascript(String script) {
	StringBuilder b;
	b = new StringBuilder();
	// A script such as "alert(1)" becomes "javascript:alert(1)", which runs inside the current
	// page.
	b.append("javascript:").append(script);
	getActivity().runOnUiThread(new Runnable() {
		@Override
		public void run() {
			mWebView.loadUrl(b.toString());
		}
	});
}
@JavascriptInterface
public boolean canGoBack() {
	// The WebView is read on the UI thread, and onUiThread hands the Boolean back to the calling
	// thread.
	return onUiThread(new Callable<Boolean>() {
		@Override
		public Boolean call() {
			return mWebView.canGoBack();
		}
	});
}
@JavascriptInterface
public boolean goBack() {
	return onUiThread(new Callable<Boolean>() {
		@Override
		public Boolean call() {
			WebView wv = mWebView;
			// Checking and stepping back in the same UI-thread task makes the returned flag match
			// whether a step back actually happened.
			boolean canGoBack = wv.canGoBack();
			if (canGoBack) wv.goBack();
			return canGoBack;
		}
	});
}
@JavascriptInterface
public void showToast(String text) {
	getActivity().runOnUiThread(new Runnable() {
		@Override
		public void run() {
			Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
		}
	});
}
@JavascriptInterface
public void onBack() {
	getActivity().runOnUiThread(new Runnable() {
		@Override
		public void run() {
			MOActivity activity = getActivity();
			// The same activity check decides whether the back button starts out visible.
			if (activity.canBack()) getActivity().back();
		}
	});
}
@JavascriptInterface
public void onClose() {
	getActivity().runOnUiThread(new Runnable() {
		@Override
		public void run() {
			// mCanClose is fixed at construction, so a close button revealed later by
			// showCloseButton still does nothing on a non-closable form.
			if (mCanClose) getActivity().dismiss();
		}
	});
}
@JavascriptInterface
public void showBackButton(boolean show) {
	getActivity().runOnUiThread(new Runnable() {
		@Override
		public void run() {
			mBack.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	});
}
@JavascriptInterface
public void showCloseButton(boolean show) {
	getActivity().runOnUiThread(new Runnable() {
		@Override
		public void run() {
			mClose.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
		}
	});
}
@JavascriptInterface
public void setTitle(String title) {
	// A null title clears the label instead of passing null to setText.
	String text = (title != null) ? title : "";
	getActivity().runOnUiThread(new Runnable() {
		@Override
		public void run() {
			mTV.setText(text);
		}
	});
}
}
