/*
 * A block that drives one motor. setParams clamps port and speed, then rebuilds the list: speed
 * plus start for a non-zero speed, or a single stop for zero. The default is port 3 at speed 50.
 */
package com.alnolin.lms.ev3.compiler.blocks.onbrick;

import com.alnolin.lms.ev3.compiler.blocks.EV3BasicProgramBlock;
import com.alnolin.lms.ev3.compiler.operations.EV3OutputOperation;
import com.alnolin.lms.ev3.compiler.operations.EV3OutputOperation.EV3OutputSelect;

public class EV3OnBrickMotorBlock extends EV3BasicProgramBlock
{
	private static final int DEFAULT_PORT = 3;
	private static final int DEFAULT_SPEED = 50; // 50 %
	
	private int _port;
	private int _speed;
	
	public EV3OnBrickMotorBlock()
	{
		this(DEFAULT_PORT,DEFAULT_SPEED);
	}	
	
	public EV3OnBrickMotorBlock(int port, int speed)
	{
		setParams(port, speed);
	}

	private void updateOperationList()
	{
		clear();
		// Speed 0 gives only a stop operation. For example, speed -40 gives speed(-40) followed by
		// start.
		if(_speed != 0)
		{
			add(EV3OutputOperation.speed(EV3OutputSelect.single(_port), _speed));
			add(EV3OutputOperation.start(EV3OutputSelect.single(_port)));
		}
		else
		{
			add(EV3OutputOperation.stop(EV3OutputSelect.single(_port), false));
		}
	}	
	
	public int getPort()
	{
		return _port;
	}
	
	public int getSpeed()
	{
		return _speed;
	}
	
	/**
	 * Clamps speed to -100..100 and port to 0..3 before rebuilding. For example, setParams(5, 150)
	 * stores port 3 and speed 100.
	 */
	public void setParams(int port, int speed)
	{
		// Speed
		if(speed > 100)
			_speed = 100;
		else if(speed < -100)
			_speed = -100;
		else
			_speed = speed;
		
		// Port
		if(port > 3)
			_port = 3;
		else if(port < 0)
			_port = 0;
		else
			_port = port;

		updateOperationList();
	}
	
	/**
	 * Passes the current speed on, so the clamping and the rebuild still run.
	 */
	public void setPort(int port)
	{
		setParams(port, _speed);
	}
	
	/**
	 * Passes the current port on, so the clamping and the rebuild still run.
	 */
	public void setSpeed(int speed)
	{
		setParams(_port, speed);
	}

}
