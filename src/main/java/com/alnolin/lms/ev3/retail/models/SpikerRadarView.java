/*
 * Draws a radar screen: a pulse image that scrolls up on a timer, under four coloured sweeps whose
 * angle and distance come from robot messages. messageReceived parses each incoming packet into
 * the shared sweepData array. onDraw reads that array every frame and calls invalidate at its end,
 * so the view keeps redrawing. The last parsed values stay on screen until a packet replaces them.
 */
package com.alnolin.lms.ev3.retail.models;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

import com.alnolin.lms.ev3.protocol.Ev3Message;
import com.alnolin.lms.ev3.protocol.MessageHandler;
import com.alnolin.mindstorms.robotcommander.R;

/**
 * <p>SpikerRadarView draws the spiker radar graphics: a scrolling 'pulse' and the sweeps reported by the robot.</p>
 */
public class SpikerRadarView extends FrameLayout implements MessageHandler {
    final static String TAG = SpikerRadarView.class.getSimpleName();
    private Paint paint;

    private Drawable pulseDrawable;
    /**
     * Reference time for the pulse position. Taken once at init, so the scroll follows real time
     * rather than frame count.
     */
    private long startTime;

    private RadarSweep whiteSweep;
    private RadarSweep greenSweep;
    private RadarSweep redSweep;
    private RadarSweep blueSweep;
    /**
     * Four (angle, distance) pairs, in slot order for the white, green, red and blue sweeps. All
     * start at 0.
     */
    private int[] sweepData;


    public SpikerRadarView(Context context) {
        super(context);
        initView();
    }

    public SpikerRadarView(Context context, AttributeSet attr) {
        super(context, attr);
        initView();
    }

    public SpikerRadarView(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);
        initView();
    }

    private void initView() {
        setWillNotDraw(false);
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);

        whiteSweep = new RadarSweep();
        whiteSweep.setColor(Color.WHITE);

        greenSweep = new RadarSweep();
        greenSweep.setColor(Color.GREEN);

        redSweep = new RadarSweep();
        redSweep.setColor(Color.RED);

        blueSweep = new RadarSweep();
        blueSweep.setColor(Color.BLUE);

        sweepData = new int[]{
                0, 0, 0, 0, 0, 0, 0, 0,
        };
        startTime = System.nanoTime();

        pulseDrawable = getResources().getDrawable(R.drawable.blue_radar_pulse);
        setIntrinsicBounds(pulseDrawable);
    }

    private static void setIntrinsicBounds(Drawable drawable){
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    @Override
    public void messageReceived(Ev3Message message) {

        byte[] messageData = message.getBytes();
        String bytes = "]";
        for (int i = 0; i < messageData.length; i++) {
            bytes += (int) messageData[i] + ", ";
        }
        bytes += "]";
        Log.v(TAG, "Message bytes: " + bytes);

        // Each pair is parsed in its own try block, so a bad later pair does not discard earlier
        // ones. If the angle parses but the distance throws, the new angle is stored beside the
        // old distance.
        try {
            sweepData[0] = RadarPacketParser.parseFirstAngle(messageData, 0);
            sweepData[1] = RadarPacketParser.parseFirstDistance(messageData, 0);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            sweepData[2] = RadarPacketParser.parseSecondAngle(messageData, 0);
            sweepData[3] = RadarPacketParser.parseSecondDistance(messageData, 0);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            sweepData[4] = RadarPacketParser.parseThirdAngle(messageData, 0);
            sweepData[5] = RadarPacketParser.parseThirdDistance(messageData, 0);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }

        try {
            sweepData[6] = RadarPacketParser.parseFourthAngle(messageData, 0);
            sweepData[7] = RadarPacketParser.parseFourthDistance(messageData, 0);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }


    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // scroll the pulse upwards, wrapping around once it has left the view
        double elapsed = (System.nanoTime() - startTime) / 1e9;
        int height = canvas.getHeight();
        int travel = 300;
        int pos = (int) (elapsed * travel);
        int pulseY = height - pos;
        if (pulseY <= -pulseDrawable.getIntrinsicHeight()) {
            pulseY = height - pos % canvas.getHeight();
        }

        // save/translate/restore shifts only the pulse, so the sweeps are drawn in untranslated
        // view coordinates.
        canvas.save();
        canvas.translate(0, pulseY);
        pulseDrawable.draw(canvas);

        // now we draw the sweeps
        canvas.restore();

        whiteSweep.drawSweep(canvas, sweepData[0], sweepData[1]);
        greenSweep.drawSweep(canvas, sweepData[2], sweepData[3]);
        redSweep.drawSweep(canvas, sweepData[4], sweepData[5]);
        blueSweep.drawSweep(canvas, sweepData[6], sweepData[7]);

        // Asks for another frame every time, which keeps the pulse moving and picks up new sweep
        // data.
        invalidate();
    }

}
