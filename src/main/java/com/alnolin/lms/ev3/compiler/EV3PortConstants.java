package com.alnolin.lms.ev3.compiler;

import com.alnolin.lms.ev3.compiler.operations.EV3OutputOperation;

/**
 * A collection of default EV3 hardware ports.
 * Use when creating your Move constructs.
 * 
 */
public interface EV3PortConstants {
	/**
	 * Sensor ports are numbered from 1.
	 */
	int EV3_TOUCH_SENSOR_PORT = 1;
	int EV3_COLOR_SENSOR_PORT = 3;
	int EV3_IR_SENSOR_PORT = 4;
	EV3OutputOperation.EV3OutputSelect EV3_MEDIUM_MOTOR_PORT = EV3OutputOperation.EV3OutputSelect.OUT_A;
	EV3OutputOperation.EV3OutputSelect EV3_LARGE_MOTOR_PORT = EV3OutputOperation.EV3OutputSelect.OUT_D;
	/**
	 * The move pair drives outputs B and C together.
	 */
	EV3OutputOperation.EV3OutputSelect EV3_MOVE_MOTOR_PORT = EV3OutputOperation.EV3OutputSelect.OUT_BC;
}
