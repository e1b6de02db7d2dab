/*
 * Gathers a new place at a fixed coordinate: a name, a description, one of six categories picked
 * from a two-page pager, and a photo. Photo choice launches the camera or the gallery through the
 * hosting activity's startActivityForResult with request codes 58 and 57, and the two public
 * setSelectedPhoto methods accept the chosen image. onClickSave checks the fields in order,
 * encodes the photo as base64 JPEG and posts it with the session token; on success the listener
 * gets the returned Place and the dialog closes. The save button stays disabled while a request is
 * in flight and is enabled again on a validation failure or any error.
 */
package com.melbevan.mytrip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevan.mytrip.dto.NewPlaceRequest;
import com.melbevan.mytrip.dto.NewPlaceResponse;
import com.melbevan.mytrip.dto.Place;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.ByteArrayOutputStream;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class NewPlaceDialog extends Dialog
{
	Bitmap _photo;
	/**
	 * Set once in the constructor and sent unchanged as the place's latitude and longitude.
	 */
	double _lat, _lng;
	/**
	 * Null until a category tile is tapped, and onClickSave refuses to save while it is null.
	 */
	String _selectedCategory;
	/**
	 * _categories, _normalImages, _hitImages and _categoryViews are parallel arrays sharing the
	 * index 0 to 5, so reordering one means reordering all of them.
	 */
	String[] _categories = new String[]{ "food", "outdoor", "historical", "arts", "shopping", "misc" };
	int[] _normalImages = new int[] { R.drawable.category_food, R.drawable.category_outdoor, R.drawable.category_historical, R.drawable.category_arts, R.drawable.category_shopping, R.drawable.category_misc};
	int[] _hitImages = new int[] { R.drawable.category_food_hit, R.drawable.category_outdoor_hit, R.drawable.category_historical_hit, R.drawable.category_arts_hit, R.drawable.category_shopping_hit, R.drawable.category_misc_hit};  
	OnPlaceAddedListener _listener;
	FordApplication _app;
	ViewPager _pager;
	CategoryPageAdapter _pagerAdapter;
	/**
	 * The six category tiles in order: the first four children of page one, then the first two
	 * children of page two.
	 */
	ViewGroup[] _categoryViews;
	Button _btnSave;
	ViewGroup[] _pages;
	/**
	 * Kept because the photo picker casts it to BaseActivity to start activities for a result, so
	 * the dialog must be built with a BaseActivity.
	 */
	Context _context;
	
	public interface OnPlaceAddedListener
	{
		void onPlaceAdded(Place place);
	}
		
	public NewPlaceDialog(Context context, double lat, double lng, OnPlaceAddedListener listener) 
	{
		super(context, R.style.Custom_OverlayDialog);
		_context = context;
		_app = FordApplication.getInstance();
		_lat = lat;
		_lng = lng;
		_listener = listener;
		// Tapping outside does not close the dialog, so typed text and the chosen photo are not
		// lost by accident.
		setCanceledOnTouchOutside(false);
		
		float density = getContext().getResources().getDisplayMetrics().density;
		Window window = getWindow();
		WindowManager.LayoutParams params = window.getAttributes();									    
        params.gravity = Gravity.TOP;
        // With density 2.0 the window's top sits 120 pixels below the top of the screen.
        params.y = (int)(60 * density);
        window.setAttributes(params);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Window window = getWindow();
		DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
	    float density = dm.density;
	    // 320 by 520 dp converted to pixels with rounding; at density 1.5 the width is (int)480.5
	    // = 480 and the height (int)780.5 = 780.
	    int dispWidth = (int) (320 * density + 0.5f);
	    int dispHeight = (int) (520 * density + 0.5f);
	    
		window.setLayout(dispWidth , dispHeight);
		// A transparent window background means only what the inflated layout draws is visible.
		window.setBackgroundDrawableResource(android.R.color.transparent);
		setContentView(R.layout.dialog_new_place);
		
		// Cancel
		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
		
		// Save
		_btnSave = (Button)findViewById(R.id.btn_save);
		_btnSave.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickSave();
			}
		});
		
		// Photo Pick
		findViewById(R.id.vw_select_photo).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onSelectPhoto();
			}
		});
		
		// Categories
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Both pages are inflated once and reused by the pager adapter; each tile is a ViewGroup
		// whose child 0 is an ImageView and child 1 a TextView, as resetCategories relies on.
		_pages = new ViewGroup[] { (ViewGroup)inflater.inflate(R.layout.page_new_categories1, null, false), (ViewGroup)inflater.inflate(R.layout.page_new_categories2, null, false)};
		_categoryViews = new ViewGroup[] 
		{ 
			(ViewGroup)_pages[0].getChildAt(0), (ViewGroup)_pages[0].getChildAt(1), (ViewGroup)_pages[0].getChildAt(2), (ViewGroup)_pages[0].getChildAt(3),
			(ViewGroup)_pages[1].getChildAt(0), (ViewGroup)_pages[1].getChildAt(1)
		};
		for (int i=0; i<_categoryViews.length; i++)
		{
			// A final copy of i so each listener captures its own index rather than the loop
			// variable.
			final int idx = i;
			_categoryViews[i].setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onClickCategory(idx);
				}
			});
		}
		_pager = (ViewPager)findViewById(R.id.pager);
		_pagerAdapter = new CategoryPageAdapter();
		_pager.setAdapter(_pagerAdapter);
		
		// Pager indicator
		CirclePageIndicator pageIndicator = (CirclePageIndicator)findViewById(R.id.pager_indicator);
		pageIndicator.setViewPager(_pager);		
				
		// Every tile starts unhighlighted, matching the null _selectedCategory.
		resetCategories();	
		
		_app.trackState("add location", null);
	}
	
	/**
	 * Restores the normal icon and text color on every tile, clearing any highlight.
	 */
	void resetCategories()
	{
		for (int i=0; i<_categoryViews.length; i++)
		{
			((ImageView)_categoryViews[i].getChildAt(0)).setImageResource(_normalImages[i]);
			((TextView)_categoryViews[i].getChildAt(1)).setTextColor(Color.parseColor("#425986"));
		}
	}
	
	void onClickCategory(int idx)
	{
		_selectedCategory = _categories[idx];
		
		// Resetting all tiles before highlighting one keeps at most one tile highlighted; tapping
		// the same tile again leaves it selected.
		resetCategories();
		((ImageView)_categoryViews[idx].getChildAt(0)).setImageResource(_hitImages[idx]);
		((TextView)_categoryViews[idx].getChildAt(1)).setTextColor(Color.parseColor("#2d96cd"));
		_app.trackAction("add location:" + _categories[idx], null);
	}

	void onSelectPhoto()
	{
		// Create dialog
		final View v = getLayoutInflater().inflate(R.layout.dialog_photopicker, null);
		v.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Start image capture		 		 
		 	 	((BaseActivity)_context).startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 58);
		 	 	((ViewGroup)v.getParent()).removeView(v);
			}
		});  	 	 
		v.findViewById(R.id.from_photo_list).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Start picker
     	 		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
     	 		((BaseActivity)_context).startActivityForResult(intent, 57);
     	 		((ViewGroup)v.getParent()).removeView(v);
			}
		});	
  	 	v.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener()
  	 	{
			@Override
			public void onClick(View view)
			{
				((ViewGroup)v.getParent()).removeView(v);
			} 		
  	 	});
  	 	((ViewGroup)findViewById(android.R.id.content)).addView(v);
	}

	// Sets the photo image
	public void setSelectedPhoto(Uri uri)
	{
		// Get the photo orientation
		String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
		Cursor cur = getContext().getContentResolver().query(uri, orientationColumn, null, null, null);
		// Orientation is in degrees; 0 means the image needs no turn.
		int orientation = 0;
		// Orientation stays 0, meaning no rotation, unless the query yields exactly one row. A
		// provider may return no cursor at all.
		if (cur != null && cur.getCount() == 1)
		{
		    cur.moveToFirst();
		    orientation = cur.getInt(0);
		}
		if (cur != null) cur.close();
		
		// Load the image, and rotate to correct orientation
		final int orientationFix = orientation;
		ImageLoader loader = ImageLoader.getInstance();
		loader.loadImage(uri.toString(), new ImageLoadingListener()
		{
			@Override
			public void onLoadingStarted(String imageUri, View view) {}
			// A failed load is ignored, so any earlier photo stays selected.
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) 
			{
				// Rotate the image if necessary
				if (orientationFix > 0)
				{
					Matrix mat = new Matrix();
					// For an orientation of 90 the bitmap is turned 90 degrees clockwise, so a 400
					// by 300 image becomes 300 by 400.
					mat.postRotate(orientationFix);
					loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), loadedImage.getHeight(), mat, true);			
				}
				setSelectedPhoto(loadedImage);
			}
        });
	}
	
	// Sets the photo image
	public void setSelectedPhoto(Bitmap photo)
	{
		// The resized bitmap, not the one passed in, is what onClickSave compresses and uploads.
		_photo = BitmapHelper.resizeToFit(photo, 540, 350);
		ImageView imageView = (ImageView)findViewById(R.id.img_place);
		imageView.setImageBitmap(_photo);		
	}
	
	void onClickSave()
	{	
		// Disabled first to block a second submission; every path that does not close the dialog
		// enables it again.
		_btnSave.setEnabled(false);
		String name = ((EditText)findViewById(R.id.txt_name)).getText().toString();
		String descr = ((EditText)findViewById(R.id.txt_description)).getText().toString();
		
		// -1 means no error; the checks run in order, so only the first missing item is reported,
		// for example an empty name with no photo reports only name_required.
		int errMsg = -1;
		if (name.length() == 0)
		{
			errMsg = R.string.name_required;
		}
		else if (descr.length() == 0)
		{
			errMsg = R.string.desc_required;
		}
		else if (_selectedCategory == null)
		{
			errMsg = R.string.category_required;
		}
		else if (_photo == null)
		{
			errMsg = R.string.photo_required;
		}
		
		if (errMsg >= 0)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Dialog_NoActionBar));
			builder.setTitle(R.string.cant_continue).setMessage(errMsg).setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
    		{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.cancel();			
				}    			
    		});
			builder.show();			
			_btnSave.setEnabled(true);
		}
		else
		{		
			String token = _app.getToken();
		
			NewPlaceRequest req = new NewPlaceRequest();
			req.latitude = _lat;
			req.longitude = _lng;
			req.name = name;
			req.description = descr;
			req.category = _selectedCategory;
		
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// JPEG at quality 80, then base64 with NO_WRAP so the image travels as one line of
			// text in the request.
			_photo.compress(Bitmap.CompressFormat.JPEG, 80, baos);			
			req.image = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
					
			_app.trackAction("add location:save", null);			
			
			// The progress dialog is dismissed in both callbacks before anything else happens.
			final Dialog dlgWorking = ProgressDialog.show(getContext(), getContext().getResources().getString(R.string.working), getContext().getResources().getString(R.string.wait));			
					
			Service svc = _app.getService();
						
			Callback<NewPlaceResponse> cb = new Callback<NewPlaceResponse>(){
				@Override
				public void success(NewPlaceResponse result, Response response)
				{			
					dlgWorking.dismiss();				
					if (!result.success)
					{					
						// Enable save button
						_btnSave.setEnabled(true);
						// ERROR
						Log.d("SERVICE ERROR", result.error);
						onNetworkError();
					}
					else
					{
						// The listener is optional; without one the new place is simply dropped
						// after the dialog closes.
						if (_listener != null)
							_listener.onPlaceAdded(result.place);
						// The dialog closes only on success, so after an error the entered fields
						// remain for another try.
						dismiss();						
					}
				}				
				@Override
				public void failure(RetrofitError error)
				{
					// Enable save button
					_btnSave.setEnabled(true);
					dlgWorking.dismiss();
					// ERROR
					Log.d("SERVICE ERROR", error.toString());
					onNetworkError();
				}
			};			
			// The session token is passed separately from the request body.
			svc.place(token, req, cb);	
		}
	}
	
    void onNetworkError()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Dialog_NoActionBar));
		builder.setMessage(R.string.network_error_message)
	    	   .setTitle(R.string.network_error_title)
	    	   .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
			   {
				  	@Override
				  	public void onClick(DialogInterface dialog, int which)
				  	{
				  		dialog.cancel();
				  	}
			   });
   		AlertDialog dlg = builder.create();
   		dlg.show();
    }
	
	/**
	 * Serves the two pre-inflated category pages; instantiateItem returns the page itself as its
	 * key, so isViewFromObject can compare by identity.
	 */
	class CategoryPageAdapter extends PagerAdapter
	{  
	    @Override
	    public int getCount() 
	    {      
	    	return _pages.length;      
	    }

	    @Override
	    public boolean isViewFromObject(View view, Object object) 
	    {    
	    	return view == object;   
	    }  	    

	    @Override
	    public Object instantiateItem(ViewGroup container, int position) 
	    {
	        container.addView(_pages[position]);
	        return _pages[position];
	    }
	    
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	    	// The removed page is still held in _pages and is added back when the pager needs it
	    	// again.
	    	container.removeView((View)object);           
	    }
	}
}
