package com.melbevan.mytrip;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.adobe.mobile.Config;

import java.util.Locale;

public class ProfileActivity extends BaseActivity 
{
	FordApplication _app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.activity_profile);
		
		_app = (FordApplication)this.getApplication();
		
		// adjust for displaying profile page without back buttons and steering wheel
		if( false == getIntent().getBooleanExtra("show_extras", true) )
		{
			this.findViewById(R.id.title_bar).setVisibility(View.GONE);
		}
		
		// set switch based on current language
		((Switch)this.findViewById(R.id.language_selector)).setChecked("ar".equals(Locale.getDefault().getLanguage()));
		
		// display user's name and picture from facebook
		String fb_name = FordApplication.getInstance().getFbName();
		if( null == fb_name )
		{
			// Users not signed in to Facebook are shown as guest.
			fb_name = this.getResources().getString(R.string.guest);
		}
		((TextView)this.findViewById(R.id.user_name)).setText(fb_name);
		this.loadImageViewWithRoundedImage((ImageView)this.findViewById(R.id.user_picture), FordApplication.getInstance().getFbPictureURL());
		
		// hook up change language
	    ((Switch)this.findViewById(R.id.language_selector)).setOnCheckedChangeListener(
	    		new CompoundButton.OnCheckedChangeListener()
	    		{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
					{
						String lang = isChecked?"ar":"en";
						Locale locale = new Locale(lang);
				        // The default Locale and the resources' configuration both change; onCreate
				        // reads the Locale back to set the switch.
				        Locale.setDefault(locale);
				        Configuration config = new Configuration(getResources().getConfiguration());
				        config.locale = locale;
				        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
					}
				}
	    );
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		// Adobe
		Config.collectLifecycleData(this);
		
		// track screen state
		_app.trackState("settings", null);
	}
	
	@Override
	public void onPause()
	{
		// Lifecycle collection is paused here to pair with the start in onResume.
		Config.pauseCollectingLifecycleData();
		super.onPause();
	}
	
	public void onClickStart(View view)
	{
		// Here the missing extra defaults to false, so MapActivity opens only when show_extras was
		// passed as true.
		if( this.getIntent().getBooleanExtra("show_extras", false) )
		{
			this.startActivity(new Intent(this.getBaseContext(), MapActivity.class));
		}
		
		this.finish();
	}
}
