/*
 * Shows a promotional page whose title is reparsed as HTML and whose WebView loads a server page
 * chosen by the device language, with JavaScript enabled. The continue button only closes the
 * activity, and lifecycle data is collected between onResume and onPause.
 */
package com.melbevan.mytrip;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.adobe.mobile.Config;

import java.util.Locale;

public class MarketingActivity extends BaseActivity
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
		// For a device language of "ar" this gives ServiceBaseUrl + "/views/ar/advert".
		String url = BuildCfg.ServiceBaseUrl + "/views/" + Locale.getDefault().getLanguage() + "/" + "advert";
		wv.loadUrl(url);		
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
