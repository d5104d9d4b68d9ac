/*
 * Shows a Twitter timeline in a pull-to-refresh list, using the access token stored through
 * TwitterUtils. On creation and on each pull it loads that token; only when one exists does it set
 * the token on the client and call reloadTimeLine. reloadTimeLine fetches the user timeline for a
 * fixed screen name in the background and replaces the adapter contents on the UI thread.
 * TweetAdapter draws each status with avatar, name, @handle and linkified text, and opens tapped
 * links with ACTION_VIEW. Without a stored token nothing is fetched and the list stays empty.
 */
package com.fenbevex.android.BeaMotion.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenbevex.android.BeaMotion.util.LinkUtils;
import com.fenbevex.android.BeaMotion.util.TwitterUtils;
import com.fenbevex.android.Response.R;
import com.loopj.android.image.SmartImageView;

import java.util.List;

import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.auth.AccessToken;

public class TwitterFragment extends BaseFragment {

    private View layout;
    private Twitter twitter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;
    private TweetAdapter adapter;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        layout = inflater.inflate(R.layout.fragment_twitter, container, false);
        this.twitter = TwitterUtils.getTwitterInstance(this.getActivity());
        // This instance is replaced further down in onCreateView by a second getTwitterInstance
        // call.
        this.twitter.setOAuthAccessToken(null);

        swipeRefreshLayout = (SwipeRefreshLayout) layout.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The token is read again on every pull rather than cached, so a token stored
                // after the screen opened is still used.
                AccessToken accessToken = TwitterUtils.loadAccessToken(getActivity());
                if (accessToken != null) {
                    TwitterFragment.this.twitter.setOAuthAccessToken(accessToken);
                    reloadTimeLine();
                }
                //refresh time is 2000ms
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The spinner stops 2000 ms after the pull whether or not the fetch has
                        // finished, and also when no fetch started at all.
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 2000);
            }
        });

        // Takes color resource ids, not color values.
        swipeRefreshLayout.setColorScheme(R.color.red, R.color.green, R.color.blue, R.color.yellow);

        // TimeLineの表示
        listView = (ListView) layout.findViewById(R.id.listViewTimeline);
        // Created empty; only reloadTimeLine fills it.
        this.adapter = new TweetAdapter(this.getActivity());
        listView.setAdapter(adapter);

        //show timeline immediately
        this.twitter = TwitterUtils.getTwitterInstance(this.getActivity());
        AccessToken accessToken = TwitterUtils.loadAccessToken(getActivity());
        if (accessToken != null) {
            twitter.setOAuthAccessToken(accessToken);
            reloadTimeLine();
        }

        return layout;
    }

    private void showToast(String text) {
        try {
            Toast.makeText(getActivity().getApplicationContext(), text, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {

        }
    }

    private void reloadTimeLine() {
        AsyncTask<Void, Void, List<twitter4j.Status>> task = new AsyncTask<Void, Void, List<twitter4j.Status>>() {
            @Override
            protected List<twitter4j.Status> doInBackground(Void... params) {
                // Stays null when a TwitterException is caught, which onPostExecute reports as
                // failure.
                ResponseList<twitter4j.Status> timeline = null;
                try {
                    // Fetches the timeline of the fixed screen name "sample_timeline", not that of
                    // the signed-in user.
                    timeline = TwitterFragment.this.twitter.getUserTimeline("sample_timeline");
                } catch (TwitterException e) {
                    e.printStackTrace();
                }
                return timeline;
            }

            @Override
            protected void onPostExecute(List<twitter4j.Status> result) {
                // Clearing before adding replaces the whole list instead of appending to it.
                if (result != null) {
                    adapter.clear();
                    for (twitter4j.Status status : result) {
                        adapter.add(status);
                    }
                    // Scrolls back to the first, newest-loaded item after each reload.
                    listView.setSelection(0);
                } else {
                    // The toast reads "failed to get the timeline".
                    showToast("タイムラインの取得に失敗しました…");
                }
            }
        };
        task.execute();
    }

    private class TweetAdapter extends ArrayAdapter<twitter4j.Status> {

        private LayoutInflater inflater;

        public TweetAdapter(Context context) {
            // The base row layout passed here is not used for display; getView inflates
            // list_item_tweet instead.
            super(context, android.R.layout.simple_list_item_1);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows are reused as they are; list_item_tweet is inflated only when there is
            // none.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_item_tweet, null);
            }
            // Guards against a position beyond the adapter's current item count.
            if (position < getCount()) {
                twitter4j.Status item = getItem(position);
                SmartImageView icon = (SmartImageView) convertView.findViewById(R.id.icon);
                // SmartImageView loads the avatar from the profile image URL.
                icon.setImageUrl(item.getUser().getProfileImageURL());
                TextView name = (TextView) convertView.findViewById(R.id.name);
                name.setText(item.getUser().getName());
                TextView screen_name = (TextView) convertView.findViewById(R.id.screen_name);
                screen_name.setText("@" + item.getUser().getScreenName());
                TextView text = (TextView) convertView.findViewById(R.id.text);
                text.setText(item.getText());
                // The listener's onLinkClicked receives the tapped URL, and its empty onClicked
                // means a tap outside any link does nothing.
                LinkUtils.autoLink(text, new LinkUtils.OnClickListener() {
                    @Override
                    public void onLinkClicked(String url) {
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        // Called on the enclosing fragment, since TweetAdapter is a non-static
                        // inner class.
                        startActivity(intent);
                    }

                    @Override
                    public void onClicked() {

                    }
                });
            }
            return convertView;
        }
    }
}
