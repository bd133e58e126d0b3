/*
 * Turns touches into two control values for a robot, drawing a joystick knob and a pair of
 * mirrored pincher jaws. onMeasure sets the pixel range and home position of every part from the
 * view width and dimension resources. onTouchEvent hit-tests on down, then on each move sets
 * positions from the drag start plus the finger's offset. The clamping setters turn pixel
 * positions into 0..1 offsets and push them to the listeners. Releasing or cancelling a knob drag
 * hands the view to a SpikerFlingRunnable to snap it back.
 */
package com.alnolin.lms.ev3.retail.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.alnolin.mindstorms.robotcommander.R;

public class SpikerControlView extends FrameLayout {

    private Bitmap knobBitmap;
    private Paint paint;

    private int maxSliderX = 0;
    int homeSliderX = 0;
    private int minSliderX = 0;
    private int maxSliderY = 0;
    int homeSliderY = 0;
    private int minSliderY = 0;
    private int leftPincherMax = 0;
    private int leftPincherMin = 0;
    private int rightPincherMax = 0;
    private int rightPincherMin = 0;

    int sliderPositionX = 0;
    int sliderPositionY = 0;
    private int leftPincherPosition = 0;
    private int rightPincherPosition = 0;
    private int pincherY = 0;
    private float pincherOpening = 0;
    private float sliderOffsetX = 0;
    private float sliderOffsetY = 0;

    private Bitmap leftPincherBitmap;
    private Bitmap rightPincherBitmap;
    /**
     * Resource dimensions read once in init; onMeasure derives all ranges from them.
     */
    private int sliderOffsetLeft;
    private int sliderTravel;
    private int rightPincherWidth;
    private int pincherXOffset;
    double sliderOffsetTop;
    private float density;

    // we will need start positions for dragging
    private int dragStartSliderX = -1;
    private int dragStartSliderY = -1;
    private int dragStartLeftX = -1;
    private int dragStartRightX = -1;
    private float touchStartX = -1;
    private float touchStartY = -1;

    // these will be converted from pixel to float positions.
    // horizontally 0 is all the way 'west', 1 is all the way 'east';
    // vertically 0 is all the way 'south', 1 is all the way 'north'.
    // similarly with the pincher:
    // 0 is 'closed', 1 is 'open'
    SpikerFlingRunnable snapAnimator;
    /**
     * Axis lock for the knob: at most one of these picks which axis a move drives. The position
     * setters also set them to true.
     */
    boolean movingX = false;
    boolean movingY = false;
    // slider
    private boolean touchingSlider = false;
    // left pincher part
    private boolean touchingLeftPincher = false;
    // right pincher part
    private boolean touchingRightPincher = false;

    private TwoAxisListener positionListener;
    private FloatListener pincherListener;

    public SpikerControlView(Context context) {
        super(context);
        init();
    }

    public SpikerControlView(Context context, AttributeSet attr) {
        super(context, attr);
        init();
    }

