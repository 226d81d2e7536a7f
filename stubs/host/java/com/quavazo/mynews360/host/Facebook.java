// Stand-in for Facebook's sign-in service on the host (the service is not rebuilt): where the SDK would call the app
// back, it hands the app the answer — the login activity's result, with a token for the test's Facebook user, and
// that user's Graph "me" object. A test that uses it runs with @Config(shadows = Facebook.class, instrumentedPackages = "com.facebook").
package com.quavazo.mynews360.host;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Method;
import java.util.Collections;

import static org.robolectric.Shadows.shadowOf;

@Implements(GraphRequest.class)
public class Facebook
{
	private static JSONObject _me;

	@RealObject
	private GraphRequest _request;

	/** Answers the Facebook login the activity started: the user signed in to Facebook as the given Graph "me" user. */
	public static void signIn(Activity activity, JSONObject me) throws Exception
	{
		_me = me;
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).getNextStartedActivity();
		Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
		AccessToken token = new AccessToken("token-" + me.getString("id"), FacebookSdk.getApplicationId(), me.getString("id"),
			Collections.singleton("email"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
		Method result = Class.forName("com.facebook.login.LoginClient$Result")
			.getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
		result.setAccessible(true);
		Intent data = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token));
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK, data);
	}

	/** The Graph service: answers the "me" request with the signed-in user; it has nothing else. */
	@Implementation
	protected GraphRequestAsyncTask executeAsync()
	{
		GraphResponse response = "me".equals(_request.getGraphPath()) && _me != null
			? new GraphResponse(_request, null, _me.toString(), _me)
			: new GraphResponse(_request, null, "{}", new JSONObject());
		if (_request.getCallback() != null)
			new Handler(Looper.getMainLooper()).post(() -> _request.getCallback().onCompleted(response));
		return null;
	}
}
