/*
 * Dialog that shows a page title from a string resource above a WebView that loads the given URL;
 * both values are held from the constructor until onCreate.
 */
package com.melbevan.mytrip;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * Shows a titled page of the service in a WebView.
 */
public class WebViewDialog extends Dialog
{
	int _titleResId;
	String _url;

	public WebViewDialog(Context context, int titleResId, String url)
	{
		super(context);
		_titleResId = titleResId;
		_url = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_web_view);
		((TextView)findViewById(R.id.page_title)).setText(_titleResId);
		((WebView)findViewById(R.id.web_view)).loadUrl(_url);
	}
}
