package com.alnolin.lms.ev3.retail;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torlator.util.Logger;
import com.alnolin.lms.ev3.retail.dialog.DeviceSelectDialog;
import com.alnolin.lms.ev3.retail.dialog.MenuDialogFragment;
import com.alnolin.mindstorms.robotcommander.R;

/** The base class for the app's Activities. */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener
{
    /**
     * Shared animation objects: the transitions tell them apart by reference identity in their
     * listener callbacks, so each field must hold a distinct instance.
     */
    Animation slideInFromBottom;

    Animation slideOutToBottom;

    Animation gateTopOpen;

    Animation gateBottomOpen;

    Animation gateTopClose;

    Animation gateBottomClose;

    /**
     * Various animations used for the following:
     * - slide in UP/DOWN (Header)
     * - slides in UP/DOWN (Alternate and Mindstorms View)
     * - slides in DOWN (extra view)
     * - gate UP/DOWN
     */
    Animation slideInFromTop, slideOutUp, slideInFromTopAlt, slideOutUpAlt;

    private static final String logTag = BaseActivity.class.getSimpleName();

    /** The transition currently running, if any. */
    protected ScreenTransition activeTransition = null;

    Button closeButton, menuButton;

    View extraView;

    ImageView mindstormsImage, gateTopImage, gateBottomImage;

    private FrameLayout contentView;

    private boolean hasEntered = false;

    private ProgressDialog connectDialog, disconnectDialog;

    private RelativeLayout backgroundLayout;

    /** Handler used to time out the disconnect dialog. */
    private Handler handler = new Handler();

    // =====================================================
    // Methods for/from SuperClass/Interfaces
    // =====================================================

    private Animation prepareAnimation(Animation anim, long duration)
    {
        // Every animation gets the same easing and keeps its first frame before starting and its
        // last frame after ending, so views do not jump back to their layout position between
        // phases.
        anim.setDuration(duration);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        anim.setFillBefore(true);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);

        return anim;
    }

    /** Makes the view visible and starts the animation on it, if the view exists. */
    static void startViewAnimation(View view, Animation animation)
    {
        // A null view is skipped entirely, which lets callers pass extraView even when no subclass
        // has set one.
        if (view != null)
        {
            view.setVisibility(View.VISIBLE);
            view.startAnimation(animation);
        }
    }

    /** Sets an <code>AnimationListener</code> to all the animations. */
    void setAnimationListeners(Animation.AnimationListener listener)
    {
        // Only one listener can be attached per animation, so installing a new transition silently
        // detaches the previous one from all ten animations.
        slideInFromTop.setAnimationListener(listener);
        slideOutUp.setAnimationListener(listener);
        slideInFromTopAlt.setAnimationListener(listener);
        slideOutUpAlt.setAnimationListener(listener);

        gateBottomClose.setAnimationListener(listener);
        gateBottomOpen.setAnimationListener(listener);
        gateTopClose.setAnimationListener(listener);
        gateTopOpen.setAnimationListener(listener);

        slideInFromBottom.setAnimationListener(listener);
        slideOutToBottom.setAnimationListener(listener);
    }

    /** Initializes all the animations. */
    private void createAnimations()
    {
        // Header slides are offsets relative to the view's own height: -1.0 starts one full view
        // height above its resting place, and 0.0 is the resting place.
        slideInFromTop = prepareAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f), 300);
        slideOutUp = prepareAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f), 300);
        // These match slideInFromTop and slideOutUp exactly but are separate objects, so the menu
        // button's end event can be told apart from the close button's.
        slideInFromTopAlt = prepareAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f), 300);
        slideOutUpAlt = prepareAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f), 300);

        // The footer slides reuse one object for both the Mindstorms image and the extra view, so
        // onAnimationEnd for it can fire once per view that runs it.
        slideInFromBottom = prepareAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f), 300);
        slideOutToBottom = prepareAnimation(new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f), 300);

        // Gate offsets are fractions of the parent's height: the top gate moves up 46.5% and the
        // bottom gate down 47.5%, taking 500 ms against 300 ms for the slides.
        gateTopOpen = prepareAnimation(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT,
                -0.465f), 500);
        gateBottomOpen = prepareAnimation(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.475f),
                500);

        // The close animations run the open offsets in reverse, ending with both gates at their
        // layout positions.
        gateTopClose = prepareAnimation(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -0.465f, Animation.RELATIVE_TO_PARENT, 0.0f), 500);
        gateBottomClose = prepareAnimation(new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0f,
                Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.475f, Animation.RELATIVE_TO_PARENT, 0.0f), 500);
    }

    /** Sets the extra View which needs animation into the screen. */
    protected void setExtraView(View view)
    {
        // The view may stay null; every use either null-checks it or goes through
        // startViewAnimation.
        extraView = view;
    }

    /**
     * Displays the loading dialog for the connecting state.
     *
     * @param brickName
     */
    public void showConnectingDialog(String brickName)
    {
        // The dialog is indeterminate and keeps its handle so it can be dismissed later; showing a
        // second one replaces the handle without dismissing the first.
        connectDialog = ProgressDialog.show(this, "", "Connecting to " + brickName + " EV3 P-Brick...", true);
    }

    /**
     * Launches a new Activity, using the initial slide-out animation and followed by an entrance
     * animation.
     *
     * @param intent
     *            The intent used to launch the next Activity.
     * @return True if the transition was done immediately, false if pushed onto a stack.
     */
    public boolean launchActivity(Intent intent)
    {
        // Delegates without finishing this Activity afterwards.
        return launchActivity(intent, false);
    }

    /**
     * Launches a new Activity, using the initial slide-out animation and followed by an entrance
     * animation. Can optionally finish this activity after the start of the next activity.
     *
     * @param intent
     *            The intent used to launch the next Activity.
     * @param finishAfter
     *            True if we should finish() this Activity after starting the next.
     * @return True if the transition was done immediately, false if pushed onto a stack.
     */
    public boolean launchActivity(Intent intent, boolean finishAfter)
    {
        return startTransition(intent, finishAfter);
    }

    /**
     * A null intent plays the exit animation without launching anything; together with finishAfter
     * this is the back navigation path.
     */
    protected boolean startTransition(Intent intent, boolean finishAfter)
    {
        // The transition is built before the check so the same object can either run now or wait
        // in the queue.
        ScreenTransition transition = new ExitTransition(this, intent, finishAfter);

        // Only start animation if no one else is already running one.
        if (activeTransition == null)
        {
            activeTransition = transition;
            activeTransition.start();
            return true;
        }
        else
        {
            // The active transition holds only one queued transition; if it already has one, this
            // request is dropped while false is still returned.
            Logger.warn(logTag, "skipped animation due to another in-progress");

            activeTransition.queueTransition(transition);
            return false;
        }
    }

    /**
     * Sets the background of the View.
     *
     * @param resId
     */
    protected void setBackgroundRes(int resId)
    {
        // Requires onCreate to have run, since backgroundLayout is only looked up there.
        backgroundLayout.setBackgroundResource(resId);
    }

    public FrameLayout getContentView()
    {
        return contentView;
    }

    /** Sets the icon for the Bluetooth button. */
    protected void setupBluetoothButton()
    {
        // Changing the id reroutes clicks on this button from the close case to the Bluetooth case
        // in onClick.
        closeButton.setBackgroundResource(R.drawable.btn_btconnect);
        closeButton.setId(R.id.btn_bluetooth);
    }

    /** Dismisses the loading dialog for the connecting state. */
    public void dismissConnectDialog()
    {
        // The handle is cleared even if dismiss throws, so a later call will not retry a dialog
        // that is already in a bad state.
        if (null != connectDialog)
        {
            try
            {
                connectDialog.dismiss();
            }
            catch (Exception e)
            {
                Logger.error(logTag, "Failed dismissing mConnectProgressDialog", e);
            }
            finally
            {
                connectDialog = null;
            }
        }
    }

    /** Dismisses the loading dialog for the disconnecting state. */
    public void dismissDisconnectDialog()
    {
        // Called both by the timeout below and by onDestroy, so it has to tolerate a dialog that
        // is already gone.
        if (null != disconnectDialog)
        {
            try
            {
                disconnectDialog.dismiss();
            }
            catch (Exception e)
            {
                Logger.error(logTag, "Failed dismissing mDisconnectProgressDialog", e);
            }
            finally
            {
                disconnectDialog = null;
            }
        }
    }

    /** Displays the loading dialog for the disconnecting state. */
    public void showDisconnectDialog()
    {
        // A repeated call replaces the handle, and the earlier dialog is then no longer reachable
        // for dismissal.
        disconnectDialog = ProgressDialog.show(this, "", "Disconnecting from EV3 P-Brick...", true);
        
        //If the disconnect never completes, this timer
        //ensures that the dialog will at least be dismissed.
        handler.postDelayed(new Runnable()
        {
            public void run() {
				// If the dialog was already dismissed this does nothing, because the handle is
				// null.
				dismissDisconnectDialog();
            }
        }, 8000);
    }

    /**
     * Subclasses return false to hide the header and footer chrome, which also makes both
     * transitions animate only the gates.
     */
    protected boolean shouldShowMenuButtons()
    {
        return true;
    }

    /**
     * Returns false when another transition is running and this one was queued instead.
     */
    public boolean transitionBack()
    {
        // Run the standard intro reverse animation with no destination.
        return startTransition(null, true);
    }

    // ==========================================================================================
    // UI Methods for/from SuperClass/Interfaces
    // ==========================================================================================

    /** Returns the DeviceSelectDialog in this Activity, creating it if it doesn't exist. */
    protected DeviceSelectDialog getBluetoothFragment()
    {
        // The fragment is looked up by its tag first, so repeated clicks do not add duplicate
        // instances.
        DeviceSelectDialog fragment = (DeviceSelectDialog) getSupportFragmentManager().findFragmentByTag("bluetooth fragment");
        if (fragment == null)
        {
            fragment = DeviceSelectDialog.newInstance();
            fragment.show(getSupportFragmentManager(), "bluetooth fragment");
        }

        return fragment;
    }

    // ==========================================================================================
    // Abstract, @OVerride, or Arbitrary/Custom methods
    // ==========================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);

        switch (requestCode)
        {
            // Request code 1 and result code 2 match what ExitTransition passes to
            // startActivityForResult and setResult.
            case 1:
                // The Activity we launched has just returned/finished; run the entry animations.
                if (resultCode == 2)
                {
                    runEnterTransition();
                }
                break;
        }
    }

    /**
     * finish() runs only when the back transition could not start immediately; in that case the
     * queued transition may still run later.
     */
    @Override
    public void onBackPressed()
    {
        // Override our back button behavior. On backwards press, replay
        // animations from this page.
        if (!transitionBack())
        {
            // Nothing to animate, just finish()
            finish();
        }
    }

    /**
     * Only the three ids below are handled; clicks from any other view are ignored.
     */
    @Override
    public void onClick(View button)
    {
        switch (button.getId())
        {
            case R.id.close:
            {
                onCloseClicked();
                break;
            }
            case R.id.menu:
            {
                showMenuFragment();
                break;
            }
            case R.id.btn_bluetooth:
            {
                // The fragment is created and added as a side effect; the return value is not
                // used.
                getBluetoothFragment();
                break;
            }
        }
    }

    /**
     * Locks the Activity to the orientation it has just entered; an undefined orientation is
     * treated as portrait.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Log it and lock the orientation accordingly.
        if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE)
        {
            Logger.debug(logTag, "New configuration - orientation: LANDSCAPE");
            setLandscapeOrientation();
        }
        else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT)
        {
            Logger.debug(logTag, "New configuration - orientation: PORTRAIT");
            setPortraitOrientation();
        }
        else if (newConfig.orientation == android.content.res.Configuration.ORIENTATION_UNDEFINED)
        {
            Logger.debug(logTag, "New configuration - orientation: UNKNOWN");
            setPortraitOrientation();
        }
        else
        {
            Logger.debug(logTag, "New configuration - orientation: " + newConfig.orientation);
        }
    }

    /**
     * The header, gates and content frame come from the base layout, and subclasses'
     * setContentView calls land inside content_view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Call the superclass version, since ours inflates into the content frame.
        super.setContentView(R.layout.activity_base);

        // Store a reference to this View.
        backgroundLayout = (RelativeLayout) findViewById(R.id.background);

        // Views are looked up before createAnimations and before the visibility checks below,
        // which use them.
        contentView = (FrameLayout) findViewById(R.id.content_view);
        closeButton = (Button) findViewById(R.id.close);
        menuButton = (Button) findViewById(R.id.menu);
        mindstormsImage = (ImageView) findViewById(R.id.img_mindstorms);
        gateTopImage = (ImageView) findViewById(R.id.gate_top);
        gateBottomImage = (ImageView) findViewById(R.id.gate_bottom);

        // Animations must exist before any transition or setAnimationListeners call, since those
        // dereference every field.
        createAnimations();

        // Hide the close button, menu button and mindstorms logo when they should not be shown.
        if (!shouldShowMenuButtons())
        {
            closeButton.setVisibility(View.GONE);
            menuButton.setVisibility(View.GONE);
            mindstormsImage.setVisibility(View.GONE);
        }

        // Ensure no activity animations (we'll do it ourselves).
        overridePendingTransition(0, 0);
        // Reset so that onPostResume runs the entry transition when onPostCreate did not.
        hasEntered = false;
    }

    /**
     * Dialogs are dismissed here so they are not left attached to a destroyed window.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        dismissDisconnectDialog();
        dismissConnectDialog();
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        if ("tpa".equals("playstoreRelease"))
        {
        }
        // Paired with activityResumed in onResume.
        EV3Application.activityPaused(this);
    }

    /**
     * Only on a fresh creation; after a state restore the entry is left to onPostResume through
     * hasEntered.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        // If running for the first time, run the entrance animation.
        if (savedInstanceState == null)
        {
            runEnterTransition();
        }

        super.onPostCreate(savedInstanceState);
    }
    
    /**
     * Also runs on every resume, but hasEntered makes sure the entry runs at most once per
     * Activity instance.
     */
    @Override
    protected void onPostResume()
    {
    	super.onPostResume();
    	
        // Run the entrance animation if it hasn't run yet.
        if (!hasEntered)
        {
            runEnterTransition();
        }
    }

    /**
     * The options menu is used only as a trigger to open the menu fragment, and only while the
     * menu button is visible.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Multiple cases can be called, usually menu key from actual MENU key
        // or on action bar presses.
        if (menuButton.getVisibility() == View.VISIBLE)
        {
            showMenuFragment();
        }

        // Ensure no Menu item is shown, we've done so above.
        return false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        if ("tpa".equals("playstoreRelease"))
        {
        }
        EV3Application.activityResumed(this);
    }

    /**
     * Listeners are attached before super.onStart, so they are in place even if a subclass starts
     * a transition from there.
     */
    @Override
    protected void onStart()
    {
        closeButton.setOnClickListener(this);
        menuButton.setOnClickListener(this);

        super.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if ("tpa".equals("playstoreRelease"))
        {
        }
    }

    /** Shows the MenuFragment in this Activity, creating it if it doesn't exist. */
    protected void showMenuFragment()
    {
        // Looked up by tag so that a menu already showing is not added a second time.
        DialogFragment fragment = (DialogFragment) getSupportFragmentManager().findFragmentByTag("menu fragment");
        if (fragment == null)
        {
            MenuDialogFragment.newInstance().show(getSupportFragmentManager(), "menu fragment");
        }
    }

    /**
     * Overridden to set what the "close" button means to this particular Activity. By default it
     * runs the exit transition back.
     */
    protected void onCloseClicked()
    {
        transitionBack();
    }

    /**
     * Runs the specific entrance animation (aka Intro Video Animation reversed) for the Activity.
     */
    protected void runEnterTransition()
    {
        // Set before anything else so that onPostResume cannot start a second entry.
        hasEntered = true;
        
        // LaunchActivity gets no entry transition; only the gates are hidden.
        if (this instanceof LaunchActivity)
        {
            gateTopImage.setVisibility(View.INVISIBLE);
            gateBottomImage.setVisibility(View.INVISIBLE);
        }
        else
        {
            EntryTransition transition = new EntryTransition(this);

            // Only start animation if no one else is already running one.
            if (activeTransition == null)
            {
                activeTransition = transition;
                activeTransition.start();
            }
            else
            {
                Logger.warn(logTag, "skipped animation due to another in-progress");

                // If a transition is already queued, this entry is dropped and never runs.
                activeTransition.queueTransition(transition);
            }
        }
    }

    protected void setPortraitOrientation()
    {
        // starting SDK 9, sensor portrait is an available option.
        setRequestedOrientation(Build.VERSION.SDK_INT < 9 ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    /**
     * Inflates into the content frame without clearing it first, so repeated calls stack the
     * layouts.
     */
    @Override
    public void setContentView(int layoutResId)
    {
        // Override our setter to instead inflate the layout into the provide FrameLayout.
        getLayoutInflater().inflate(layoutResId, contentView);
    }

    /**
     * Clears the frame first, unlike the resource-id overload.
     */
    @Override
    public void setContentView(View view)
    {
        // Override our setter to instead put the view into the provide FrameLayout.
        contentView.removeAllViews();
        contentView.addView(view);
    }

    protected void setLandscapeOrientation()
    {
        // starting SDK 9, landscape left/right is an available option.
        setRequestedOrientation(Build.VERSION.SDK_INT < 9 ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * True from the start of a transition until its final animation callback clears
     * activeTransition.
     */
    protected boolean isTransitionInProgress()
    {
        return activeTransition != null;
    }
}
