// Stand-in for the Facebook SDK's LoginManager: asks whoever answers ACTION_LOGIN for a token.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import java.util.Collection;

public class LoginManager {
	public static final String ACTION_LOGIN = "com.facebook.LOGIN";
	public static final String EXTRA_PERMISSIONS = "permissions";
	public static final String EXTRA_ACCESS_TOKEN = "access_token";
	public static final int REQUEST_CODE = 70;
	static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
		manager.register(callback);
	}

	/**
	 * Permissions pass unchecked here; the real SDK throws FacebookException for read permissions.
	 */
	public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
		Intent i = new Intent(ACTION_LOGIN).putExtra(EXTRA_PERMISSIONS, permissions.toArray(new String[0]));
		activity.startActivityForResult(i, REQUEST_CODE);
	}
}
