/*
 * Shows a language choice between two toggle buttons, then unpacks map resources once before
 * opening the intro screen. onCreate checks the toggle that matches the device locale and labels
 * the Next button in that language, and onToggleLang keeps one toggle checked and the label in
 * step. onNext runs prepareMaps, which reads a persisted flag to skip extraction after the first
 * success and moves on to IntroActivity through onMapsPrepared only when the maps are ready.
 * Lifecycle data collection starts in onResume and pauses in onPause.
 */
package com.melbevan.mytrip;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ToggleButton;

import com.adobe.mobile.Config;
import com.zentatec.ngx.SKPrepareMapTextureListener;
import com.zentatec.ngx.SKPrepareMapTextureThread;

import java.util.Locale;

public class LandingActivity extends BaseActivity
{    	
	FordApplication _app;
	ToggleButton _btnArabic;
	ToggleButton _btnEnglish;
	Button _btnNext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_landing);		
		_app = (FordApplication)getApplication();
										
		_btnNext = (Button)findViewById(R.id.btn_next);		
		_btnEnglish = (ToggleButton)findViewById(R.id.lang_english);
		_btnArabic = (ToggleButton)findViewById(R.id.lang_arabic);
		
		// Set language
		if ("ar".equals(Locale.getDefault().getLanguage()))
		{
			_btnArabic.setChecked(true);
			_btnNext.setText(getResources().getString(R.string.landing_next_ar));
		}
		else
		{
			_btnEnglish.setChecked(true);
			_btnNext.setText(getResources().getString(R.string.landing_next_en));
		}											
	}	
	
	@Override
    public void onResume()
    {
            super.onResume();
            Config.collectLifecycleData(this);
            _app.trackState("introduction:splash screen", null);
    }
    
    @Override
    public void onPause()
    {
            Config.pauseCollectingLifecycleData();
            super.onPause();
    }
    
	/**
	 * Any view other than the Arabic toggle is treated as the English toggle: the other toggle is
	 * unchecked and the Next label switches language.
	 */
	public void onToggleLang(View view) 
	{
		if (view == _btnArabic)
		{
			_btnEnglish.setChecked(false);
			_btnNext.setText(getResources().getString(R.string.landing_next_ar));
		}
		else
		{
			_btnArabic.setChecked(false);
			_btnNext.setText(getResources().getString(R.string.landing_next_en));
		}
		((ToggleButton)view).setChecked(true);
    }
	
    public void onNext(View view)
    {
    	prepareMaps();
    }   
    
	//----------------------------------------------------------------------------------------------------
	// PREPARE MAPS
	//----------------------------------------------------------------------------------------------------
    
    void prepareMaps()
	{					
		final SharedPreferences settings = FordApplication.getSettings();
		
		final ProgressDialog dlgWorking = ProgressDialog.show(this, getResources().getString(R.string.working), getResources().getString(R.string.wait));
				
		// The flag is written only after extraction succeeds, so a failed run is tried again on
		// the next tap of Next.
		boolean installed = settings.getBoolean("sk_maps_installed", false);		
		if (!installed)
		{		
			SKPrepareMapTextureThread prepThread = new SKPrepareMapTextureThread(this, FordApplication.getInstance().getMapResPath(), "SKMaps.zip", new SKPrepareMapTextureListener() 
			{				
				@Override
				public void onMapTexturesPrepared(boolean prepared) 
				{					
					// The dialog is dismissed on both outcomes; on failure the user stays on this
					// screen and only a log entry records it.
					dlgWorking.dismiss();
					if (prepared)
					{
						settings.edit().putBoolean("sk_maps_installed", true).commit();
						onMapsPrepared();	
					}
					else
					{
						// Error preparing maps.
						Log.e("SK_MAPS", "Failed to prepare maps");
					}					
				}
			});   			    		
    		prepThread.start();
		}
		else
		{
			// Maps ready
			dlgWorking.dismiss();
			onMapsPrepared();
		}
	}
    
    void onMapsPrepared()
	{
    	// Go to intro
    	Intent intent = new Intent(getBaseContext(), IntroActivity.class);				
		// NO_HISTORY keeps the intro activity out of the back stack once the user leaves it.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);	
	}
}
