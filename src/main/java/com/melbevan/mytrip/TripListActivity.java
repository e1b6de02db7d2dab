/*
 * Shows the trips from Trip.getTrips() in a list, one cell per trip with its name, short
 * completion date, a thumbnail of its place's first image and a marker on the active trip. Tapping
 * a cell opens TripTimelineActivity with that trip's id. Config lifecycle collection starts on
 * resume and pauses on pause.
 */
package com.melbevan.mytrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.melbevan.mytrip.dto.Trip;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DateFormat;

public class TripListActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_triplist);

        final ListView trip_list = (ListView)findViewById(R.id.trip_list);

        final ArrayAdapter<Trip> trip_adapter = new ArrayAdapter<Trip>(this, R.layout.listview_trip_list_cell) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Cells are recycled, so only a null convertView is inflated and every field below
                // is set again on each call so no content from an earlier trip is left behind.
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_trip_list_cell, parent, false);
                }
                final Trip t = getItem(position);


                ((TextView)convertView.findViewById(R.id.trip_name)).setText(t.name);
                // A trip with no completion date shows an empty string instead of a date.
                String date = t.completionDate == null ? "" : DateFormat.getDateInstance(DateFormat.SHORT).format(t.completionDate);
                ((TextView)convertView.findViewById(R.id.trip_date)).setText(date);

                ImageView thumbnail = (ImageView)convertView.findViewById(R.id.thumbnail);
                // The URL is the service base URL plus "/img/" plus the first image's id; with no
                // images the bitmap is cleared so a reused cell doesn't keep another trip's
                // thumbnail.
                if (t.place.images.length > 0) {
                    String imgUrl = BuildCfg.ServiceBaseUrl + "/img/" + t.place.images[0].imageId;
                    ImageLoader il = ImageLoader.getInstance();
                    il.displayImage(imgUrl, thumbnail);
                }
                else {
                    thumbnail.setImageBitmap(null);
                }

                // The marker shows only when there is an active trip and its id equals this trip's
                // id; INVISIBLE keeps its space in the layout.
                convertView.findViewById(R.id.trip_active).setVisibility(Trip.getActiveTrip() != null && Trip.getActiveTrip().id.equals(t.id) ? View.VISIBLE : View.INVISIBLE);

                // A new listener is set on every bind so the click opens the trip now shown in
                // this cell, not the one it held before reuse.
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(TripListActivity.this.getBaseContext(), TripTimelineActivity.class);
                        i.putExtra("trip_id", t.id);
                        startActivity(i);
                    }
                });

                return convertView;
            }
        };
        trip_list.setAdapter(trip_adapter);
        trip_adapter.addAll(Trip.getTrips());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Collection starts after the superclass has resumed.
        Config.collectLifecycleData(this);
    }

    @Override
    public void onPause() {
        // Collection pauses before the superclass pauses, the reverse of onResume.
        Config.pauseCollectingLifecycleData();
        super.onPause();
    }

}
