/*
 * Builds the add-or-edit screen for a single custom control: one layout per control type, with
 * motor, port and time-slider components bound to its views. The factories put the mode plus
 * either the control type or the control's JSON into the arguments. onCreate reads these,
 * onCreateView inflates the matching layout, and onActivityCreated creates or restores the
 * components, binds them, and applies default or stored values. The add and delete buttons report
 * back to the hosting activity through CustomControlFragmentListener. Before onActivityCreated has
 * run, the components are still null.
 */
package com.alnolin.lms.ev3.retail.custom;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.torlator.util.Logger;
import com.alnolin.lms.ev3.retail.custom.component.ButtonGroupSelector;
import com.alnolin.lms.ev3.retail.custom.component.Motor;
import com.alnolin.lms.ev3.retail.custom.component.MotorCheckListener;
import com.alnolin.lms.ev3.retail.custom.component.PortButton;
import com.alnolin.lms.ev3.retail.custom.component.TimeSliderController;
import com.alnolin.lms.ev3.retail.custom.widget.CustomControlWidgetObject;
import com.alnolin.mindstorms.robotcommander.R;

public class CustomControlFragment extends Fragment {

	/**
	 * Set only by linkMotors, for two-motor controls; each listener is attached to one motor and
	 * built with the other.
	 */
	private MotorCheckListener motorASync;
	private MotorCheckListener motorBSync;
	/**
	 * The hosting activity, cast in onCreate; an activity that does not implement the interface
	 * fails there with ClassCastException.
	 */
	CustomControlFragmentListener listener;
	/**
	 * The control being added or edited: a fresh one of the requested type in add mode, or the one
	 * decoded from the JSON argument in edit mode, whose values are then loaded into the
	 * components.
	 */
	private CustomControlWidgetObject widgetObject;

	private static final String ARG_CUSTOM_CONTROL = "ARG_CUSTOM_CONTROL";
	private static final String ARG_MODE = "ARG_MODE";
	private static final String ARG_CONTROL_TYPE = "ARG_CONTROL_TYPE";

	private static final int MODE_ADD = 0;
	private static final int MODE_EDIT = 1;

	/**
	 * Control type codes; getLayoutFor and the switches in onActivityCreated map each one to a
	 * layout, default ports and the views to refresh.
	 */
	private static final int TYPE_JOYSTICK = 0;
	private static final int TYPE_VERT_SLIDER = 1;
	private static final int TYPE_HORIZ_SLIDER = 2;
	private static final int TYPE_BUTTON = 3;
	private static final int TYPE_LR_TILT = 4;
	private static final int TYPE_FB_TILT = 5;
	private static final int TYPE_2_AXIS = 6;
	private static final int TYPE_TOUCH_SENSOR = 7;
	private static final int TYPE_IR_SENSOR = 8;
	private static final int TYPE_COLOR_SENSOR = 9;
	private static final int TYPE_TOGGLE = 10;

	private static final String STATE_MOTOR_A = "STATE_MOTOR_A";
	private static final String STATE_MOTOR_B = "STATE_MOTOR_B";
	private static final String STATE_TIME_SLIDER_VALUE = "STATE_TIME_SLIDER_VALUE";
	private static final String STATE_PORT_VALUE = "STATE_PORT_VALUE";

	private static final String TAG = "CustomControlFragment";

	/**
	 * Inflated in onCreateView; onActivityCreated searches it for the motor, port, slider and
	 * button views.
	 */
	private ViewGroup rootView;

	/**
	 * Created or restored in onActivityCreated, so they are null before it runs.
	 */
	private Motor motorA;
	private Motor motorB;
	private TimeSliderController timeSlider;
	private ButtonGroupSelector portSelector;
	private int controlType;
	private int mode;

