/*
 * Shows the user's profile screen with two switchable lists: posts fetched from the server, and
 * trips read locally through Trip. onCreate wires up both adapters and starts the asynchronous
 * posts request. It then fills the trip list and both counts at once, and selects the posts tab.
 * Both tabs follow one pattern: _setActiveTab highlights one tab header and shows its list, and
 * hides the other list with GONE. The help and profile-settings buttons open a web dialog or
 * another activity.
 */
package com.melbevan.mytrip;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.melbevan.mytrip.dto.MyPost;
import com.melbevan.mytrip.dto.MyPostsResponse;
import com.melbevan.mytrip.dto.Trip;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileOverviewActivity extends BaseActivity {

    /**
     * Application object, used for analytics tracking in onResume and _setActiveTab.
     */
    FordApplication _app;
    LinearLayout _postsTab;
    TextView _postCount;
    TextView _postLabel;
    ListView _postList;
    LinearLayout _tripsTab;
    TextView _tripCount;
    TextView _tripLabel;
    ListView _tripList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profileoverview);
        _app = (FordApplication) getApplication();

        _postCount = (TextView) findViewById(R.id.post_count);
        _postLabel = (TextView) findViewById(R.id.post_label);
        _postsTab = (LinearLayout) findViewById(R.id.posts_tab);
        _postList = (ListView) findViewById(R.id.post_list);

        _tripCount = (TextView) findViewById(R.id.trip_count);
        _tripLabel = (TextView) findViewById(R.id.trip_label);
        _tripsTab = (LinearLayout) findViewById(R.id.trips_tab);
        _tripList = (ListView) findViewById(R.id.trip_list);

        // Declared final so the posts callback below can refill it. Each cell shows the post's
        // message text and its image, loaded by URL from the service's /img/ path.
        final ArrayAdapter<MyPost> post_adapter = new ArrayAdapter<MyPost>(this, R.layout.listview_post_list_cell) {
                public View getView(int position, View convertView, ViewGroup parent) {
                    if (convertView == null)
                        convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_post_list_cell, parent, false);
                    MyPost p = getItem(position);
                    ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                    String imgUrl = BuildCfg.ServiceBaseUrl + "/img/" + p.imageId;
                    ImageLoader loader = ImageLoader.getInstance();
                    loader.displayImage(imgUrl ,thumbnail);
                    TextView title = (TextView) convertView.findViewById(R.id.description);
                    title.setText(p.message);
                    return convertView;
                }
        };
        _postList.setAdapter(post_adapter);
        // The request runs asynchronously with the stored auth token, and its callback runs after
        // onCreate has set a local count below. A reply overwrites that value with the server's
        // number of posts, and a failure overwrites it with 0.
        FordApplication.getInstance().getService().posts(FordApplication.getInstance().getToken(), new Callback<MyPostsResponse>() {
            @Override
            public void success(MyPostsResponse myPostsResponse, Response response) {
                // Clearing first makes the list hold exactly the server's posts, with nothing left
                // over from an earlier fill.
                post_adapter.clear();
                post_adapter.addAll(myPostsResponse.posts);
                _postCount.setText("" + myPostsResponse.posts.length);
            }

            @Override
            public void failure(RetrofitError error) {
                _postCount.setText("0");
            }
        });

        // Each trip cell shows the trip's name and completion date, the first image of its place,
        // and a marker when it is the active trip. Tapping a cell opens that trip's timeline.
        ArrayAdapter<Trip> trip_adapter = new ArrayAdapter<Trip>(this, R.layout.listview_trip_list_cell) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_trip_list_cell, parent, false);
                final Trip t = getItem(position);
                TextView title = (TextView) convertView.findViewById(R.id.trip_name);
                title.setText(t.name);
                TextView info = (TextView) convertView.findViewById(R.id.trip_date);
                // A trip with no completion date shows an empty date. Otherwise the date is
                // formatted in the device locale's short style.
                String date = t.completionDate == null ? "" : DateFormat.getDateInstance(DateFormat.SHORT).format(t.completionDate);
                info.setText(date);

                ImageView thumbnail = (ImageView) convertView.findViewById(R.id.thumbnail);
                // Clearing the bitmap when the place has no images stops a recycled cell from
                // keeping the previous trip's picture.
                if (t.place.images.length > 0 ) {
                    String imgUrl = BuildCfg.ServiceBaseUrl + "/img/" + t.place.images[0].imageId;
                    ImageLoader loader = ImageLoader.getInstance();
                    loader.displayImage(imgUrl ,thumbnail);

                } else {
                    thumbnail.setImageBitmap(null);
                }

                View active = convertView.findViewById(R.id.trip_active);
                // The marker shows only when an active trip exists and its id equals this trip's
                // id. INVISIBLE keeps the marker's space in the layout either way.
                active.setVisibility(Trip.getActiveTrip() != null && Trip.getActiveTrip().id.equals(t.id) ? View.VISIBLE : View.INVISIBLE);
                // A new listener is set on every bind, so a recycled cell opens the trip it now
                // shows, which is captured as the final t.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(getBaseContext(), TripTimelineActivity.class);
                        i.putExtra("trip_id", t.id);
                        startActivity(i);
                    }
                });
                return convertView;
            }
        };
        _tripList.setAdapter(trip_adapter);
        // Trips come synchronously from local storage, so this list and its count are filled
        // before the screen appears.
        trip_adapter.addAll(Trip.getTrips());

        _tripCount.setText("" + Trip.getTrips().size());
        // Sets the first post count from local data: shared posts plus posts counted on trips. The
        // server reply replaces it when it arrives.
        _postCount.setText("" + (FordApplication.getInstance().getSharePostCount() + Trip.getPostCount()));

        // Posts is the starting tab. Like every tab switch, this call also records a tracking
        // action.
        _setActiveTab(true);

        String fb_name = FordApplication.getInstance().getFbName();
        // When getFbName has no stored name, the screen shows the localized guest string.
        if (fb_name == null)
            fb_name = getResources().getString(R.string.guest);
        ((TextView) findViewById(R.id.user_name)).setText(fb_name);

        loadImageViewWithRoundedImage((ImageView) findViewById(R.id.user_picture), FordApplication.getInstance().getFbPictureURL());
    }

    public void onResume() {
        super.onResume();
        // Analytics lifecycle collection resumes here and is paused in onPause before super, so it
        // covers the activity's foreground period.
        Config.collectLifecycleData(this);
        _app.trackState("profile", null);
    }

    public void onPause() {
        Config.pauseCollectingLifecycleData();
        super.onPause();
    }

    public void onClickPostsTab(View v) {
        _setActiveTab(true);
    }

    public void onClickTripsTab(View v) {
        _setActiveTab(false);
    }

    public void onClickSettings(View v) {
        openView(R.string.help, "help");
    }

    public void onClickProfileSettings(View v) {
        startActivity(new Intent(this, ProfileActivity.class));
    }

    /**
     * Opens a server-hosted page in a dialog. Only Arabic devices get the "ar" path; every other
     * language falls back to "en", so a French device loads /views/en/help.
     */
    void openView(int title, String viewName) {
        String lang = Locale.getDefault().getLanguage().equals("ar") ? "ar" : "en";
        String url = BuildCfg.ServiceBaseUrl + "/views/" + lang + "/" + viewName;
        Dialog webViewDialog = new WebViewDialog(this, title, url);
        webViewDialog.show();
    }

    /**
     * Tracks the switch as "profile:posts" or "profile:road trips". It then gives the chosen tab
     * the highlight colours and a visible list, and greys out the other tab, hiding its list with
     * GONE so it takes no space.
     */
    void _setActiveTab(boolean isPostsTab) {
        _app.trackAction("profile:" + (isPostsTab ? "posts" : "road trips"), null);
        if (isPostsTab) {
            _postsTab.setBackgroundColor(0xFFBCE8FF);
            _postCount.setTextColor(0xFF2D96CD);
            _postLabel.setTextColor(0xFF2D96CD);
            _postList.setVisibility(View.VISIBLE);
            _tripsTab.setBackgroundColor(Color.WHITE);
            _tripCount.setTextColor(0xFFCCCCCC);
            _tripLabel.setTextColor(0xFFCCCCCC);
            _tripList.setVisibility(View.GONE);
        } else {
            _postsTab.setBackgroundColor(Color.WHITE);
            _postCount.setTextColor(0xFFCCCCCC);
            _postLabel.setTextColor(0xFFCCCCCC);
            _postList.setVisibility(View.GONE);
            _tripsTab.setBackgroundColor(0xFFBCE8FF);
            _tripCount.setTextColor(0xFF2D96CD);
            _tripLabel.setTextColor(0xFF2D96CD);
            _tripList.setVisibility(View.VISIBLE);
        }
    }

}
