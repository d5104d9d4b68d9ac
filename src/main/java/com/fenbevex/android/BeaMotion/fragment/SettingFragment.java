/*
 * Builds the settings screen: it loads three on/off flags from the private "settings" preferences
 * into the application object, binds two toggles that update those flags and write all three back,
 * and adds a Twitter sign-in button and two mail buttons. Sign-in happens in two steps.
 * startAuthorize fetches a request token in the background and opens the authorization URL in a
 * browser. onNewIntent later receives the callback URI and exchanges the saved requestToken plus
 * the verifier for an access token, which successOAuth stores before disabling the button. The
 * twitter and requestToken fields carry state between the two steps, so the exchange depends on
 * startAuthorize having run on this same instance.
 */
package com.fenbevex.android.BeaMotion.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.fenbevex.android.BeaMotion.AppDelegate;
import com.fenbevex.android.BeaMotion.activity.MainActivity;
import com.fenbevex.android.BeaMotion.util.TwitterUtils;
import com.fenbevex.android.Response.R;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;

public class SettingFragment extends BaseFragment {

    private View layout;
    /**
     * Client shared by both sign-in steps; it starts with its access token cleared.
     */
    private Twitter twitter;
    /**
     * Written on the background thread in startAuthorize and read later in onNewIntent, so it must
     * still hold the token when the browser returns.
     */
    private RequestToken requestToken;
    /**
     * Sent when requesting the token and reused as the prefix that onNewIntent matches against the
     * returning URI.
     */
    private String callbackURL;
    /**
     * Holds the keys settings_bgm, settings_se and settings_push, read here and written by
     * saveSettings.
     */
    private SharedPreferences pref;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout = inflater.inflate(R.layout.fragment_setting, container, false);
        callbackURL = getString(R.string.twitter_callback_url);
        this.twitter = TwitterUtils.getTwitterInstance(this.getActivity());
        this.twitter.setOAuthAccessToken(null);

