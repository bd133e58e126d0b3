/*
 * A block that drives two motors together. setParams clamps the ports, speed and turn, then
 * rebuilds the list: a stop on both motors when speed is 0, otherwise a stepSync with the speed
 * and turn followed by a start on the same pair. Every setter goes through setParams, so clamping
 * and rebuilding always happen together.
 */
package com.alnolin.lms.ev3.compiler.blocks.onbrick;

import com.alnolin.lms.ev3.compiler.blocks.EV3BasicProgramBlock;
import com.alnolin.lms.ev3.compiler.operations.EV3OutputOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3OutputOperation.EV3OutputSelect;

/**
 * Block in the on brick program that drives two motors.
 */
public class EV3OnBrickMoveBlock extends EV3BasicProgramBlock
{
	public static final int DEFAULT_PORT1 = 1; // B (1)
	public static final int DEFAULT_PORT2 = 2; // C (2)
	public static final int DEFAULT_SPEED = 70;// 70%
	public static final int DEFAULT_TURN = 0;  // Going straight ahead
	
	// Instance data
	private int port1;
	private int port2;
	private int speed;
	private int turn;
	
	public EV3OnBrickMoveBlock()
	{	
		this(DEFAULT_PORT1, DEFAULT_PORT2, DEFAULT_SPEED, DEFAULT_TURN);
	}
	
	public EV3OnBrickMoveBlock(int port1, int port2, int speed, int turn)
	{
		setParams(port1, port2, speed, turn);
	}

	/**
	 * Updates the operation list with 
	 * commands suitable for this block
	 */
	private void updateOperationList()
	{
		clear();
		// Zero speed replaces the sync and start with one stop on both ports.
		if(speed == 0)
		{
			add(EV3OutputOperation.stop(EV3OutputSelect.twoMotors(port1, port2), false));
		}
		else
		{
			add(EV3OutputOperation.stepSync(EV3OutputSelect.twoMotors(port1, port2), 
											speed, turn, 
											0,// infinite drive
											false)); // don't break at the end
			// The start uses the same port pair as the stepSync above it.
			add(EV3OutputOperation.start(EV3OutputSelect.twoMotors(port1, port2)));
		}
	}
	
	public int getPort1() 	{ return port1; }
	public int getPort2() 	{ return port2; }
	public int getSpeed() 	{ return speed; }
	public int getTurn() 	{ return turn; }
	
	/**
	 * Clamps the ports to 0..3, speed to -100..100 and turn to -200..200. For example, (1, 5,
	 * -120, 250) stores 1, 3, -100 and 200.
	 */
	public void setParams(int port1, 
						  int port2, 
						  int speed, 
						  int turn)
	{
		// Port 1
		if(port1 > 3)
			this.port1 = 3;
		else if (port1 < 0)
			this.port1 = 0;	
		else
			this.port1 = port1;
		
		// Port 2
		if(port2 > 3)
			this.port2 = 3;
		else if (port2 < 0)
			this.port2 = 0;
		else
			this.port2 = port2;
		
		// Speed
		if(speed > 100)
			this.speed = 100;
		else if(speed < -100)
			this.speed = -100;
		else
			this.speed = speed;
		
		// Turn ratio
		if(turn > 200)
			this.turn = 200;
		else if(turn < -200)
			this.turn = -200;
		else
			this.turn = turn;
		
		updateOperationList();
	}
	
	
	/**
	 * Keeps the current speed and turn, and rebuilds through setParams.
	 */
	public void setPort(int p1,int p2)
	{
		setParams(p1,p2,speed,turn);
	}
	
	/**
	 * Keeps the current ports and turn, and rebuilds through setParams.
	 */
	public void setSpeed(int sp)
	{
		setParams(port1,port2,sp,turn);
	}
	
	/**
	 * Keeps the current ports and speed, and rebuilds through setParams.
	 */
	public void setTurn(int tu)
	{
		setParams(port1,port2,speed,tu);
	}
	
	
}
