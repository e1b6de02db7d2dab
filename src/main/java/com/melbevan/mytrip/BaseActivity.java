/*
 * Base activity that gives subclasses one helper: it loads an image URL into an ImageView through
 * the shared ImageLoader, drawn by RoundedBitmapDisplayer with a corner radius of 1000 pixels.
 */
package com.melbevan.mytrip;

import android.app.Activity;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

public class BaseActivity extends Activity
{
	public void loadImageViewWithRoundedImage(ImageView view, String url)
	{
		DisplayImageOptions options = new DisplayImageOptions.Builder().displayer(new RoundedBitmapDisplayer(1000)).build();
		ImageLoader.getInstance().displayImage(url, view, options);
	}
}
