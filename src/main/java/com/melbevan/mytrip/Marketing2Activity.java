/*
 * Shows a promotional page: the layout's title text is reparsed as HTML, a WebView loads the URL
 * held in a string resource with JavaScript enabled, and the continue button just closes the
 * activity. Lifecycle data is collected between onResume and onPause.
 */
package com.melbevan.mytrip;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.adobe.mobile.Config;

public class Marketing2Activity extends BaseActivity
{
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_marketing);
		TextView txtTitle = (TextView)findViewById(R.id.page_title);
		// Parse title as HTML
		txtTitle.setText(Html.fromHtml(txtTitle.getText().toString()), TextView.BufferType.SPANNABLE);
				
		WebView wv = (WebView)findViewById(R.id.web_view);
		wv.loadUrl(getResources().getString(R.string.trip_banner_url));		
		wv.getSettings().setJavaScriptEnabled(true);				
	}
	
	@Override
    public void onResume()
    {
            super.onResume();
            Config.collectLifecycleData(this);
    }
    
    @Override
    public void onPause()
    {
            Config.pauseCollectingLifecycleData();
            super.onPause();
    }
	
	public void onClickContinue(View view)
	{			
		finish();
	}
}
