/*
 * Shows the intro layout; onNext starts LoginActivity from the base context.
 */
package com.melbevan.mytrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class IntroActivity extends BaseActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intro);
	}

	public void onNext(View view)
	{
		startActivity(new Intent(getBaseContext(), LoginActivity.class));
	}
}
