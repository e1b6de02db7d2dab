package com.melbevan.mytrip;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

public class TutorialDialog extends Dialog {

  String[] _titles;
  /**
   * There is one tracking name per section, indexed by _section, so there must be at least as many
   * entries as buttons.
   */
  String[] _tracking = {
    "profile",
    "my trips",
    "track trip",
    "discover",
    "wish list"
  };
  Context _context;
  int _section;
  View[] _buttons;
  FordApplication _app;
  MapActivity _mapActivity;
  
  /**
   * The context is cast to MapActivity, so this dialog can only be opened from a MapActivity.
   */
  public TutorialDialog(Context context, View buttons[]) {
    super(context, android.R.style.Theme_Holo_Light_NoActionBar);
    _context = context;
    _buttons = buttons;
    _section = 0;
    _app = FordApplication.getInstance();
    _mapActivity = (MapActivity) context;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    setContentView(R.layout.dialog_tutorial);
    
    // create a screenshot and overlay it for each of the buttons the tutorial should highlight
    _titles = new String[_buttons.length];
    for(int i = 0; i < _buttons.length; ++i) {
      
      // create the bitmap overlay 
      ViewGroup v = (ViewGroup) _buttons[i];
      // Each button is rendered into its drawing cache over the given background color. The bitmap
      // is made from it before the cache is destroyed.
      v.setDrawingCacheEnabled(true);
      v.setDrawingCacheQuality(ViewGroup.DRAWING_CACHE_QUALITY_HIGH);
      v.setDrawingCacheBackgroundColor(Color.parseColor("#48ACE1"));
      v.buildDrawingCache();

      ImageView iv = new ImageView(_context);
      iv.setImageBitmap(Bitmap.createBitmap(v.getDrawingCache()));
      ViewGroup vg = (ViewGroup) findViewById(R.id.button_bar_overlay);
      // The overlay reuses the button's layout params so it lines up with the button inside
      // button_bar_overlay.
      iv.setLayoutParams(v.getLayoutParams());
      vg.addView(iv);

      v.setDrawingCacheEnabled(false);
      v.destroyDrawingCache();
      
      // get the text from the TextView of the child
      for(int j = 0; j < v.getChildCount(); ++j) {
        // If a button has several TextViews, the last one wins. If it has none, its title stays
        // null.
        if(v.getChildAt(j) instanceof TextView) {
          _titles[i] = ((TextView) v.getChildAt(j)).getText().toString();
        }
      }

      // replace buttons[i] with the overlay ImageView
      _buttons[i] = iv;
    }

    // setup the skip tutorial button
    findViewById(R.id.skip_tutorial).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        dismiss();
        _mapActivity.onTutorialClosed();
      }
    });
    
    // setup the next button
    findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(View v) {
        ++_section;
        // Pressing next on the last section closes the dialog. _section is then equal to the
        // length and is not used to index anything.
        if(_section == _titles.length) {
          dismiss();
          _mapActivity.onTutorialClosed();
        } else {
          _app.trackState("introduction:guided tour:" + _tracking[_section], null);
          _setSectionText();
        }
      }
    });

    // load the title and text of the first section
    _setSectionText();

    // track state
    _app.trackState("introduction:guided tour:" + _tracking[0], null);
  }
  
  
  /**
   * The tutorial_section_text array is indexed by _section, so it needs at least _buttons.length
   * entries.
   */
  void _setSectionText() {
    
    // set the title
    ((TextView) findViewById(R.id.section_title)).setText(_titles[_section]);
    
    // set the text
    ((TextView) findViewById(R.id.section_description)).setText(_context.getResources().getStringArray(R.array.tutorial_section_text)[_section]);
    
    // show only the overlay of the current section
    for(int i = 0; i < _buttons.length; ++i) {
      _buttons[i].setVisibility(i == _section ? View.VISIBLE : View.INVISIBLE);
    }
    
  }

}
