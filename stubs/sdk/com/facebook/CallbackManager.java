// Stand-in for the Facebook SDK's CallbackManager: turns the sign-in activity result into a callback.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

public class CallbackManager {
	public static class Factory {
		public static CallbackManager create() {
			return new CallbackManager();
		}
	}

	FacebookCallback<LoginResult> callback;

	public void register(FacebookCallback<LoginResult> c) {
		callback = c;
	}

	/**
	 * In this stub the token comes from a plain string extra, unlike the real SDK's login result.
	 */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != LoginManager.REQUEST_CODE || callback == null)
			return false;
		String token = data == null ? null : data.getStringExtra(LoginManager.EXTRA_ACCESS_TOKEN);
		if (resultCode == Activity.RESULT_CANCELED)
			callback.onCancel();
		else if (resultCode == Activity.RESULT_OK && token != null)
			callback.onSuccess(new LoginResult(new AccessToken(token)));
		else
			callback.onError(new FacebookException("Sign-in returned no access token"));
		return true;
	}
}
