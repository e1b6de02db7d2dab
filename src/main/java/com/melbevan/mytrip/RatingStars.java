/*
 * Draws a row of five star bitmaps at density-independent positions and turns a tap into a rating
 * from 1 to 5. The tap is only passed to the OnRateListener; the shown rating changes only when
 * setRating is called. A listener that wants the tap to stick must therefore call setRating
 * itself.
 */
package com.melbevan.mytrip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RatingStars extends View {

    public interface OnRateListener {
        void onRate(int rating);
    }

    final int StarSize = 13;
    final int StarPadding = 5;
    final int NumStars = 5;
    final int VerticalPadding = 10;

    Bitmap _bmpStarOn;
    Bitmap _bmpStarOff;
    int _rating = 0;
    OnRateListener _onRateListener;
    GestureDetector _gesture;
    float _density = 1;

    public RatingStars(Context context) {
        super(context);
        init();
    }

    public RatingStars(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    void init() {
        _bmpStarOff = BitmapFactory.decodeResource(getResources(), R.drawable.place_star_off);
        _bmpStarOn = BitmapFactory.decodeResource(getResources(), R.drawable.place_star_on);
        _gesture = new GestureDetector(getContext(), new TapListener());
        _density = getResources().getDisplayMetrics().density;
    }

    public int getRating() {
        return _rating;
    }

    public void setRating(int rating) {
        // Clamps the rating to 0..5, so -3 shows no stars and 9 shows five.
        _rating = Math.max(0, Math.min(NumStars, rating));
        invalidate();
    }

    public void setOnRateListener(OnRateListener listener) {
        _onRateListener = listener;
    }

    void onTap(int x) {
        // Maps the tap to a star slot in dp. At density 2, x = 60 px is 30 dp; minus 2 (half the
        // padding) is 28; divided by the 18 dp slot is 1; plus 1 gives rating 2. Taps left of the
        // first star still give 1, and taps past the last give 5.
        int rating = Math.min(NumStars, Math.max(0, (int) (x / _density) - (StarPadding / 2)) / (StarSize + StarPadding) + 1);
        if (_onRateListener != null)
            _onRateListener.onRate(rating);
    }
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Width is 95 dp (five 13 dp stars and six 5 dp gaps) and height is 33 dp, both scaled by
        // density. The incoming measure specs are ignored.
        final int w = StarSize * NumStars + (StarPadding * (NumStars + 1));
        final int h = StarSize + (StarPadding * 4);
        setMeasuredDimension((int) (w * _density), (int) (h * _density));
    }

    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < NumStars; i++) {
            int x = StarPadding + (i * (StarSize + StarPadding));
            // Star i is lit while the rating exceeds i, so rating 3 lights the first three stars.
            Bitmap star = _rating > i ? _bmpStarOn : _bmpStarOff;
            canvas.drawBitmap(star, (int) (x * _density), VerticalPadding * _density, null);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        return _gesture.onTouchEvent(event);
    }

    class TapListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true on down lets the detector follow the rest of the gesture and report the
         * single tap.
         */
        public boolean onDown(MotionEvent event) {
            return true;
        }

        public boolean onSingleTapUp(MotionEvent event) {
            onTap((int) event.getX());
            return true;
        }

    }

}
