/*
 * Shows one trip, chosen by the trip_id extra, with its name, post count and kilometres travelled.
 * It also offers buttons to stop the trip, open its timeline, open a marketing screen from the
 * banner and send an email invite. The trip is loaded from storage in onCreate and reloaded in
 * each onResume before the labels are refreshed. Arabic swaps in a different banner image.
 */
package com.melbevan.mytrip;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.melbevan.mytrip.dto.Trip;

public class TripDashboardActivity extends BaseActivity {

    FordApplication _app;
    Trip _trip;
    TextView _tripPostCount;
    TextView _kmTravelled;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tripdashboard);
        _app = (FordApplication) getApplication();
        String trip_id = getIntent().getStringExtra("trip_id");
        // Looks up the stored trip. The screen needs a trip_id extra that matches a stored trip.
        _trip = Trip.getTripById(trip_id);
        ((TextView) findViewById(R.id.trip_name)).setText(_trip.name);
        _tripPostCount = (TextView) findViewById(R.id.trip_post_count);
        _kmTravelled = (TextView) findViewById(R.id.km_travelled);
        _updateLabels();
        ImageView imgBanner = (ImageView) findViewById(R.id.img_banner_ad);
        if("ar".equals(_app.getLang())) {
            imgBanner.setImageResource(R.drawable.banner_ad_ar);
        }

    }

    public void onResume() {
        super.onResume();
        Config.collectLifecycleData(this);
        // posts and distance may have been added to the stored trip while this screen was away
        _trip = Trip.getTripById(_trip.id);
        _updateLabels();
    }

    public void onPause() {
        Config.pauseCollectingLifecycleData();
        super.onPause();
    }


    void _updateLabels() {
        // Picks the plural form for the count, so 1 uses the singular string and 5 the plural.
        _tripPostCount.setText(String.format(getResources().getQuantityString(R.plurals.num_posts, _trip.postCount), _trip.postCount));
        // Converts metres to whole kilometres, truncated and zero-padded to four digits: 12345.6 m
        // gives 12 and shows "0012".
        _kmTravelled.setText(String.format("%04d", (int) (_trip.distanceTravelled / 1000.0)));
    }

    public void onClickStopMyTrip(View view) {
        _app.trackAction("start trip:stop trip", null);
        // Ends the trip through Trip, then closes the dashboard.
        _trip.stopTrip();
        finish();
    }

    public void onClickTripTimeline(View view) {
        _app.trackAction("start trip:timeline", null);
        Intent i = new Intent(getBaseContext(), TripTimelineActivity.class);
        i.putExtra("trip_id", _trip.id);
        startActivity(i);
    }

    public void onClickBanner(View view) {
        startActivity(new Intent(getBaseContext(), Marketing2Activity.class));
    }

    public void onClickInviteFriends(View view) {
        _app.trackAction("track trip:favorite:friends", null);
        // ACTION_SENDTO with a bare mailto: URI limits the choice to email apps. The subject and
        // the HTML body carry the trip name and its timeline URL.
        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        i.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.invite_friends_subject, _trip.name));
        i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(getResources().getString(R.string.invite_friends_html_body, _trip.name, _trip.getTimelineURL())));
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            final AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setMessage(getResources().getString(R.string.no_email_client));
            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ad.dismiss();
                }
            });
            ad.show();
        }
    }

}