	/**
	 * Builds a control from the current component values, then tells the host the control was
	 * saved.
	 */
	private View.OnClickListener addClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			updateWidgetObject((CustomControlWidgetObject) buildWidgetObject());
			listener.onControlSaved(CustomControlFragment.this);
		}
	};

	private View.OnClickListener deleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			listener.onControlDeleted(CustomControlFragment.this);
		}
	};

	/**
	 * The control travels as Gson JSON in the arguments; onCreate decodes it and takes the control
	 * type from it.
	 */
	public static CustomControlFragment newEditInstance(WidgetObject widgetObject) {
		Bundle args = new Bundle();

		Gson serializer = new Gson();
		String json = widgetObject.getJsonString(serializer);

		args.putString(ARG_CUSTOM_CONTROL, json);
		args.putInt(ARG_MODE, MODE_EDIT);
		CustomControlFragment fragment = new CustomControlFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Only the type is passed; onCreate makes an empty control of that type.
	 */
	public static CustomControlFragment newAddInstance(int controlType) {
		Bundle args = new Bundle();
		args.putInt(ARG_CONTROL_TYPE, controlType);
		args.putInt(ARG_MODE, MODE_ADD);
		CustomControlFragment fragment = new CustomControlFragment();
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Finds the motor's included layout by id and, inside it, the radio group and toggle by tag,
	 * then hands both to the Motor; the radio group's tag is replaced with the motor's view id. If
	 * the layout has no view with that id, the Motor is left unbound.
	 */
	private static Motor bindMotor(View root, int motorId, Motor motor) {
		View inner = root.findViewById(motorId);
		if (inner != null) {
			RadioGroup rg = (RadioGroup) inner
					.findViewWithTag("motor_radio_group");
			rg.setTag(motorId);
			motor.setRadioGroup(rg);
			motor.setCheckBox((CompoundButton) inner
					.findViewWithTag("motor_toggle_button"));
		}

		return motor;
	}

	/**
	 * Gives the selector the port radio group inside the view with the given id, if the layout has
	 * one.
	 */
	private static ButtonGroupSelector bindPortSelector(View root, int portId,
			ButtonGroupSelector selector) {
		View inner = root.findViewById(portId);
		if (inner != null) {
			RadioGroup rg = (RadioGroup) inner.findViewById(R.id.port_group);
			selector.setRadioGroup(rg);
		}

		return selector;
	}

	/**
	 * Gives the slider controller its time label and seek bar from the view with the given id, if
	 * present.
	 */
	private static TimeSliderController bindTimeSlider(ViewGroup root, int id,
			TimeSliderController slider) {
		View inner = root.findViewById(id);
		if (inner != null) {
			slider.setLabel((TextView) inner.findViewById(R.id.txt_time));
			slider.setSeekBar((SeekBar) inner
					.findViewById(R.id.slider_seek_bar));
		}

		return slider;
	}

	/**
	 * Runs after both motors have their ports and disabled buttons set, so each listener starts
	 * from that state.
	 */
	private void linkMotors(Motor motorA, Motor motorB) {
		motorASync = new MotorCheckListener(motorB);
		motorA.setListener(motorASync);

		motorBSync = new MotorCheckListener(motorA);
		motorB.setListener(motorBSync);
	}

	/**
	 * An unknown type is logged and yields 0.
	 */
	private int getLayoutFor(int controlType) {
		int layoutId = 0;

		switch (controlType) {
		case TYPE_TOUCH_SENSOR:
			layoutId = R.layout.frag_control_touch_sensor;
			break;
		case TYPE_IR_SENSOR:
			layoutId = R.layout.frag_control_ir_sensor;
			break;
		case TYPE_COLOR_SENSOR:
			layoutId = R.layout.frag_control_color_sensor;
			break;
		case TYPE_VERT_SLIDER:
			layoutId = R.layout.frag_control_vert_slider;
			break;
		case TYPE_HORIZ_SLIDER:
			layoutId = R.layout.frag_control_horiz_slider;
			break;
		case TYPE_JOYSTICK:
			layoutId = R.layout.frag_control_joystick;
			break;
		case TYPE_LR_TILT:
			layoutId = R.layout.frag_control_lr_tilt;
			break;
		case TYPE_FB_TILT:
			layoutId = R.layout.frag_control_bf_tilt;
			break;
		case TYPE_2_AXIS:
			layoutId = R.layout.frag_control_2axis;
			break;
		case TYPE_BUTTON:
			layoutId = R.layout.frag_control_button;
			break;
		case TYPE_TOGGLE:
			layoutId = R.layout.frag_control_toggle;
			break;
		default:
			Logger.error(TAG, "getLayoutFor: Unknown control type: "
					+ controlType);
			break;
		}

		return layoutId;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// controlType is set in onCreate, which runs before onCreateView, so the inflated layout
		// matches the control.
		rootView = (ViewGroup) inflater.inflate(getLayoutFor(controlType),
				container, false);

		return rootView;
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
        listener = (CustomControlFragmentListener)getActivity();

		// An unrecognised mode is treated like edit.
		mode = args.getInt(ARG_MODE);
		switch (mode) {
		case MODE_ADD:
			controlType = args.getInt(ARG_CONTROL_TYPE);
			// With no source object and null components, updateOrMake produces a new control of
			// the requested type.
			widgetObject = (CustomControlWidgetObject) CustomControlWidgetObject.updateOrMake(controlType, null, null,
					null, null, null);
			break;
		case MODE_EDIT:
		default:
			widgetObject = CustomControlWidgetObject
					.createFromSavedData(args.getString(ARG_CUSTOM_CONTROL));
			controlType = widgetObject.getWidgetType();
			break;
		}
	}
	
	/**
	 * Makes a new control from the current component values; only meaningful once
	 * onActivityCreated has created the components.
	 */
	public WidgetObject buildWidgetObject() {
		return CustomControlWidgetObject.updateOrMake(controlType, null, motorA, motorB, timeSlider, portSelector);
	}

	/**
	 * Writes the current component values into the given control.
	 */
	public void updateWidgetObject(CustomControlWidgetObject updatedControl) {
		CustomControlWidgetObject.updateOrMake(controlType,  updatedControl, motorA, motorB, timeSlider, portSelector);
	}

	/**
	 * Copies a stored control's values into the components; onActivityCreated calls it in edit
	 * mode on first creation only.
	 */
	public void loadExistingValues(WidgetObject widgetObject) { 
		CustomControlWidgetObject.readExistingValuesForEditing(controlType, widgetObject, motorA, motorB, timeSlider, portSelector);
	}
	

	@Override
    public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Motors are stored whole as Parcelables, while the slider and port selector are stored as
		// their seconds and port index, which onActivityCreated feeds into new instances.
		outState.putParcelable(STATE_MOTOR_A, motorA);
		outState.putParcelable(STATE_MOTOR_B, motorB);

		// timeSlider and portSelector are created in onActivityCreated, so saving state before that point throws
		// NullPointerException.
		outState.putDouble(STATE_TIME_SLIDER_VALUE, timeSlider.getSeconds());
		outState.putInt(STATE_PORT_VALUE, portSelector.getPort());
	}

	@Override
	@SuppressWarnings("fallthrough")
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// On re-creation the components are rebuilt from the saved values; otherwise they start at
		// zero seconds and port A.
		if (savedInstanceState != null) {
			Logger.info(TAG, "savedInstanceState present!");
			motorA = savedInstanceState.getParcelable(STATE_MOTOR_A);
			Logger.info(TAG, "Motor A Port: " + motorA.getPort());
			motorB = savedInstanceState.getParcelable(STATE_MOTOR_B);
			Logger.info(TAG, "Motor B Port: " + motorB.getPort());
			timeSlider = new TimeSliderController();
			timeSlider.setSeconds(savedInstanceState.getDouble(
					STATE_TIME_SLIDER_VALUE, 0));
			portSelector = new ButtonGroupSelector();
			portSelector.setPort(savedInstanceState.getInt(STATE_PORT_VALUE,
					PortButton.BUTTON_A.getIndex()));
		} else {
			motorA = new Motor();
			motorB = new Motor();
			timeSlider = new TimeSliderController();
			timeSlider.setSeconds(0);
			portSelector = new ButtonGroupSelector();
			portSelector.setPort(PortButton.BUTTON_A.getIndex());
		}

		// The views are new on every creation, so binding runs in both cases.
		bindMotor(rootView, R.id.motor_a, motorA);
		bindMotor(rootView, R.id.motor_b, motorB);
		bindPortSelector(rootView, R.id.port_a, portSelector);
		bindTimeSlider(rootView, R.id.time_slider_a, timeSlider);

		switch (mode) {

		case MODE_ADD:
			Logger.info(TAG, "MODE_ADD");

			// Default motor ports are applied only on first creation, so a restored user choice is
			// not overwritten. For example, a joystick starts with motor A on port B and motor B
			// on port C. Types not listed here, such as toggle and the sensors, log a warning and
			// keep the Motor defaults.
			if (savedInstanceState == null) {
				switch (controlType) {
				case TYPE_JOYSTICK:
				case TYPE_2_AXIS:
					motorA.setPort(PortButton.BUTTON_B.getIndex());
					motorB.setPort(PortButton.BUTTON_C.getIndex());
					break;
				case TYPE_HORIZ_SLIDER:
				case TYPE_BUTTON:
				case TYPE_LR_TILT:
					motorA.setPort(PortButton.BUTTON_A.getIndex());
					break;
				case TYPE_VERT_SLIDER:
				case TYPE_FB_TILT:
					motorA.setPort(PortButton.BUTTON_D.getIndex());
					break;
				default:
					Logger.warn(TAG, "Values: Unknown control type: "
							+ controlType);
				}
			}

			// Add mode shows only the add button.
			rootView.findViewById(R.id.btn_delete).setVisibility(View.GONE);
			rootView.findViewById(R.id.btn_add).setOnClickListener(
					addClickListener);
			break;

		case MODE_EDIT:
		default:
			// After re-creation the saved instance state already holds the user's edits, so stored
			// values are loaded only the first time.
			if (savedInstanceState == null) {
				loadExistingValues(widgetObject);
			}
			rootView.findViewById(R.id.btn_add).setVisibility(View.GONE);
			rootView.findViewById(R.id.btn_delete).setOnClickListener(
					deleteClickListener);
			break;

		}

		switch (controlType) {
		case TYPE_JOYSTICK:
		case TYPE_2_AXIS:
			// Each motor's views are refreshed and the port held by the other motor is disabled,
			// so the two cannot pick the same port; linking comes last.
			motorA.disableButtonAt(-1);
			motorB.disableButtonAt(-1);
			motorA.updateViews();
			motorA.disableButtonAt(motorB.getPort());
			motorB.updateViews();
			motorB.disableButtonAt(motorA.getPort());

			linkMotors(motorA, motorB);
			break;

		case TYPE_BUTTON:
			// Button controls also refresh the time slider, then fall through to refresh motor A
			// like the other single-motor types.
			timeSlider.updateDisplay();
		case TYPE_HORIZ_SLIDER:
		case TYPE_VERT_SLIDER:
		case TYPE_LR_TILT:
		case TYPE_FB_TILT:
		case TYPE_TOGGLE:
			motorA.updateViews();
			break;

		case TYPE_TOUCH_SENSOR:
		case TYPE_IR_SENSOR:
		case TYPE_COLOR_SENSOR:
			// Sensor controls use only the port selector.
			portSelector.applySelection();
			break;
		default:
			Logger.warn(TAG, "Views: Unknown control type: " + controlType);
		}
	}
}
