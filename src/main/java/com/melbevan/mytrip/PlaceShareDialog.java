/*
 * Lets the user write a message and share a place, either as a plain place share or, when a trip
 * is given, as a trip post that can carry a photo. onShare checks the message, disables the share
 * button while a request is in flight, and chooses the service call by whether _trip is null. On
 * success it closes the dialog and bumps the app's share count; on failure it re-enables the
 * button and shows a network error. For trip posts, onClickPhoto overlays a picker that starts
 * camera or gallery activities from the hosting BaseActivity, and setSelectedPhoto loads, rotates
 * and resizes the chosen image into _photo, which onShare then sends.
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
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbevan.mytrip.dto.BaseResponse;
import com.melbevan.mytrip.dto.Place;
import com.melbevan.mytrip.dto.PlaceShareRequest;
import com.melbevan.mytrip.dto.Trip;
import com.melbevan.mytrip.dto.TripShareRequest;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlaceShareDialog extends Dialog
{
	Place _place;
	/**
	 * Null for a plain place share; when set, it enables the photo picker and switches onShare to
	 * a trip post.
	 */
	Trip _trip;
	FordApplication _app;
	Button _btnShare;
	EditText _txtMessage;
	/**
	 * The resized photo the user chose. It stays null until setSelectedPhoto(Bitmap) runs, and it
	 * is what a trip post sends.
	 */
	Bitmap _photo;
	/**
	 * Kept so onClickPhoto can cast it to BaseActivity and start the picker activities, so a trip
	 * share needs a BaseActivity context.
	 */
	Context _context;
	
	public PlaceShareDialog(Context context, Place place)
	{
		this(context,place,null);
	}
	
	public PlaceShareDialog(Context context, Place place, Trip trip)
	{
		super(context, R.style.Custom_OverlayDialog);
		this.setCanceledOnTouchOutside(false);
		_app = FordApplication.getInstance();
		_place = place;
		_trip = trip;
		_context = context;
		
		// move position of dialog up a smidge
		float density = getContext().getResources().getDisplayMetrics().density;
		Window window = this.getWindow();
		WindowManager.LayoutParams wlp = window.getAttributes();
		wlp.gravity = Gravity.TOP;
		// Pins the window to the top with a 60 dp offset, truncated to an int; for example,
		// density 2.0 gives y = 120 px.
		wlp.y = (int)(60f*density);
		window.setAttributes(wlp);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		Window  window = this.getWindow();
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// Sizes the window to 300 by 300 dp, rounded to pixels; for example, density 3.0 gives
		// 900.5, which is cast to 900 px.
		int w = (int) (300.0f * metrics.density + 0.5f);
		int h = (int) (300.0f * metrics.density + 0.5f);
		window.setLayout(w, h);
		window.setBackgroundDrawableResource(android.R.color.transparent);
		
		this.setContentView(R.layout.dialog_place_share);
		
		String lang = _app.getLang();
		
		this.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		// Kept in a field so onShare and its callbacks can disable and re-enable it.
		_btnShare = ((Button) this.findViewById(R.id.btn_share));
		this.findViewById(R.id.btn_share).setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) {
				onShare();
			}
		});
		
		((TextView) this.findViewById(R.id.txt_name)).setText(_place.name.get(lang));
		
		if( _place.images.length > 0)
		{
			ImageView imgPlace = (ImageView) this.findViewById(R.id.img_photo);
			String imgUrl = BuildCfg.ServiceBaseUrl + "/img/" + _place.images[0].imageId;
			
			ImageLoader loader = ImageLoader.getInstance();
			loader.displayImage(imgUrl, imgPlace);
		}
		
		_txtMessage = (EditText) this.findViewById(R.id.txt_message);
		this.findViewById(R.id.img_photo).setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onClickPhoto();
			}
		});
		
		// only show clickable camera overlay if trip share
		if( null == _trip )
		{
			this.findViewById(R.id.camera_overlay).setVisibility(View.INVISIBLE);
		}
	}
	
	void onShare()
	{
		// Disabling the button first keeps repeated taps from sending a second request; each exit
		// path that does not close the dialog re-enables it.
		_btnShare.setEnabled(false);
		String message = _txtMessage.getText().toString();
		// An empty message stops here with an alert, and no request is sent.
		if( message.length() == 0 )
		{
			new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Dialog_NoActionBar))
				.setTitle(R.string.cant_continue)
				.setMessage(R.string.place_share_missing_message)
				.setPositiveButton(R.string.ok, 
					new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.cancel();
						}
					})
				.show();
			_btnShare.setEnabled(true);
			return;
		}
		
		if( null == _trip )
		{
			String token = _app.getToken();
			PlaceShareRequest request = new PlaceShareRequest();
			request.placeId = _place.id;
			request.facebookToken = _app.getFbToken();
			request.lang = _app.getLang();
			request.message = message;
			
			// Both callbacks dismiss this progress dialog before reporting the outcome.
			final Dialog dlgWorking = ProgressDialog.show(getContext(),getContext().getResources().getString(R.string.working),getContext().getResources().getString(R.string.wait));
			Service svc = FordApplication.getInstance().getService();
			svc.place(token, request, new Callback<BaseResponse>()
			{
				@Override
				public void success(BaseResponse result, Response response)
				{
					dlgWorking.dismiss();
					
					// A response with success false is handled like a transport failure: the
					// button is re-enabled, the error is logged and the network error alert is
					// shown.
					if( result.success == false )
					{
						_btnShare.setEnabled(true);
						Log.d("SERVICE ERROR", result.error);
						onNetworkError();
					}
					else
					{
						// if we get here then the place was posted without issue
						FordApplication.getInstance().incrementSharePostCount();
						PlaceShareDialog.this.dismiss();
					}
				}
	
				@Override
				public void failure(RetrofitError error)
				{
					_btnShare.setEnabled(true);
					dlgWorking.dismiss();
					Log.d("SERVICE ERROR", error.toString());
					onNetworkError();
				}
			});
		}
		else
		{
			String token = _app.getToken();
			TripShareRequest request = new TripShareRequest();
			request.placeId = _place.id;
			request.facebookToken = _app.getFbToken();
			request.lang = _app.getLang();
			request.message = message;
			// The trip id goes in key, and the image data is built from _photo as it stands now,
			// which is still null if no photo was chosen.
			request.key = _trip.id;
			request.image = BitmapHelper.getWellSizedImageData(_photo);
			// The visit time is the current device time, with a numeric zone offset such as +0000
			// after the seconds.
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
			request.visited = df.format(new Date());
			
			final Dialog dlgWorking = ProgressDialog.show(getContext(), getContext().getResources().getString(R.string.working), getContext().getResources().getString(R.string.wait));
			Service svc = FordApplication.getInstance().getService();
			svc.tripPost(token, request, new Callback<BaseResponse>()
			{
				@Override
				public void success(BaseResponse result, Response response)
				{
					dlgWorking.dismiss();
					
					if( result.success == false )
					{
						_btnShare.setEnabled(true);
						Log.d("SERVICE ERROR", result.error);
						onNetworkError();
					}
					else
					{
						// update trip post count
						_trip.postCount++;
						_trip.save();
						
						// if we get here then the place was posted without issue
						FordApplication.getInstance().incrementSharePostCount();
						PlaceShareDialog.this.dismiss();
					}
				}
	
				@Override
				public void failure(RetrofitError error)
				{
					_btnShare.setEnabled(true);
					dlgWorking.dismiss();
					Log.d("SERVICE ERROR", error.toString());
					onNetworkError();
				}
			});
		}
	}
	
	void onNetworkError()
	{
		new AlertDialog.Builder(new ContextThemeWrapper(getContext(), android.R.style.Theme_Holo_Dialog_NoActionBar))
			.setMessage(R.string.network_error_message)
			.setTitle(R.string.network_error_title)
			.setPositiveButton(R.string.ok, 
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();
					}
				})
			.show();
	}
	
	public void onClickPhoto()
    {
		if( null != _trip )
		{
			final View v = getLayoutInflater().inflate(R.layout.dialog_photopicker, null);
			// Starts the camera with request code 61, or the gallery pick below with request code
			// 60, on the hosting activity, which receives the result. Each of the three buttons
			// removes the picker overlay again.
			v.findViewById(R.id.take_photo).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					((BaseActivity)_context).startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), 61);
					((ViewGroup)v.getParent()).removeView(v);
				}
			});
			v.findViewById(R.id.from_photo_list).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					((BaseActivity)_context).startActivityForResult(new Intent(Intent.ACTION_PICK,
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 60);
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
			
			
			// Because findViewById here is the dialog's own, this content frame belongs to the
			// dialog, so the picker is drawn over it.
			ViewGroup rootView = (ViewGroup)findViewById(android.R.id.content);
	        rootView.addView(v);
		}
    }
    
    public void setSelectedPhoto(Uri uri)
    {
    	// Orientation is in degrees. It is applied only when the query returns exactly one row;
    	// otherwise, or when the provider returns no cursor, it stays 0.
    	Cursor cursor = this.getContext().getContentResolver().query(uri, new String[]{MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
    	int rotate = 0;
        if(cursor != null && cursor.getCount()==1)
        {
            cursor.moveToFirst();
            rotate=cursor.getInt(0);
        }
        // The cursor is closed whether or not a row was read.
        if(cursor != null) cursor.close();
        // Copied to a final local so the anonymous listener below can read it.
        final int orientation = rotate;
    	
    	ImageLoader loader = ImageLoader.getInstance();
    	// Loading is asynchronous, and only onLoadingComplete acts, so a failed or cancelled load
    	// leaves _photo and the overlay unchanged.
    	loader.loadImage(uri.toString(), new ImageLoadingListener()
		{ 
			@Override
			public void onLoadingStarted(String imageUri, View view) {
			}
			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) { 
			}
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
			{
				if( orientation > 0 )
				{
					Matrix mat = new Matrix();
				    mat.postRotate(orientation);
				    // Rotates into a new bitmap with filtering; for 90 degrees, a 400x300 image
				    // becomes 300x400.
				    loadedImage = Bitmap.createBitmap(loadedImage, 0, 0, loadedImage.getWidth(), 
				    		loadedImage.getHeight(), mat, true);
				}
				
				setSelectedPhoto(loadedImage);
				// Hides the camera overlay once a bitmap is loaded and shows it again if the
				// loaded bitmap is null.
				findViewById(R.id.camera_overlay).setVisibility(null!=loadedImage?View.INVISIBLE:View.VISIBLE);
			}
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
    }
    
    public void setSelectedPhoto(Bitmap photo)
    {
    	// Stores the output of BitmapHelper.resizeToFit with bounds 540 and 350, and this same
    	// bitmap is both displayed and later sent in a trip post.
    	_photo = BitmapHelper.resizeToFit(photo,  540,  350);
    	((ImageView)findViewById(R.id.img_photo)).setImageBitmap(_photo);
    }
}
