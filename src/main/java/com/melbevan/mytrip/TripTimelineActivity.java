package com.melbevan.mytrip;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.melbevan.mytrip.dto.Trip;

import java.util.HashMap;

/**
 * TripTimelineActivity
 * displays the timeline of a trip using WebView
 */
public class TripTimelineActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_triptimeline);
    
    // get the Trip object
    final String trip_id = getIntent().getStringExtra("trip_id");
    Trip trip = Trip.getTripById(trip_id);
    
    // set the trip name
    TextView trip_name = (TextView) findViewById(R.id.trip_name);
    trip_name.setText(trip.name);
    
    // build the HTTP headers
    final HashMap<String, String> headers = new HashMap<String, String>();
    String authToken = getSharedPreferences("com.melbevan.mytrip", MODE_PRIVATE).getString("authToken", null);
    // If no token is stored, the header value is null.
    headers.put("X-Auth-Token", authToken);

    // set up the WebView
    WebView web_view = (WebView) findViewById(R.id.timeline_webview);

    // set the WebViewClient so we can add the authToken header
    web_view.setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean override_loading = false;
        // Only URLs under the service base are reloaded with the X-Auth-Token header, and true
        // tells the WebView the load was handled here. Other URLs return false, so the WebView
        // loads them itself without the header.
        if (url.startsWith(BuildCfg.ServiceBaseUrl)) {
          view.loadUrl(url, headers);
          override_loading = true;
        }
        return override_loading;
      }
    });
    
    // load the timeline
    web_view.loadUrl(trip.getTimelineURL(), headers);
    
    // enable javascript
    web_view.getSettings().setJavaScriptEnabled(true);
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // Report app lifecycle
    Config.collectLifecycleData(this);
  }
  
  @Override
  public void onPause() {

    // Report app lifecycle
    Config.pauseCollectingLifecycleData();

    super.onPause();
  }

  /**
   * onClickBanner
   * called when the banner is clicked
   * @param view
   */
  public void onClickBanner(View view) {
    // launch marketing activity
    startActivity(new Intent(getBaseContext(), MarketingActivity.class));
  }
}
