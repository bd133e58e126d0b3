/*
 * Screen for driving a tracked robot and working its interchangeable tools. TrackerControlView
 * reports left and right tread speeds, which are stored and sent as one drive packet by
 * sendDriveCommand. Buttons map to numeric commands, each sent with a fresh sequence number
 * through the shared Ev3Client, and the spin and arm buttons are enabled or disabled from the last
 * command sent. A ViewPager, a ViewFlipper and a label show the selected tool; the prev and next
 * buttons move all three together. The activity also lists the program files and device
 * directories for this robot.
 */
package com.alnolin.lms.ev3.retail.models;

import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.alnolin.lms.ev3.protocol.Ev3Client;
import com.alnolin.mindstorms.robotcommander.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TrackerActivity extends BaseRobotActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, TreadSpeedListener, ProgramListener {
    private static final String tag = TrackerActivity.class.getSimpleName();
    /**
     * Indexed by the flipper's displayed child, so its order must match the order of the tool
     * views.
     */
    static final int[] toolNames = {
            R.string.tool_hammer,
            R.string.tool_grabber,
            R.string.tool_shooter,
            R.string.tool_blender
    };
    private TrackerControlView trackControl;
    ViewFlipper toolFlipper;
    private ViewPager toolPager;
    private ToolPagerAdapter toolAdapter;
    private Button spinCcwButton;
    private Button stopButton;
    private Button spinCwButton;
    private Button grabButton;
    private Button releaseButton;
    /**
     * Static, so the value outlives any one activity instance; onCreate resets it to 0.
     */
    static int currentTool;
    private Animation slideInAnimation;
    private Animation slideOutAnimation;

    // the input values from the treads
    private int leftSpeed;
    private int rightSpeed;
    private Paint textPaint;
    private Button prevToolButton;
    private Button nextToolButton;
    private Button slamButton;
    private Button shootButton;
    private Button shootUpButton;
    TextView toolLabel;

    /**
     * The in animation slides up from one own-height below into place. The out animation slides
     * from place down by one own-height.
     */
    private void initAnimations(){
        slideInAnimation = applyAnimationDefaults(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f));
        slideOutAnimation = applyAnimationDefaults(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f));
    }

    final void enableButtons(){
        spinCcwButton.setEnabled(true);
        spinCwButton.setEnabled(true);
        grabButton.setEnabled(true);
        releaseButton.setEnabled(true);
    }

    private Animation applyAnimationDefaults(Animation anim) {
        anim.setDuration(750);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setFillBefore(true);
        return anim;
    }
    /**
     * -1 is skipped. Button states change only after the send succeeds; an IOException is just
     * logged here.
     */
    private void  sendCommand(int command){
        try {
            if(command != -1) {
                byte[] cmd = MotorCommandBuilder.buildCommand(Ev3Client.getInstance().nextSequence(), command);

                Ev3Client.getInstance().send(cmd);
                updateButtonsFor(command);
            }
        } catch (IOException e) {
            Log.e(tag, e.getMessage(), e);
        }
    }

    /**
     * Commands 6 to 10 first enable all four spin/arm buttons. Then 8 disables spin-cw and 9
     * disables spin-ccw, so the active spin direction can't be sent twice. 6, 7 and 10 leave all
     * four enabled.
     */
    private void updateButtonsFor(int command){
        // only the arm and spin commands change the button states
        if(command == 6
                || command == 7
                || command == 8
                || command == 10
                || command == 9) {
            enableButtons();
            // disable the button of the command just sent
            switch (command){
                case 8:
                    spinCwButton.setEnabled(false);
                    break;
                case 9:
                    spinCcwButton.setEnabled(false);
                    break;
            }
        }
    }

    /**
     * Shows both arrows, then hides prev on the first tool or next on the last. With a single
     * child, only prev is hidden.
     */
    void updateToolNavigation(){
        prevToolButton.setVisibility(View.VISIBLE);
        nextToolButton.setVisibility(View.VISIBLE);
        if (currentTool == 0) {
            prevToolButton.setVisibility(View.GONE);
        } else if (currentTool == toolFlipper.getChildCount() - 1) {
            nextToolButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPageSelected(int position) {
        toolFlipper.setDisplayedChild(position);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onLeftSpeedChanged(int currentSpeed) {
        leftSpeed = currentSpeed;
        Log.d(tag, "Left speed: " + leftSpeed);
    }

    @Override
    public void onRightSpeedChanged(int currentSpeed) {
        rightSpeed = currentSpeed;
        Log.d(tag, "Right speed: " + rightSpeed);
    }

    @Override
    public void onStopRequested() {
        sendCommand(11);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btn_shoot:
                sendCommand(4);
                break;
            case R.id.btn_slam:
                sendCommand(3);
                break;
            case R.id.btn_release:
                sendCommand(6);
                break;
            case R.id.btn_grab:
                sendCommand(7);
                break;
            case R.id.btn_shootup:
                sendCommand(5);
                break;
            case R.id.btn_spin_ccw:
                sendCommand(9);
                break;
            case R.id.btn_spin_stop:
                sendCommand(10);
                break;
            case R.id.btn_spin_cw:
                sendCommand(8);
                break;
            case R.id.btn_prev_tool:
                // Skipped while the flipper reports flipping. Otherwise the pager, the flipper and
                // the label move one step together and the buttons are re-enabled for the new
                // tool.
                if(!toolFlipper.isFlipping()){
                    // Taken from the pager's current item, not from currentTool, so a swipe made
                    // in the pager is counted.
                    currentTool = toolPager.getCurrentItem() - 1;
                    toolPager.setCurrentItem(currentTool, true);
                    toolFlipper.showPrevious();
                    toolLabel.setText(toolNames[toolFlipper.getDisplayedChild()]);
                    enableButtons();
                    updateToolNavigation();
                }
                break;
            case R.id.btn_next_tool:
                if(!toolFlipper.isFlipping()){
                    currentTool = toolPager.getCurrentItem() + 1;
                    toolPager.setCurrentItem(currentTool, true);
                    toolFlipper.showNext();
                    toolLabel.setText(toolNames[toolFlipper.getDisplayedChild()]);
                    enableButtons();
                    updateToolNavigation();
                }
                break;
            default:
                // Unhandled ids go to the base activity's click handling.
                super.onClick(v);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_tracker);
        setBackgroundRes(R.drawable.bckgrnd_portrait);
        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(24.0f);
        leftSpeed = 0;
        rightSpeed = 0;
        trackControl = (TrackerControlView) findViewById(R.id.track_control);
        trackControl.setOnLeftTreadChangedListener(this);
        trackControl.setOnRightTreadChangedListener(this);

        toolFlipper = (ViewFlipper) findViewById(R.id.flipper_tools);
        // Animations are built before they are attached to the flipper.
        initAnimations();
        toolFlipper.setInAnimation(slideInAnimation);
        toolFlipper.setOutAnimation(slideOutAnimation);


        toolPager = (ViewPager) findViewById(R.id.pager_tools);
        prevToolButton = (Button) findViewById(R.id.btn_prev_tool);
        prevToolButton.setOnClickListener(this);
        nextToolButton = (Button) findViewById(R.id.btn_next_tool);
        nextToolButton.setOnClickListener(this);
        toolLabel = (TextView) findViewById(R.id.tool_label);
        toolLabel.setText(R.string.tool_hammer);
        slamButton = (Button) findViewById(R.id.btn_slam);
        slamButton.setOnClickListener(this);
        shootButton = (Button) findViewById(R.id.btn_shoot);
        shootButton.setOnClickListener(this);
        shootUpButton = (Button) findViewById(R.id.btn_shootup);
        shootUpButton.setOnClickListener(this);
        spinCcwButton = (Button) findViewById(R.id.btn_spin_ccw);
        spinCcwButton.setOnClickListener(this);
        stopButton = (Button) findViewById(R.id.btn_spin_stop);
        stopButton.setOnClickListener(this);
        spinCwButton = (Button) findViewById(R.id.btn_spin_cw);
        spinCwButton.setOnClickListener(this);
        grabButton = (Button) findViewById(R.id.btn_grab);
        grabButton.setOnClickListener(this);
        releaseButton = (Button) findViewById(R.id.btn_release);
        releaseButton.setOnClickListener(this);

        List<Integer> toolViewRes = new ArrayList<Integer>();
        toolViewRes.add(R.drawable.tool_hammer_selected);
        toolViewRes.add(R.drawable.tool_grabber_selected);
        toolViewRes.add(R.drawable.tool_shooter_selected);
        toolViewRes.add(R.drawable.tool_blender_selected);
        toolAdapter = new ToolPagerAdapter(getLayoutInflater(), toolViewRes);
        toolPager.setAdapter(toolAdapter);
        // Reset because the static field can keep a value from an earlier instance.
        // updateToolNavigation reads it next.
        currentTool = 0;

        toolPager.setOnPageChangeListener(new ToolPageChangeListener(this));

        updateToolNavigation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        setupWindow();
    }

    @Override
    public ProgramFile[] getToolFiles() {
        // Each entry pairs a raw resource with its file name on the robot and a hex string; the
        // .raf entry's string is empty.
        ProgramFile[] programFiles = new ProgramFile[]{
                new ProgramFile(this, R.raw.raf_tracker, "tracker.raf", ""),
                new ProgramFile(this, R.raw.rsf_tank_start, "start.rsf", "D762F31014AE54541323DECF62EC67A2"),
                new ProgramFile(this, R.raw.rsf_tank_idle, "idle.rsf", "9914AED1DA8FC60DA1197ED44DEF522F"),
                new ProgramFile(this, R.raw.rsf_tank_stop, "stop.rsf", "86424360F20A63818E89997848115618"),
                new ProgramFile(this, R.raw.rbf_tracker, "tracker.rbf", "147A74B88D49E2CD1E41AAAFDF694069")
        };

        return programFiles;
    }

    @Override
    public String getProjectDirectory() {
        return "/home/root/lms2012/prjs/tracker/";
    }

    @Override
    public String getRootDirectory() {
        return "/home/root/lms2012/prjs/";
    }

    /**
     * Sends both stored tread speeds in one packet. If sending fails, it drops the connection and
     * closes the screen, unlike sendCommand, which only logs.
     */
    @Override
    public void sendDriveCommand() {
        try {
            byte[] packet = MotorCommandBuilder.buildCommand(Ev3Client.getInstance().nextSequence(), leftSpeed, rightSpeed);
            Ev3Client.getInstance().send(packet);
        } catch (IOException e) {
            Log.e(tag, e.getMessage(), e);
            Ev3Client.getInstance().disconnect();
            finish();
        }
    }
}
