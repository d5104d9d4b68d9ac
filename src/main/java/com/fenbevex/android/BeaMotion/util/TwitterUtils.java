package com.fenbevex.android.BeaMotion.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.fenbevex.android.Response.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;

/**
 * The app's Twitter client and its access token, kept in the "twitter" preferences.
 */
public class TwitterUtils {

	private static final String PREF_NAME = "twitter";
	private static final String TOKEN = "access_token";
	private static final String TOKEN_SECRET = "access_token_secret";

	/**
	 * A new instance each call, since twitter4j refuses a second setOAuthConsumer on one instance.
	 * It carries the stored access token when there is one.
	 */
	public static Twitter getTwitterInstance(Context context) {
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer(context.getString(R.string.twitter_consumer_key),
				context.getString(R.string.twitter_consumer_secret));
		AccessToken accessToken = loadAccessToken(context);
		if (accessToken != null) {
			twitter.setOAuthAccessToken(accessToken);
		}
		return twitter;
	}

	public static void storeAccessToken(Context context, AccessToken accessToken) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, accessToken.getToken());
		editor.putString(TOKEN_SECRET, accessToken.getTokenSecret());
		editor.apply();
	}

	/**
	 * The stored access token, or null when none is stored.
	 */
	public static AccessToken loadAccessToken(Context context) {
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String token = pref.getString(TOKEN, null);
		String tokenSecret = pref.getString(TOKEN_SECRET, null);
		if (token == null || tokenSecret == null) {
			return null;
		}
		return new AccessToken(token, tokenSecret);
	}

	public static boolean hasAccessToken(Context context) {
		return loadAccessToken(context) != null;
	}
}
