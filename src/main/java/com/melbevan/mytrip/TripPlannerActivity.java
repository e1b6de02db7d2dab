/*
 * Lets the user pick a place and a trip name, then creates the trip on the service and adds it to
 * the local trip list. Typing in the location field filters the application's places by localized
 * name into a list whose first row always opens the wish list. Picking a row or a wish-list result
 * sets _current, and the text watcher clears it once the text no longer matches that place's name.
 * Scheduling goes through TripScheduleActivity (request 58) and starting now uses the current
 * time; both end in _submitTrip, which needs a Facebook token and signs in first, then retries, if
 * there is none.
 */
package com.melbevan.mytrip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.melbevan.mytrip.dto.NewTripRequest;
import com.melbevan.mytrip.dto.NewTripResponse;
import com.melbevan.mytrip.dto.Place;
import com.melbevan.mytrip.dto.Trip;
import com.melbevan.mytrip.dto.UserRequest;
import com.melbevan.mytrip.dto.UserResponse;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TripPlannerActivity extends BaseActivity {
    FordApplication _app;
    TextView _locationName;
    TextView _tripName;

    ImageButton _clearTripName;
    ImageButton _clearLocation;

    /**
     * The chosen place; null means no valid choice, which _isDataValid rejects and which makes
     * losing focus wipe the location text.
     */
    Place _current;
    /**
     * Holds the filtered places; position 0 is always null and is drawn as the wish-list row.
     */
    ArrayAdapter<Place> _locationGuesses;
    ListView _locationList;

    /**
     * True while a trip request is in flight so that a second tap sends no duplicate; both service
     * callbacks reset it.
     */
    Boolean _submitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tripplanner);


        _app = (FordApplication) getApplication();


        // Shared by both fields: Done, Next or the Enter key hides the keyboard and clears focus,
        // and returning true consumes the event. For the location field, clearing focus also runs
        // its focus listener, which hides the list.
        TextView.OnEditorActionListener enter_trap = new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (
                        (actionId == EditorInfo.IME_ACTION_DONE)
                    ||  (actionId == EditorInfo.IME_ACTION_NEXT)
                    ||  (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm.isAcceptingText()) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(),0);
                    }
                    v.clearFocus();
                    return true;
                }
                return false;
            }
        };

        _locationName = (TextView)findViewById(R.id.location_name);
        _locationName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on each edit: shows the clear button only for non-empty text, refilters the
                // list and drops _current when the text stops matching its localized name, so
                // choosing "Paris" and then deleting one letter leaves no place selected.
                _clearLocation.setVisibility(_locationName.getText().toString().equals("") ? View.INVISIBLE : View.VISIBLE);
                _setLocationsForSearchString(_locationName.getText().toString());
                if (_current != null && !_locationName.getText().toString().equals(_current.name.get(FordApplication.getInstance().getLang()))) {
                    _current = null;
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        _locationName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The list's height is set to the visible window frame's height minus the list's y
                // position so it fills the space above the keyboard; a frame 1200 high with the
                // list at y 300 gives 900.
                if (hasFocus) {
                    _locationList.setVisibility(View.VISIBLE);
                    ViewGroup.LayoutParams params = _locationList.getLayoutParams();
                    Rect r = new Rect();
                    _locationName.getWindowVisibleDisplayFrame(r);
                    params.height = r.height() - (int) _locationList.getY();
                    _locationList.setLayoutParams(params);
                } else {
                    // Leaving the field without a chosen place clears the typed text, so the field
                    // only keeps text that names a selected place.
                    _locationList.setVisibility(View.GONE);
                    if (_current == null) {
                        _locationName.setText("");
                    }
                }
            }
        });
        _locationName.setOnEditorActionListener(enter_trap);
        _tripName = (TextView)findViewById(R.id.trip_name);
        _tripName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                _clearTripName.setVisibility(_tripName.getText().toString().equals("") ? View.INVISIBLE : View.VISIBLE);
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        _tripName.setOnEditorActionListener(enter_trap);

        _clearLocation = (ImageButton)findViewById(R.id.clear_location);
        _clearTripName = (ImageButton)findViewById(R.id.clear_trip_name);

        _locationList = (ListView)findViewById(R.id.location_list);


        _locationGuesses = new ArrayAdapter<Place>(this, R.layout.listview_trip_planner_cell) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.listview_trip_planner_cell, parent, false);
                }

                final Place item = getItem(position);

                // The null entry is the wish-list row; tapping it opens WishlistActivity asking it
                // to return an item, and the result comes back to onActivityResult under request
                // 57.
                if (item == null) {
                    convertView.findViewById(R.id.wish_list).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.wish_list).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent i = new Intent(getContext(), WishlistActivity.class);
                            i.putExtra("return_item", true);
                            startActivityForResult(i, 57);

                        }
                    });
                    // Both halves are toggled and the unused listener is removed because one
                    // recycled cell may be a wish-list row on one bind and a place row on the
                    // next.
                    convertView.findViewById(R.id.location_cell).setVisibility(View.GONE);
                    convertView.findViewById(R.id.location_cell).setOnClickListener(null);
                }
                else {
                    convertView.findViewById(R.id.wish_list).setVisibility(View.GONE);
                    convertView.findViewById(R.id.wish_list).setOnClickListener(null);

                    convertView.findViewById(R.id.location_cell).setVisibility(View.VISIBLE);
                    convertView.findViewById(R.id.location_cell).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // _current is set before the text, so the text watcher sees a matching
                            // name and keeps the selection; the Done action then runs enter_trap
                            // to hide the keyboard and clear focus.
                            _current = item;
                            _locationName.setText(item.name.get(FordApplication.getInstance().getLang()));
                            _locationName.onEditorAction(EditorInfo.IME_ACTION_DONE);
                        }
                    });

                    ((TextView) convertView.findViewById(R.id.location_name)).setText(item.name.get(FordApplication.getInstance().getLang()));
                    ((TextView) convertView.findViewById(R.id.location_where)).setText(item.latitude + "," + item.longitude);



                }

                return convertView;
            }
        };
        _locationList.setAdapter(_locationGuesses);
        // The empty string is contained in every name, so the list starts with the wish-list row
        // followed by all places.
        _setLocationsForSearchString("");
    }

    @Override
    public void onResume() {
        super.onResume();
        Config.collectLifecycleData(this);
    }

    @Override
    public void onPause() {
        Config.pauseCollectingLifecycleData();
        super.onPause();
    }

    /**
     * Opens the calendar's insert screen for the trip, with its name and localized place name;
     * begin and end are both the trip's start time, giving an event with no length.
     */
    void _showCalendar(Trip trip) {
        Calendar c = Calendar.getInstance();
        c.setTime(trip.startDate);
        Intent i = new Intent(Intent.ACTION_INSERT);
        i.setType("vnd.android.cursor.item/event");
        i.putExtra("title", trip.name);
        i.putExtra("eventLocation", trip.place.name.get(FordApplication.getInstance().getLang()));
        i.putExtra("description", "");
        i.putExtra("allDay", false);
        i.putExtra("beginTime", c.getTimeInMillis());
        i.putExtra("endTime", c.getTimeInMillis());
        startActivity(i);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request 57 is the wish-list pick; a missing or unknown place_id (default -1) leaves
        // _current null and the field unchanged.
        if (requestCode == 57 && resultCode == Activity.RESULT_OK) {
            // user selected the location from the wish list
            _current = _getPlaceById(data.getIntExtra("place_id", -1));
            if (_current != null) {
                _locationName.setText(_current.name.get(FordApplication.getInstance().getLang()));
                _locationName.onEditorAction(EditorInfo.IME_ACTION_DONE);
                // The list is refiltered with the chosen place's name so it matches the field's
                // new text.
                _setLocationsForSearchString(_locationName.getText().toString());
            }
        }
        else if (requestCode == 58) {
            // user scheduled the trip for a given time on a given date
            if (resultCode == Activity.RESULT_OK) {
                // Request 58 is the schedule screen, which returns the chosen date and whether to
                // add it to the calendar.
                _submitTrip((Date)data.getSerializableExtra("date"), data.getBooleanExtra("add_to_calendar", false));
            }
        }

        // Facebook login results arrive here, so they must be passed to the callback manager for
        // the callback registered in doFacebookSignIn to run; the field is null until sign-in has
        // been started.
        if (_callbackManager != null) {
            _callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }



    public void onClickInviteFriends(View view) {
        // Opens a mail app on a mailto address with fixed recipients, subject and body; if no app
        // can handle it, a dialog reports that no email client exists.
        _app.trackAction("track trip:favorite:friends", null);


        Intent i = new Intent(Intent.ACTION_SENDTO);
        i.setData(Uri.parse("mailto:"));
        String[] to = {"test_to@example.com"};
        String[] cc = {"test_cc@example.com"};
        String[] bcc = {"test_bcc@example.com"};
        i.putExtra(Intent.EXTRA_EMAIL, to);
        i.putExtra(Intent.EXTRA_CC, cc);
        i.putExtra(Intent.EXTRA_BCC, bcc);
        i.putExtra(Intent.EXTRA_SUBJECT, "Test Subject");
        i.putExtra(Intent.EXTRA_TEXT, "Test Body");
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            final AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setMessage(getResources().getString(R.string.no_email_client));
            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ad.dismiss();
                        }
                    });
            ad.show();
        }
    }

    public void onClickClearLocation(View view) {
        _locationName.setText("");
        _clearLocation.setVisibility(View.INVISIBLE);
        _current = null;
    }

    public void onClickClearTripName(View view) {
        _tripName.setText("");
        _clearTripName.setVisibility(View.INVISIBLE);
    }

    /**
     * Checks the place first, then the trip name, shows one dialog for the first check that fails
     * and returns false; true only when both are present.
     */
    boolean _isDataValid() {
        if (_current == null) {
            final AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setMessage(getResources().getString(R.string.error_no_trip_location));
            ad.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ad.dismiss();
                        }
                    });
            ad.show();
        }
        else if (_tripName.getText().toString().equals("")) {
            final AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setMessage(getResources().getString(R.string.error_no_trip_name));
            ad.setButton(AlertDialog.BUTTON_NEUTRAL, getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            ad.dismiss();
                        }
                    });
            ad.show();
        }
        else {
            return true;
        }

        return false;
    }

    /**
     * Each call creates a new CallbackManager, stored in the field so onActivityResult can forward
     * to it. After login the Facebook token is sent to the service's user call, and only a server
     * reply with success stores the token and name and calls callback.onSuccess. Cancel, login
     * errors and service failures are only logged, so the callback never runs for them.
     */
    public void doFacebookSignIn(final FacebookSignInCallback callback) {
        LoginManager loginManager = LoginManager.getInstance();
        _callbackManager = CallbackManager.Factory.create();
        loginManager.registerCallback(_callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(final LoginResult loginResult) {
                final String fbToken = loginResult.getAccessToken().getToken();

                Service svc = FordApplication.getInstance().getService();
                UserRequest request = new UserRequest();
                request.facebookToken = fbToken;
                String token = FordApplication.getInstance().getToken();
                svc.user(token, request, new Callback<UserResponse>() {
                    @Override
                    public void success(UserResponse result, Response response) {
                        if (!result.success) {
                            Log.d("SERVICE ERROR", result.error);
                        } else {
                            FordApplication.getInstance().setFacebookInfo(fbToken, result.name);

                            callback.onSuccess();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.d("SERVICE ERROR", error.toString());
                    }
                });
            }
            @Override
            public void onCancel() {
            }

            @Override
            public void onError(FacebookException exception) {
                Log.d("TEST", "FB ERROR: "+exception.getMessage());
            }
        });
        // Asks for the publish_actions permission; the outcome arrives through onActivityResult.
        loginManager.logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
    }

    void _submitTrip(final Date date, final boolean addToCalendar) {
        _app.trackAction("track trip:schedule trip:save trip", null);

        // Without a stored Facebook token the trip is not sent; a confirm dialog offers sign-in,
        // whose success calls _submitTrip again with the same date and flag, and that call now
        // finds the token.
        String fbToken = FordApplication.getInstance().getFbToken();

        if (fbToken == null) {
            new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog_NoActionBar))
                    .setTitle(R.string.confirm)
                    .setMessage(R.string.must_sign_in)
                    .setPositiveButton(R.string.sign_in, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            doFacebookSignIn(new FacebookSignInCallback() {
                                @Override
                                public void onSuccess() {
                                    _submitTrip(date, addToCalendar);
                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.cancel, null).show();

            return;
        }

        else if (!_submitting){
            // Set before the request and cleared in both callbacks, so repeated taps while waiting
            // are ignored.
            _submitting = true;

            String token = FordApplication.getInstance().getToken();

            NewTripRequest request = new NewTripRequest();
            request.name = _tripName.getText().toString();
            // Assumes _current is non-null, which the click handlers ensure through _isDataValid
            // before scheduling or starting.
            request.placeId = _current.id;

            // The progress dialog is dismissed in both the success and failure callbacks.
            final Dialog dlgWorking = ProgressDialog.show(this, getResources().getString(R.string.working), getResources().getString(R.string.wait));

            Service svc = FordApplication.getInstance().getService();
            svc.trip(token, request, new Callback<NewTripResponse>() {
                @Override
                public void success(NewTripResponse result, Response response) {
                    _submitting = false;

                    dlgWorking.dismiss();

                    // A reply that arrives but reports failure is treated like a network error.
                    if (!result.success) {
                        Log.d("SERVICE ERROR", result.error);
                        onNetworkError();
                    } else {
                        Trip trip = new Trip();
                        trip.id = result.key;
                        // The name is read from the field again when the reply arrives, not from
                        // the request.
                        trip.name = _tripName.getText().toString();
                        trip.place = _current;
                        trip.startDate = date;
                        trip.completionDate = null;

                        // A start time at or before now marks the start notification as already
                        // done; a trip started now passes new Date() from onClickStartTrip, which
                        // is earlier than this check, so it is always marked.
                        if (date.getTime() <= (new Date()).getTime()) trip.didNotifyStart = true; // we don't want to send a notification that we are starting the trip

                        trip.addToTripList();

                        // The calendar takes precedence; without it, only a trip whose date is not
                        // after now opens the dashboard, and a future trip just closes this
                        // screen.
                        if (addToCalendar) {
                            _showCalendar(trip);
                        }
                        else if (!date.after(new Date())) {
                            Intent i = new Intent(getBaseContext(), TripDashboardActivity.class);
                            i.putExtra("trip_id", trip.id);
                            startActivity(i);
                        }
                        finish();
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    _submitting = false;

                    dlgWorking.dismiss();
                    Log.d("SERVICE ERROR", error.toString());
                    onNetworkError();
                }
            });
        }
    }

    /**
     * Shows one general network error dialog for both service failures and replies that report
     * failure.
     */
    void onNetworkError() {
        new AlertDialog.Builder(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Dialog_NoActionBar))
                .setMessage(R.string.network_error_message)
                .setTitle(R.string.network_error_title)
                .setPositiveButton(R.string.ok,new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                }).show();
    }

    public void onClickScheduleTrip(View view) {
        if (_isDataValid()) {
            Intent i = new Intent(getBaseContext(), TripScheduleActivity.class);
            startActivityForResult(i, 58);
        }
    }

    /**
     * Validates, then submits with the current time and no calendar; trackState runs right after
     * the call, before the async request completes.
     */
    public void onClickStartTrip(View view) {
        if (_isDataValid()) {
            _submitTrip(new Date(), false);
            _app.trackState("start trip", null);
        }
    }

    /**
     * Rebuilds the list: the null wish-list row first, then each place whose localized name
     * contains s ignoring case, so "par" matches "Paris". Matching uses the default locale's
     * lowercasing.
     */
    void _setLocationsForSearchString(String s) {
        _locationGuesses.clear();
        // null entry is shown as the wish list row
        _locationGuesses.add(null);

        List<Place> places = FordApplication.getInstance().getPlaces();
        for (Place p : places) {
            if (p.name.get(FordApplication.getInstance().getLang()).toLowerCase().contains(s.toLowerCase())) {
                _locationGuesses.add(p);
            }
        }
    }

    /**
     * Linear search of the application's places; returns the first place with that id, or null if
     * none matches.
     */
    Place _getPlaceById(int id) {
        List<Place> places = FordApplication.getInstance().getPlaces();
        for (Place p : places) {
            if (p.id == id) return p;
        }
        return null;
    }

    /**
     * Run only after both Facebook login and the service's user call succeed.
     */
    interface FacebookSignInCallback
    {
        void onSuccess();
    }
    /**
     * Null until doFacebookSignIn runs; onActivityResult checks for null before forwarding.
     */
    CallbackManager _callbackManager;

}