    public SpikerControlView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        init();
    }

    private void init(){
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        knobBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.spiker_joystick_knob);
        leftPincherBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pinch_slider_left);
        rightPincherBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.pinch_slider_right);
        rightPincherWidth = rightPincherBitmap.getWidth();

        sliderTravel = (int)getResources().getDimension(R.dimen.spiker_slider_travel);
        sliderOffsetLeft = (int)getResources().getDimension(R.dimen.spiker_slider_offset_left);
        sliderOffsetTop =  getResources().getDimension(R.dimen.spiker_slider_offset_top);
        pincherXOffset = (int)getResources().getDimension(R.dimen.spiker_pincher_x_offset);
        density = getResources().getDisplayMetrics().density;

        setWillNotDraw(false);
    }

    /**
     * Sets X from the drag start plus the total finger offset since ACTION_DOWN;
     * setSliderPositionX does the clamping.
     */
    private void dragSliderX(int delta) {
        int newSliderPos = dragStartSliderX + delta;
        setSliderPositionX(newSliderPos);
    }

    /**
     * Inclusive hit test against the knob bitmap's rectangle at its current top-left position.
     */
    private boolean hitsSlider(float x, float y) {
        return (x >= sliderPositionX
                && x <= (sliderPositionX + knobBitmap.getWidth())
                && y >= sliderPositionY
                && y <= (sliderPositionY + knobBitmap.getHeight()));
    }

    private void dragSliderY(int delta) {
        int newSliderPos = dragStartSliderY + delta;
        setSliderPositionY(newSliderPos);
    }

    /**
     * True only when both coordinates are at home. This is the point where ACTION_MOVE lets the
     * knob pick a new axis.
     */
    private boolean isAtHome() {
        return sliderPositionX == homeSliderX && sliderPositionY == homeSliderY;
    }

    private boolean hitsLeftPincher(float x, float y) {
        return (x >= leftPincherPosition
                && x <= (leftPincherPosition + leftPincherBitmap.getWidth())
                && y >= pincherY
                && y <= (pincherY + leftPincherBitmap.getHeight()));
    }

    /**
     * Each call replaces snapAnimator with a fresh runnable for this view and starts it.
     */
    private void snapSlider() {
        snapAnimator = new SpikerFlingRunnable(this);
        snapAnimator.start();
    }

    private boolean hitsRightPincher(float x, float y) {
        return (x >= rightPincherPosition
                && x <= (rightPincherPosition + rightPincherBitmap.getWidth())
                && y >= pincherY
                && y <= (pincherY + leftPincherBitmap.getHeight()));
    }

    /**
     * Clamps to [leftPincherMin, leftPincherMax], so the left jaw stops at its outer edge or at
     * the centre line.
     */
    private void setPincherLeftPosition(int relativeDelta) {
        leftPincherPosition = Math.min(Math.max(dragStartLeftX + relativeDelta, leftPincherMin), leftPincherMax);
    }

    private void setPincherRightPosition(int relativeDelta) {
        rightPincherPosition = Math.min(Math.max(dragStartRightX + relativeDelta, rightPincherMin), rightPincherMax);
    }

    /**
     * Clamps X and sets offset = (pos - min) / (max - min): 0 is west, 1 is east. With min 40 and
     * travel 200, pos 140 gives 100/200 = 0.5. The listener gets both offsets, with Y as last
     * stored.
     */
    final void setSliderPositionX(int newPositionX) {
        movingX = true;
        // clamp the joystick to its travel range.
        int sliderX = Math.min(Math.max(newPositionX, minSliderX), maxSliderX);

        sliderPositionX = sliderX;
        Log.i("SpikerControlView", "mSliderPositionX: " + sliderPositionX);

        sliderOffsetX = (float)(sliderPositionX - minSliderX) / (float)(maxSliderX - minSliderX);
        Log.i("SpikerControlView", "mSliderOffsetX: " + sliderOffsetX);

        if(positionListener != null) {
            positionListener.onPositionChanged(sliderOffsetX, sliderOffsetY);
        }
    }

    /**
     * The Y offset is inverted so the bottom is 0: with min 50 and max 250, pos 250 gives 0, pos
     * 50 gives 1, and pos 150 gives (150-250)/(50-250) = 0.5.
     */
    final void setSliderPositionY(int newPositionY) {
        movingY = true;
        // clamp the joystick to its travel range.
        int sliderY = Math.min(Math.max(newPositionY, minSliderY), maxSliderY);

        sliderPositionY = sliderY;
        Log.i("SpikerControlView", "mSliderPositionY: " + sliderPositionY);

        sliderOffsetY = (float)(sliderPositionY - maxSliderY) / (float)(minSliderY - maxSliderY);
        Log.i("SpikerControlView", "mSliderOffsetY: " + sliderOffsetY);

        if(positionListener != null) {
            positionListener.onPositionChanged(sliderOffsetX, sliderOffsetY);
        }
    }

    public int getMaxSliderPositionX() {
        return maxSliderX;
    }

    public int getMaxSliderPositionY() {
        return maxSliderY;
    }

    public int getMinSliderPositionX() {
        return minSliderX;
    }

    public int getMinSliderPositionY() {
        return minSliderY;
    }

    public float getPincherOpening() {
        return pincherOpening;
    }

    /**
     * Draw order puts the jaws over the knob where they overlap.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw the slider
        canvas.drawBitmap(knobBitmap, sliderPositionX, sliderPositionY, paint);
        // draw the left pincher
        canvas.drawBitmap(leftPincherBitmap, leftPincherPosition, pincherY, paint);
        // draw the right pincher
        canvas.drawBitmap(rightPincherBitmap, rightPincherPosition, pincherY, paint);
    }

    /**
     * Each measure pass recomputes the ranges and also resets the knob and the jaws to their home
     * spots. Until the first pass every range is 0, so the clamps pin everything at 0.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // measure total width here.
        int width = MeasureSpec.getSize(widthMeasureSpec);

        // first we measure the 'home' postion of the slider
        minSliderX = sliderOffsetLeft;
        maxSliderX = minSliderX + sliderTravel;
        // Home is the west end of X travel and the bottom of Y travel, which the offset formulas
        // map to 0 and 0.
        homeSliderX = minSliderX ;
        sliderPositionX = homeSliderX;

        minSliderY = (int) sliderOffsetTop;
        maxSliderY = minSliderY + sliderTravel;
        homeSliderY = maxSliderY;
        sliderPositionY = homeSliderY;

        // now the positions of the pinchers
        pincherY = (int)getResources().getDimension(R.dimen.spiker_pincher_y_offset);

        leftPincherMin = pincherXOffset ;
        // The jaws meet at the centre. The left jaw opens toward pincherXOffset and closes to
        // width/2 minus its width. The right jaw mirrors it, with its open spot pincherXOffset in
        // from the right edge.
        leftPincherMax = width / 2 -  leftPincherBitmap.getWidth();
        leftPincherPosition = leftPincherMin;

        rightPincherMin = width / 2;
        rightPincherMax = width - rightPincherWidth - pincherXOffset ;
        rightPincherPosition = rightPincherMax;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean touchConsumed = false;
        switch(event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // determine if we're dragging the joystick or a pincher
                touchingSlider = hitsSlider(event.getX(), event.getY());
                touchingLeftPincher = hitsLeftPincher(event.getX(), event.getY());
                touchingRightPincher = hitsRightPincher(event.getX(), event.getY());
                // Returning false when nothing is hit means Android sends this view no more events
                // for that gesture.
                touchConsumed = touchingSlider || touchingLeftPincher || touchingRightPincher;
                // Both jaw start positions are saved whichever jaw is touched, because a move
                // drives both.
                if(touchingLeftPincher || touchingRightPincher) {
                    dragStartLeftX = leftPincherPosition;
                    dragStartRightX = rightPincherPosition;
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                }
                if(touchingSlider) {
                    dragStartSliderX = sliderPositionX;
                    dragStartSliderY = sliderPositionY;
                    touchStartX = event.getX();
                    touchStartY = event.getY();
                }
                break;
            case MotionEvent.ACTION_UP:
                if(touchingLeftPincher) {
                    touchingLeftPincher = false;
                }
                if (touchingRightPincher) {
                    touchingRightPincher = false;
                }
                if(touchingSlider) {
                    touchingSlider = false;

                    snapSlider();
                }
                // UP always reports consumed, even when the drag hit nothing.
                touchConsumed = true;
                break;
            case MotionEvent.ACTION_MOVE:
            {
                int deltaX = (int)(event.getX() - touchStartX);
                int deltaY = (int)(event.getY() - touchStartY);
                boolean pinchersInvalidated = touchingRightPincher || touchingLeftPincher;
                if (pinchersInvalidated) {
                    // The jaws move in mirror image: dragging the left jaw by +d moves it +d and
                    // the right jaw -d, and dragging the right jaw does the reverse.
                    setPincherLeftPosition(touchingLeftPincher ? deltaX : -deltaX);
                    setPincherRightPosition(touchingLeftPincher ? -deltaX : deltaX);
                    // Opening is measured on the left jaw: with min 20 and max 220, position 120
                    // gives (220-120)/200 = 0.5. Position 20 is fully open (1) and 220 is closed
                    // (0). The clamp keeps the value inside 0..1, as setPincherOpening needs.
                    setPincherOpening((float)(leftPincherMax - leftPincherPosition) / (float)(leftPincherMax - leftPincherMin));
                }
                if (touchingSlider) {
                    // Once an axis is chosen, the knob stays on it until it passes back through
                    // home. This stops a diagonal drag from moving both axes.
                    if (movingX || movingY){
                        // restrain slider.
                        // if we went all the way back home, let's give it another go.
                        if(isAtHome()){
                            movingX = (Math.abs(deltaX) > Math.abs(deltaY)) ? true : false;
                            movingY = !movingX;
                        }
                    } else {
                        // we should always take the largest delta
                        movingX = (Math.abs(deltaX) > Math.abs(deltaY)) ? true : false;
                        movingY = !movingX;
                    }

                    if(movingX) {
                        dragSliderX(deltaX);
                    }

                    if(movingY) {
                        dragSliderY(deltaY);
                    }
                }
                // Redraws on every move, including moves that change nothing.
                invalidate();
                touchConsumed = true;
            }
            break;
            // A cancel ends the drag like a release: the touching flags are cleared and the knob
            // snaps home.
            case MotionEvent.ACTION_CANCEL:
                touchingLeftPincher = false;
                touchingRightPincher = false;
                if(touchingSlider) {
                    touchingSlider = false;

                    snapSlider();
                }
                break;
        }
        return touchConsumed;
    }

    public void setOnPincherOpeningChangedListener(FloatListener listener) {
        pincherListener = listener;
    }

    public void setOnPositionChangedListener(TwoAxisListener listener) {
        positionListener = listener;
    }

    /**
     * Rejects values outside 0..1 with IllegalArgumentException. It stores the value and notifies
     * the listener without moving the jaw bitmaps.
     */
    public void setPincherOpening(float percentageOpen) {
        if(percentageOpen < 0 || percentageOpen > 1) {
            throw new IllegalArgumentException("Percentage must be between 0f and 1f! value was: " + percentageOpen);
        }
        pincherOpening = percentageOpen;
        if(pincherListener != null) {
            pincherListener.onValueChanged(pincherOpening);
        }
    }
}