        pref = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);
        AppDelegate app = (AppDelegate) getActivity().getApplication();
        // Each flag defaults to true when it has never been saved, so a first run starts with
        // music, sound effects and push all on.
        app.setBgm(pref.getBoolean("settings_bgm", true));
        app.setSe(pref.getBoolean("settings_se", true));
        // Push has no toggle on this screen but is still loaded, so saveSettings writes its stored
        // value back unchanged.
        app.setPush(pref.getBoolean("settings_push", true));

        // BGMの設定
        ToggleButton toggleBgm = (ToggleButton) layout.findViewById(R.id.toggleButtonBgm);
        toggleBgm.setTextOff("Off");
        toggleBgm.setTextOn("On");
        // The checked state is set before the listener is attached, so this call neither starts
        // music nor saves.
        toggleBgm.setChecked(app.isBgm());
        toggleBgm.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppDelegate app = (AppDelegate) SettingFragment.this.getActivity().getApplication();
                app.setBgm(isChecked);
                // Assumes the host activity is MainActivity; any other host fails the cast at
                // runtime.
                MainActivity main = (MainActivity) SettingFragment.this.getActivity();
                if (isChecked) {
                    // sound on
                    main.startMusic();
                } else {
                    // sound off
                    main.pauseMusic();
                }
                // saveSettings reads the flags from the application object, so app.setBgm must run
                // before it or the old value would be saved.
                saveSettings();
            }
        });

        // SEの設定
        ToggleButton toggleSe = (ToggleButton) layout.findViewById(R.id.toggleButtonSe);
        toggleSe.setTextOff("Off");
        toggleSe.setTextOn("On");
        toggleSe.setChecked(app.isSe());
        toggleSe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppDelegate app = (AppDelegate) SettingFragment.this.getActivity().getApplication();
                app.setSe(isChecked);
                saveSettings();
            }
        });

        // Twitter連携(OAuth)の設定
        Button buttonOAuth = (Button) layout.findViewById(R.id.buttonOAuth);
        // With a stored token the label shows the signed-in text and the button is disabled, so
        // this screen offers no way to sign in again.
        if (TwitterUtils.hasAccessToken(getActivity())) {
            TextView tv = (TextView) layout.findViewById(R.id.textViewOAuth);
            tv.setText(getActivity().getString(R.string.oauthenticated));
            buttonOAuth.setEnabled(false);
        }
        buttonOAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SettingFragment.this.startAuthorize();
            }
        });

        // アーティスト宛メール送信ボタンの設定
        Button buttonMailArtist = (Button) layout.findViewById(R.id.buttonMailArtist);
        // The intent below is pinned to this package with setPackage, so the button is disabled
        // when that package is not installed.
        if (!appInstalled(getActivity(), "com.google.android.gm")) {
            buttonMailArtist.setEnabled(false);
        }
        buttonMailArtist.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mailTo = "mailto:";
                // The bare "mailto:" leaves the recipient empty for the user to fill in.
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(mailTo));
                intent.setPackage("com.google.android.gm");
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                ((MainActivity) getActivity()).startActivityToSns(intent);
            }
        });

        // アプリ宛メール送信ボタンの設定
        Button buttonMailApp = (Button) layout.findViewById(R.id.buttonMailApp);
        if (!appInstalled(getActivity(), "com.google.android.gm")) {
            buttonMailApp.setEnabled(false);
        }
        buttonMailApp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the artist button except that the recipient is filled in.
                String mailTo = "mailto:contact@mail.example";
                Intent intent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.parse(mailTo));
                intent.setPackage("com.google.android.gm");
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");
                ((MainActivity) getActivity()).startActivityToSns(intent);
            }
        });

        return layout;
    }

    /**
     * Writes all three flags from the application object rather than from the toggles, so both
     * values always come from one source.
     */
    private void saveSettings() {
        SharedPreferences.Editor editor = pref.edit();
        AppDelegate app = (AppDelegate) getActivity().getApplication();
        editor.putBoolean("settings_bgm", app.isBgm());
        editor.putBoolean("settings_se", app.isSe());
        editor.putBoolean("settings_push", app.isPush());
        // apply() returns without waiting for the write to disk.
        editor.apply();
    }

    /**
     * Returns true only when getPackageInfo succeeds, and false on NameNotFoundException.
     */
    boolean appInstalled(Context context, String packageName) {
        // Only the exception matters; the returned package info and the GET_ACTIVITIES flag do not
        // change the result.
        PackageManager packageManager = context.getPackageManager();
        boolean app_installed = false;
        try {
            packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        } catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    /*
     * Twitter認証を開始。ブラウザが起動し、Twitterのアプリ認証画面が開かれる。
     */
    private void startAuthorize() {
        // Requesting a token is a blocking network call, and Android rejects network calls on the
        // main thread, so it runs in doInBackground.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                // The token is assigned on the worker thread and read later on the main thread by
                // onNewIntent.
                try {
                    // リクエストトークンを取得
                    requestToken = SettingFragment.this.twitter.getOAuthRequestToken(callbackURL);
                    // OAuth認証画面のURLを返す
                    return requestToken.getAuthorizationURL();
                } catch (TwitterException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Any failure produces null, which onPostExecute treats as "do nothing", so the
                // user sees no message.
                return null;
            }

            @Override
            protected void onPostExecute(String url) {
                // onPostExecute runs on the UI thread, so starting the browser activity from here
                // is allowed.
                if (url != null) {
                    // ブラウザで認証URLが開く
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
            }
        };
        // Runs the task once; every button press creates a new task and a new request token.
        task.execute();
    }

    /*
     * 認証後の処理を行う
     */
    public void onNewIntent(Intent intent) {
        // Returns early when there is no data or the URI does not start with callbackURL. For
        // example, callbackURL followed by "?oauth_verifier=abc" passes and yields the verifier
        // "abc".
        if (intent == null || intent.getData() == null || !intent.getData().toString().startsWith(callbackURL)) {
            return;
        } else {
            // getQueryParameter returns null when the parameter is missing; that null reaches the
            // task, which skips the exchange and reports failure.
            String verifier = intent.getData().getQueryParameter("oauth_verifier");
            // 認証後のリクエストトークンとキーを使いアクセストークンを取得
            AsyncTask<String, Void, AccessToken> task = new AsyncTask<String, Void, AccessToken>() {
                @Override
                protected AccessToken doInBackground(String... params) {
                    AccessToken accessToken = null;
                    try {
                        // A missing verifier leaves accessToken null, the same result as a failed
                        // exchange.
                        if (params[0] != null) {
                            // アクセストークン
                            accessToken = SettingFragment.this.twitter.getOAuthAccessToken(requestToken, params[0]);
                        }
                    } catch (TwitterException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Returns null after any caught exception, and onPostExecute shows the failure
                    // toast for that.
                    return accessToken;
                }

                @Override
                protected void onPostExecute(AccessToken accessToken) {
                    // The toasts read "authentication succeeded" and "authentication failed".
                    if (accessToken != null) {
                        showToast("認証成功！");
                        successOAuth(accessToken);
                    } else {
                        showToast("認証失敗…");
                    }
                }
            };

            // The verifier arrives in doInBackground as params[0].
            task.execute(verifier);
        }
    }

    /*
     * OAuth認証に成功したときの処理
     */
    private void successOAuth(AccessToken accessToken) {
        // Stored through TwitterUtils, the same helper whose hasAccessToken check decides this
        // screen's state in onCreateView.
        TwitterUtils.storeAccessToken(getActivity(), accessToken);
        // Puts the views into the same state as the signed-in branch of onCreateView, without
        // recreating the screen.
        TextView tv = (TextView) layout.findViewById(R.id.textViewOAuth);
        tv.setText(getActivity().getString(R.string.oauthenticated));
        Button buttonOAuth = (Button) layout.findViewById(R.id.buttonOAuth);
        buttonOAuth.setEnabled(false);
    }

    private void showToast(String text) {
        // Exceptions are swallowed, for example a null getActivity() after the fragment is
        // detached, so the toast is simply not shown.
        try {
            Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

}
