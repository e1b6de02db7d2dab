package com.melbevan.mytrip;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import com.adobe.mobile.Config;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * TripScheduleActivity
 * displays the trip scheduling dialog 
 */
public class TripScheduleActivity extends BaseActivity {

  FordApplication _app;
  Calendar _calendar;
  TextView _tripDate;
  TextView _tripTime; 

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_tripschedule);
    
    // get the application
    _app = (FordApplication) getApplication();
   
    // get date and time label references
    _calendar = Calendar.getInstance();
    _tripDate = (TextView) findViewById(R.id.tripDate);
    _tripTime = (TextView) findViewById(R.id.tripTime);
    
    // load date and time labels
    _setDateLabels();

    // setup spinner to change date
    final NumberPicker date_picker = (NumberPicker) findViewById(R.id.date_picker);
    date_picker.setMinValue(0);
    // Each picker index is a day offset from today: 0 is today and 9001 is 9001 days ahead, 9002
    // entries in all.
    date_picker.setMaxValue(9001);
    final Calendar c = Calendar.getInstance();
    // The array length, the loop bound and the picker range must all match, since index i labels
    // offset i.
    String[] values = new String[9002];
    DateFormat df = new SimpleDateFormat("EEE MMM d");
    for(int i = 0; i <= 9001; ++i) {
      // Clone so that c stays fixed as day 0. Adding to c itself would pile up offsets across the
      // loop.
      Calendar c2 = (Calendar) c.clone();
      c2.add(Calendar.DATE,  i);
      values[i] = df.format(c2.getTime());
    }
    date_picker.setDisplayedValues(values);
    date_picker.setValue(0);
    date_picker.setWrapSelectorWheel(false);
    date_picker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
      @Override public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // The offset is applied to the fixed base c, not to _calendar. Only year, month and day
        // are then copied, so the chosen hour and minute survive a date change.
        Calendar cal = (Calendar) c.clone();
        cal.add(Calendar.DATE,  newVal);
        _calendar.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE));
        _setDateLabels();
      }
    });
    
    // setup time picker
    TimePicker time_picker = (TimePicker) findViewById(R.id.time_picker);
    time_picker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
      @Override public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        // Only hour and minute are touched here, so the date picked in date_picker is kept.
        _calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        _calendar.set(Calendar.MINUTE, minute);
        _setDateLabels();
      }
    });

    // set the number picker and time picker text colors to black for SDK < API 21 
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      _setNumberPickerTextColor(date_picker);
      _setTimePickerTextColor(time_picker);
    }
    // The spacer is only kept on API 16 and above.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
      findViewById(R.id.api_16_spacer).setVisibility(View.GONE);
    }
    
  }
  
  @Override
  public void onResume() {
    super.onResume();
    
    // Report app lifecycle
    Config.collectLifecycleData(this);

    // track state
    _app.trackState("track trip:schedule trip", null);
  }
  
  @Override
  public void onPause() {

    // Report app lifecycle
    Config.pauseCollectingLifecycleData();

    // Lifecycle collection is paused before super.onPause, the reverse of onResume.
    super.onPause();
  }


  /**
   * _setDateLabels
   * Updates the date and time TextViews on the trip schedule dialog
   */
  void _setDateLabels() {
    // The date reads like "March 5, 2015" and the time like "3:07 PM", both in the default locale.
    DateFormat df = new SimpleDateFormat("MMMM d, yyyy");
    _tripDate.setText(df.format(_calendar.getTime()));
    df = new SimpleDateFormat("h:mm aaa");
    _tripTime.setText(df.format(_calendar.getTime()));
  }
  
  
  /**
   * onClickDelete
   * discards the trip and exits this activity
   * @param view
   */
  public void onClickDelete(View view) {
    
    // exit this activity with a result code of 0 indicating the trip should not be saved
    setResult(RESULT_CANCELED);
    finish();
  }
  
  /**
   * onClickSave
   * called when 'Save' is clicked, adds the updated date and time to the intent and exits the activity
   * @param view
   */
  public void onClickSave(View view) {
    
    // track state
    _app.trackAction("track trip:schedule trip:save to calendar", null);
    
    // exit this activity with RESULT_OK indicating the trip should be saved
    Intent i = new Intent();
    // _calendar started from Calendar.getInstance() and only date, hour and minute are ever set,
    // so the Date still carries the seconds and milliseconds from when the activity was created.
    i.putExtra("date", _calendar.getTime());
    i.putExtra("add_to_calendar", ((Switch) findViewById(R.id.save_to_calendar_switch)).isChecked());
    setResult(RESULT_OK, i);
    finish();
  }
  
  
  /**
   * _setTimePickerTextColor
   * Sets the time picker textcolor on older SDKs
   * @param time_picker - reference to the time picker to modify
   */
  void _setTimePickerTextColor(TimePicker time_picker) {
    // The hour, minute and AM/PM pickers inside TimePicker use framework ids, so they are found
    // through the system resources rather than R.id.
    Resources system = Resources.getSystem();
    NumberPicker hour_numberpicker = (NumberPicker) time_picker.findViewById(system.getIdentifier("hour", "id", "android"));
    NumberPicker minute_numberpicker = (NumberPicker) time_picker.findViewById(system.getIdentifier("minute", "id", "android"));
    NumberPicker ampm_numberpicker = (NumberPicker) time_picker.findViewById(system.getIdentifier("amPm", "id", "android"));
    _setNumberPickerTextColor(hour_numberpicker);
    _setNumberPickerTextColor(minute_numberpicker);
    _setNumberPickerTextColor(ampm_numberpicker);
  }

  
  /**
   * _setNumberPickerTextColor
   * Sets the number picker text color to black for older SDKs
   * @param number_picker - the number picker whose color should be set
   */
  void _setNumberPickerTextColor(NumberPicker number_picker) {
    final int color = Color.BLACK;
    final int count = number_picker.getChildCount();
    for (int i = 0; i < count; i++) {
      final View child = number_picker.getChildAt(i);
      try {
        // Each child reads the private paint field by reflection. Any failure, such as a missing
        // field or a child that is not an EditText, is swallowed and leaves the default color.
        final Field wheelpaint_field = number_picker.getClass().getDeclaredField("mSelectorWheelPaint");
        wheelpaint_field.setAccessible(true);
        ((Paint) wheelpaint_field.get(number_picker)).setColor(color);
        ((EditText) child).setTextColor(color);
        number_picker.invalidate();
      } catch (Exception e) {
      }
    }
  }

}
