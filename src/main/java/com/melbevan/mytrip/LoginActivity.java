/*
 * Gates sign-in behind an agreement checkbox, then registers the user with the service either with
 * a Facebook access token or as a guest with a null token. Facebook login results reach the
 * registered callback only through the CallbackManager, which onActivityResult must feed; a
 * successful login passes its token to createUser. createUser posts a UserRequest asynchronously:
 * on success it stores the Facebook info and session token and replaces this activity with
 * MapActivity, while a false success flag or a transport failure shows a network error alert. The
 * terms and privacy links open server-hosted pages in a WebViewDialog.
 */
package com.melbevan.mytrip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;

import com.adobe.mobile.Config;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.melbevan.mytrip.dto.UserRequest;
import com.melbevan.mytrip.dto.UserResponse;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LoginActivity extends BaseActivity 
{
	FordApplication _app;	
	LoginManager _loginManager;
	/**
	 * Created once per activity; it routes the login result delivered to onActivityResult to the
	 * callback registered below.
	 */
	CallbackManager _callbackManager;
	ProgressDialog _barWorking;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		_app = (FordApplication)getApplication();
		
		_loginManager = LoginManager.getInstance();
		_callbackManager = CallbackManager.Factory.create();
		_loginManager.registerCallback(_callbackManager, new FacebookCallback<LoginResult>() 
		{
		    @Override
		    public void onSuccess(LoginResult loginResult) 
		    {
		    	String fbToken = loginResult.getAccessToken().getToken();
		    	Log.d("LoginActivity", "FB Token received");
		    	// The token goes straight to the service; nothing is stored until the service
		    	// reply succeeds.
		    	createUser(fbToken);
		    }

		    // Cancelling leaves the user on this screen with no message.
		    @Override
		    public void onCancel() 
		    {

		    }

		    @Override
		    public void onError(FacebookException exception) 
		    {
		    	Log.d("FB ERROR", exception.getMessage());
		    }
		});				
	}
	
	@Override
    public void onResume()
    {
            super.onResume();
            Config.collectLifecycleData(this);
            _app.trackState("login", null);
    }
    
    @Override
    public void onPause()
    {
            Config.pauseCollectingLifecycleData();
            super.onPause();
    }
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	    // Without this forwarding, none of the FacebookCallback methods above would be called.
	    _callbackManager.onActivityResult(requestCode, resultCode, data);
	}
	
	public void onClickFacebook(View view)
	{
		if (checkAgreement())
		{
			Map<String, Object> contextData = new HashMap<String, Object>();
			contextData.put("event14", "1");
			_app.trackAction("login:facebook", contextData);
			
			// Login Process
			_loginManager.logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
	    }
	}
	
	public void onClickGuest(View view)
	{
		if (checkAgreement())
		{
			// The guest path sends a request with a null facebookToken, and the action is tracked
			// as soon as the request is issued, not when it completes.
			createUser(null);
			_app.trackAction("login:guest", null);
		}
	}
	
	/* 
	 * Check that the user has ticked the has read agreement.
	 * If not display alert
	 */
	boolean checkAgreement()
	{
		// Returns true only when the box is ticked; otherwise it shows an alert whose OK button
		// just closes it, and the caller does nothing further.
		boolean agreed = true;
		CheckBox btnAgree = (CheckBox)findViewById(R.id.btn_agree);
		if (!btnAgree.isChecked())
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.agree_message)
		    	.setTitle(R.string.agree_title)
		    	.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						dialog.cancel();	
					}
				});

			AlertDialog dialog = builder.create();			
			dialog.show();	
			agreed = false;
		}
		return agreed;
	}
	
	// Create user
	void createUser(final String fbToken)
	{
		Service svc = FordApplication.getInstance().getService();
		
		UserRequest req = new UserRequest();
		req.facebookToken = fbToken;
		
		// The field is replaced on each call, and each callback outcome dismisses it.
		_barWorking = ProgressDialog.show(this, getResources().getString(R.string.working), getResources().getString(R.string.wait));
		Callback<UserResponse> cb = new Callback<UserResponse>(){
				@Override
				public void success(UserResponse result, Response response)
				{									
					// The progress dialog is dismissed on both outcomes. On success, onComplete
					// finishes this activity.
					if (!result.success)
					{
						// Stop progress
						_barWorking.dismiss();
					
						// ERROR
						Log.d("SERVICE ERROR", result.error);
						onNetworkError();
					}
					else
					{
						_barWorking.dismiss();
						// For a guest, fbToken is null, so null is stored together with the
						// returned name before onComplete stores the session token.
						_app.setFacebookInfo(fbToken, result.name);
						onComplete(result.token);
					}
				}
				
				@Override
				public void failure(RetrofitError error)
				{
					// ERROR
					Log.d("SERVICE ERROR", error.toString());
					// Stop progress
					_barWorking.dismiss();
					onNetworkError();
				}
			};			
		svc.user(req, cb);		
	}
	
	public void onTerms(View view)
	{
		 _app.trackAction("login:terms", null);
		 openView(R.string.login_terms, "legal#terms");
	}
	
	public void onPrivacy(View view)
	{
		 _app.trackAction("login:privacy", null);
		 openView(R.string.login_privacy, "legal#privacy");
	}
	
	void openView(int titleResId, String viewName)
	{
		String lang = _app.getLang();
		// For example, lang "en" and "legal#terms" give ServiceBaseUrl + "/views/en/legal#terms".
		String loadUrl = BuildCfg.ServiceBaseUrl + "/views/" + lang  + "/" + viewName;
		Dialog dlg = new WebViewDialog(this, titleResId, loadUrl);
		dlg.show();		
	}
	
    void onNetworkError()
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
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
		
	void onComplete(String token)
	{
		_app.setToken(token);
		Intent intent = new Intent(getBaseContext(), MapActivity.class);
		startActivity(intent);
		// Finishing removes the login screen, so Back from the map does not return here.
		finish();		
	}
}
