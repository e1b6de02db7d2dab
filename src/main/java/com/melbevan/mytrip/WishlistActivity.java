package com.melbevan.mytrip;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.melbevan.mytrip.dto.Place;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zentatec.ngx.SKCoordinate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * WishlistActivity
 * displays the Wish List activity.
 */
public class WishlistActivity extends BaseActivity {

  FordApplication _app;
  /**
   * _favorites lines up with the adapter rows shifted by one, because adapter row 0 is the null
   * header.
   */
  ArrayList<KeyValuePair<Integer, Date>> _favorites;
  ArrayAdapter<KeyValuePair<Integer, Date>> _adapter;
  ListView _wishList;
  int _sortOrder = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wishlist);
    _app = (FordApplication) getApplication();
    _favorites = new ArrayList<KeyValuePair<Integer, Date>>();
    _wishList = (ListView) findViewById(R.id.wish_list);
    _adapter = new ArrayAdapter<KeyValuePair<Integer, Date>>(this, R.layout.listview_wishlist_cell) {
      @Override public View getView(final int position, View convertView, ViewGroup parent) {
        
        // inflate the listview cell
        if(convertView == null) {
          convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_wishlist_cell, parent, false);
        }
        
        // get the key value pair (key=id, value=date added)
        KeyValuePair<Integer, Date> kvp = getItem(position);
        // a recycled row must not keep the tap action of the place it showed before
        convertView.setOnClickListener(null);
        
        // A null item is the header row with the alerts switch, and it is always at position 0.
        if(kvp == null) {
          convertView.findViewById(R.id.wishlist_initial_cell).setVisibility(View.VISIBLE);
          convertView.findViewById(R.id.wishlist_entry_cell).setVisibility(View.GONE);
          Switch alerts = (Switch) convertView.findViewById(R.id.set_alerts);
          // The switch state is set before this bind attaches its listener. A recycled header view
          // may still hold the earlier listener.
          alerts.setChecked(FordApplication.getInstance().getWishlistAlertsEnabled());
          alerts.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              FordApplication.getInstance().setWishlistAlertsEnabled(isChecked);
              _app.trackAction("favorite:alert", null);
            }
          });
        } else {
          
          // get a reference to the place with this id
          final Place p = _getPlaceById(kvp.key);
          
          convertView.findViewById(R.id.wishlist_initial_cell).setVisibility(View.GONE);
          convertView.findViewById(R.id.wishlist_entry_cell).setVisibility(View.VISIBLE);
          
          if(p != null) {
           
            // set the name and description
            ((TextView) convertView.findViewById(R.id.location_name)).setText(p.name.get(FordApplication.getInstance().getLang()));
            ((TextView) convertView.findViewById(R.id.location_description)).setText(p.description.get(FordApplication.getInstance().getLang()));
            
            // load the thumbnail
            ((ImageView) convertView.findViewById(R.id.location_thumbnail)).setImageBitmap(null);
            if(p.images.length > 0) {
              ImageView thumbnail = (ImageView) convertView.findViewById(R.id.location_thumbnail);
              // Only the first image is shown, e.g. imageId 42 gives ServiceBaseUrl + "/img/42".
              final String imgUrl = BuildCfg.ServiceBaseUrl + "/img/" + p.images[0].imageId;
              ImageLoader loader = ImageLoader.getInstance();
              loader.displayImage(imgUrl, thumbnail);
            }
            
            // onclick listener to return the place or center the map on it
            convertView.setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                // Both branches finish with RESULT_OK and the place id. "place_id" is sent when
                // the caller asked for an item back, and "center_on" is sent otherwise.
                if (getIntent().hasExtra("return_item")){
                   Intent i = new Intent();
                   i.putExtra("place_id", p.id);
                   setResult(RESULT_OK, i);
                   finish();
                }else{
                  // center the map on the said location
                  Intent i = new Intent();
                  i.putExtra("center_on", p.id);
                  setResult(RESULT_OK, i);
                  finish();
                }
              }
            });
            
            convertView.setOnLongClickListener(new View.OnLongClickListener() {
              @Override public boolean onLongClick(View v) {
                // toggle the delete button
                View deleteEntry = v.findViewById(R.id.delete_entry);
                deleteEntry.setVisibility(deleteEntry.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
                return true;
              }
            });

            // hide the delete favorite button when it is tapped
            convertView.findViewById(R.id.delete_entry).setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                v.setVisibility(View.GONE);
              }
            });
            
            // delete the favorite on tap
            convertView.findViewById(R.id.delete_tap_area).setOnClickListener(new View.OnClickListener() {
              @Override public void onClick(View v) {
                _deleteFavorite(p.id, position);
              }
            });

            // hide the delete favorite button for now
            convertView.findViewById(R.id.delete_entry).setVisibility(View.GONE);
          } else {
            // A favorite whose id is not in the places list shows as an empty row.
            convertView.findViewById(R.id.wishlist_entry_cell).setVisibility(View.GONE);
          }
        }
        
        return convertView;
      }
    };
    _wishList.setAdapter(_adapter);
    
    // load the favorites
    _loadFavorites();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // Report app lifecycle
    Config.collectLifecycleData(this);

    // track state
    _app.trackState("favorite", null);
  }
  
  @Override
  public void onPause() {

    // Report app lifecycle
    Config.pauseCollectingLifecycleData();

    super.onPause();
  }

  void _loadFavorites() {
    final Map<Integer, Date> favorites = FordApplication.getInstance().getFavorites();
    _favorites.clear();
    // Rows are filled in map order. Collections.sort is stable, so ties keep that order.
    for(Integer i : favorites.keySet()) {
      _favorites.add(new KeyValuePair<Integer, Date>(i, favorites.get(i)));
    }
    if(_sortOrder == 0) { 
      Collections.sort(_favorites, new Comparator<KeyValuePair<Integer, Date>> () {
        @Override public int compare(KeyValuePair<Integer, Date> lhs, KeyValuePair<Integer, Date> rhs) {
          // Sort order 0 is by date added, oldest first.
          return lhs.value.compareTo(rhs.value);
        }
      });
    } else if(_sortOrder == 1) {
      // Sort order 1 is by distance from the current location, nearest first. A favorite with no
      // matching place is measured to the coordinates of a new Place().
      final SKCoordinate coords = MapActivity.getInstance().getCurrentLocation();
      Collections.sort(_favorites, new Comparator<KeyValuePair<Integer, Date>> () {
        @Override public int compare(KeyValuePair<Integer, Date> lhs, KeyValuePair<Integer, Date> rhs) {
          
          Place p = _getPlaceById(lhs.key);
          Place p2 = _getPlaceById(rhs.key);
          if(p == null) { p = new Place(); }
          if(p2 == null) { p2 = new Place(); }
          float[] result = new float[1];
          float[] result2 = new float[1];
          Location.distanceBetween(coords.getLatitude(), coords.getLongitude(), p.latitude, p.longitude, result);
          Location.distanceBetween(coords.getLatitude(), coords.getLongitude(), p2.latitude, p2.longitude, result2);
          return Float.compare(result[0], result2[0]);
        }
      });
    } else {
      Collections.sort(_favorites, new Comparator<KeyValuePair<Integer, Date>> () {
        @Override public int compare(KeyValuePair<Integer, Date> lhs, KeyValuePair<Integer, Date> rhs) {
          Place p = _getPlaceById(lhs.key);
          Place p2 = _getPlaceById(rhs.key);
          if(p == null) { p = new Place(); }
          if(p2 == null) { p2 = new Place(); }
          // Sort order 2 is by rating, lowest first. Missing places use the rating of a new
          // Place().
          return p.rating < p2.rating ? -1 : p.rating > p2.rating ? 1 : 0;
        }
      });
    }
    // the first row (null) is the header cell with the alerts switch
    _adapter.clear();
    // The null header row always goes first, ahead of the sorted favorites.
    _adapter.add(null);
    _adapter.addAll(_favorites);
  }

  /**
   * _deleteFavorite
   * deletes a favorite from the arraylist and updates the adapter
   * @param id
   * @param pos
   */
  void _deleteFavorite(int id, int pos) {
    FordApplication.getInstance().deleteFavorite(id);
    // pos counts the header row, so the list index is one less. The adapter removes the same
    // KeyValuePair instance it holds at pos.
    _favorites.remove(pos - 1);
    _adapter.remove(_adapter.getItem(pos));
  }

  /**
   * _getPlaceById
   * searches through the places list to find the place with the given id
   * @param id
   * @return the Place; if the id is not found, null is returned
   */
  Place _getPlaceById(int id) {
    List<Place> places = FordApplication.getInstance().getPlaces();
    for(Place place : places) {
      if(place.id == id) {
        return place;
      }
    }
    return null;
  }
  
  /**
   * onClickSortOrder
   * handles sort order clicks 
   * @param view
   */
  public void onClickSortOrder(View view) {
    // This cycles 0 (date added), 1 (distance) and 2 (rating), then back to 0.
    _sortOrder = (_sortOrder + 1) % 3;
    TextView sort_order_string = (TextView) findViewById(R.id.sort_order_string);
    
    _app.trackAction("favorite:sort", null);
    
    switch(_sortOrder) {
      case 0: sort_order_string.setText(R.string.date_added); break;
      case 1: sort_order_string.setText(R.string.distance); break;
      case 2: sort_order_string.setText(R.string.rating); break;
    }
    _loadFavorites();
  }

  /**
   * onClickViewOnMap
   * handles view on map clicks; does nothing
   * @param view
   */
  public void onClickViewOnMap(View view) {
  }

  /**
   * KeyValuePair
   * utility class to store a key pair of Integer and Date
   */
  class KeyValuePair<X, Y> {
    public X key;
    public Y value;
    public KeyValuePair(X x, Y y) {
      key = x;
      value = y;
    }
  };

}
