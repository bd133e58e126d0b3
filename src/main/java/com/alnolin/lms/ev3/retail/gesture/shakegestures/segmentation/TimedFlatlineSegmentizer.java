package com.alnolin.lms.ev3.retail.gesture.shakegestures.segmentation;

import android.util.Log;

import com.alnolin.lms.ev3.retail.gesture.shakegestures.AccelerometerListener;
import com.alnolin.lms.ev3.retail.gesture.shakegestures.SegmentList;
import com.alnolin.lms.ev3.retail.gesture.shakegestures.SegmentListener;

import java.io.PrintStream;
import java.util.ArrayList;

public class TimedFlatlineSegmentizer implements AccelerometerListener {
	
	// Start values for segmentizing
	private static final double DEFAULT_TRIGGER_THRESHOLD = 10.0;
	/**
	 * Per axis step between adjacent samples above which the signal no longer counts as a
	 * flatline.
	 */
	private static final float DEFAULT_FLATLINE_THRESHOLD = 2.0f;
	private static final int DEFAULT_MAX_FLATLINE_SEEKTIME = 500;
	private static final int DEFAULT_SEGMENT_TIME = 600;
	private static final int DEFAULT_DELTA_AVERAGE_TIME = 150;
	
	// Help-time used by flatline algorithm (time that needs to pass as a flatline)
	private static final int FLATLINE_TIME = 100;
	
	// Number of samples held by the ring buffers
	private static final int BUFFER_SIZE = (int)Math.ceil((double) DEFAULT_SEGMENT_TIME / TimedFlatlineSegmentizer.DEFAULT_SENSOR_SAMPLE_TIME) + 1;
	
	// Default time between accelerometer-samples
	private static final int DEFAULT_SENSOR_SAMPLE_TIME = 10;
	
	// Log stream
	private PrintStream logStream;
	
	// Events (threshold) for start of segment
	private double triggerThreshold;
	private float flatlineThreshold;
	
	// Look-back time covered by the average
	private int deltaLookBackTime;
	private int lookBackIndex;
	
	// Amount which may reach values, being not stable
	private int maxFlatlineSeektime;
	
	// Delta time needed for last segment
	private int segmentTime;
	
	// Listeners
	private ArrayList<SegmentListener> listeners;
	
	// Simple data ring-buffer
	private float[][] ringBufferData;
	private int ringbufferIndex;
	
	// Time-stamp buffer
	private long[] ringBufferTime;
	
	// Old values
	private long lastSampleTime;
	
	// Starvalue (used for startup)
	private int startupCount;
	
	// Delta-time from trigger to end of segment-sample
	private long currentSegmentTime;
	
	// Segment start index
	private int sampleStartIndex;
	
	// Segment trigger index
	private int sampleTriggerIndex;
	
	// Segment end index
	private int sampleEndIndex;
	
	// Flag for triggering one gesture per shake
	private boolean performGesture;
	
	// Constructor with default values
	public TimedFlatlineSegmentizer() {
		this(DEFAULT_TRIGGER_THRESHOLD, 
			DEFAULT_FLATLINE_THRESHOLD, 
			DEFAULT_MAX_FLATLINE_SEEKTIME, 
			DEFAULT_SEGMENT_TIME);
	}
	
	// "Custom" values
	public TimedFlatlineSegmentizer(double triggerThreshold,
		float flatlineThreshold,
		int maxFlatlineSeektime,
		int segmentTime) {
		
		// Thresholds
		this.triggerThreshold = triggerThreshold;
		this.flatlineThreshold = flatlineThreshold;
		
		// Max flatline value
		this.maxFlatlineSeektime = maxFlatlineSeektime;
		
		// Segment time
		this.segmentTime = segmentTime;
		
		// Create new listener list
		this.listeners = new ArrayList<SegmentListener>();
		
		// Buffers
		this.ringBufferData = new float[BUFFER_SIZE][3];
		this.ringbufferIndex = 0;
		this.ringBufferTime = new long[BUFFER_SIZE];
		
		// Segment indexes, start, trigger, end
		this.sampleStartIndex = -1;
		this.sampleTriggerIndex = -1;
		this.sampleEndIndex = -1;
		
		// Gesture flag
		this.performGesture = true;
	}
	
	// Sets a stream to write logging information to
	public void setLogStream(PrintStream logStream) {
		
		this.logStream = logStream;
	}
	
	// Convenience function to spit out a string
	private void logln(String s) {
		
		if (this.logStream != null) {
			this.logStream.println(s);
		}
	}
	
	// Adding listeners
	public void addListener(SegmentListener l) {
		
		// Put it in a list
		this.listeners.add(l);
	}
	
	// Action on a sample without a time-stamp
	public void onAccelChange(float x, float y, float z) {
		
		this.onAccelChange(x, y, z, System.currentTimeMillis());
	}
	
	// Action on a sample accelerometer-update
	public void onAccelChange(float x, float y, float z, long time) {
		
		// Set initial timestamp
		if (this.startupCount == 0) {
			
			this.lastSampleTime = time;
		}
		
		// Timestamp
		long sampleSysTime = time;
		
		// Calculate delta time
		long deltatime = 0;
		
		// Detected system-time looparound(max_long/(1000*60*60*24*365) ~ 292.500.000 years)
		if (this.lastSampleTime > sampleSysTime) {
			
			// Treats a backwards timestamp as wrap-around and measures the gap via Long.MAX_VALUE
			// instead of producing a negative delta.
			deltatime = ((Long.MAX_VALUE - this.lastSampleTime) + sampleSysTime);
		}
		
		// Simple delta
		else {
			
			deltatime = (sampleSysTime - this.lastSampleTime);
		}
		
		// Put current sample values in to buffer(at current ringbuffer offset)
		this.ringBufferTime[this.ringbufferIndex] = deltatime;
		this.ringBufferData[this.ringbufferIndex][0] = x;
		this.ringBufferData[this.ringbufferIndex][1] = y;
		this.ringBufferData[this.ringbufferIndex][2] = z;
		
		// Store current sample time-stamp in to time variables
		this.lastSampleTime = sampleSysTime;
		
		// Calculate back sample-index of the last sample
		int lastIndex = this.ringbufferIndex - 1;
		
		// Wrap-arround for lastIndex
		if (lastIndex < 0) {
			
			int index = lastIndex + this.ringBufferData.length;
		}
		
		// Average values
		double delta = 0.0;
		
		// Only do shake detection if enough samples arrived
		if (this.startupCount > 0) {
			
			// Detection algorithm - find rapid changes in accelerometer signal
			
			// Increase detection time used for average calculation
			this.deltaLookBackTime += deltatime;
			
			// If the lookback has grown to far back, decrement the time
			if (this.deltaLookBackTime > DEFAULT_DELTA_AVERAGE_TIME) {
				
				// The window start moves by at most one slot per sample, so a long gap can leave
				// the window wider than the average time for a while.
				++this.lookBackIndex;
				
				if (this.lookBackIndex >= this.ringBufferTime.length) {
					
					this.lookBackIndex -= this.ringBufferTime.length;
				}
				
				// Substract delta of oldest sample from time
				this.deltaLookBackTime -= this.ringBufferTime[this.lookBackIndex];
			}
			
			// Get right amount of backsteps
			int count = 0;
			
			// Number of samples in the look-back window, with wrap-around
			if (this.lookBackIndex > this.ringbufferIndex) {
				
				// Inclusive slot count from lookBackIndex to ringbufferIndex across the wrap; with
				// 61 slots, 59 to 2 gives 5.
				count = this.ringBufferTime.length - this.lookBackIndex + this.ringbufferIndex + 1;
			}
			else {
				
				count = this.ringbufferIndex - this.lookBackIndex + 1;
			}
			
			
			// Start index
			int startIndex = this.lookBackIndex;
			int endIndex = this.lookBackIndex + 1;
			
			// End index
			if (endIndex >= this.ringBufferTime.length) {
				
				endIndex -= this.ringBufferTime.length;
			}

			// Average value
			for (int i = 1; i < count; i++) {
				
				// Sums absolute per axis changes between neighbouring samples across the window.
				delta += Math.abs(this.ringBufferData[endIndex][0] - this.ringBufferData[startIndex][0]) +
						Math.abs(this.ringBufferData[endIndex][1] - this.ringBufferData[startIndex][1]) +
						Math.abs(this.ringBufferData[endIndex][2] - this.ringBufferData[startIndex][2]);
				
				// Increment indexes
				++startIndex;
				++endIndex;
				
				// Wraparound, start index
				if (startIndex >= this.ringBufferTime.length) {
					
					startIndex -= this.ringBufferTime.length;
				}
				
				// Wraparound, end index
				if (endIndex >= this.ringBufferTime.length) {
					
					endIndex -= this.ringBufferTime.length;
				}
			}
			
			// Average
			delta /= (count - 1);
			
			// Trigger segment(check if we have a gesture, avoides more than one per shake)
			if (this.performGesture) {
				
				this.logln("Delta = " + delta + " at index = " + this.ringbufferIndex);
			}
			Log.d("SEGMENTIZER", "Delta = " + delta + " at index = " + this.ringbufferIndex);
			// performGesture allows one trigger per shake; it is set again only once no segment is
			// pending and delta falls below the threshold.
			if (delta > this.triggerThreshold && this.performGesture) {
				
				this.performGesture = false;
				
				this.sampleTriggerIndex = this.ringbufferIndex;
				
				this.logln("Triggered with Delta = " + delta + " at index = " + this.sampleTriggerIndex);
			}
		}
		
		// Only increment until needed
		if (this.startupCount < BUFFER_SIZE) {
			
			// Increment buffer count
			++this.startupCount;
		}
		
		// Trigger set up?
		if (this.sampleTriggerIndex != -1) {
			
			// Inital shake start-time
			if (this.sampleTriggerIndex == this.ringbufferIndex) {
				
				// Start values
				long flatLineSeektime = 0;
				int currentFlatlineTime = 0;
				
				// Start sample index
				this.sampleStartIndex = this.sampleTriggerIndex;
				
				// Log 
				this.logln("Starting flatlineSearch!");
				
				// Scann for valid segment start index
				while (true) {
					
					// Collect time from trigger to current index
					flatLineSeektime += this.ringBufferTime[this.sampleStartIndex];
					
					// Decrement current index
					this.sampleStartIndex = ringBufferOffset(this.sampleStartIndex, -1, BUFFER_SIZE);
					
					// Flag for scanning flatline
					boolean flatline = true;
					
					// Scann current sample
					for (int i = 0; i < this.ringBufferData[this.sampleStartIndex].length; i++) {
						
						// Calculate difference between samples [n-1] and [n] for every 
						// axis and check for diffs high enough for the values not to be stable(flatline)
						// (Previous samples start-index = ringBufferOffset(sampleStartIndex, -1, BUFFER_SIZE))
						float value = Math.abs(this.ringBufferData[this.sampleStartIndex][i] - this.ringBufferData[ringBufferOffset(this.sampleStartIndex, -1, BUFFER_SIZE)][i]);
						
						// Convenience log message 
						this.logln("\tflatline value at sample[" + this.sampleStartIndex + "][" + i + "] = " + value);
						
						// Check if we have left flatline
						if (value > this.flatlineThreshold) {
							
							// Set flag for no start of the time flatline gets measured
							flatline = false;
							
							break;
						}
					}
					
					// Still a instability, reset current flatline time
					if (!flatline) {
						
						currentFlatlineTime = 0;
					}
					else {
						
						// Calculate current flatline time
						currentFlatlineTime += this.ringBufferTime[ringBufferOffset(this.sampleStartIndex, -1, BUFFER_SIZE)];
					}
					
					// Convenience message
					this.logln("\tTime from trigger to sample " + this.sampleStartIndex + " = " + flatLineSeektime);
					
					// Termination criterias[Convenience, triggerThreshold has to be bigger than flatlineThreshold]:
					// flatline is not very unstable over a specific amount of time(FLATLINE_TIME)(done)
					// OR
					// point ant witch this scan was started happend amount X of time ago( X >= maxFlatlineSeektime because of steady gestures)
					if (currentFlatlineTime >= FLATLINE_TIME || 
						flatLineSeektime >= this.maxFlatlineSeektime) {

						// Convenience message
						this.logln("FlatlineSearch terminated!");
						
						// Store to variable
						this.currentSegmentTime = flatLineSeektime;
						
						// Termination!
						break;
					}
				}
			}
			else {
				
				// Update segment time
				this.currentSegmentTime += this.ringBufferTime[this.ringbufferIndex];
			}
		
			// Amount of post-trigger time reached?
			if (this.currentSegmentTime >= this.segmentTime) {
				
				// Store end sample index for segment
				this.sampleEndIndex = this.ringbufferIndex;
				
				// Log
				this.logln("Sample start=" + this.sampleStartIndex + " (" + this.ringBufferTime[this.sampleStartIndex] + ")");
				this.logln("Sample trigger=" + this.sampleTriggerIndex + " (" + this.ringBufferTime[this.sampleTriggerIndex] + ")");
				this.logln("Sample end=" + this.sampleEndIndex + " (" + this.ringBufferTime[this.sampleEndIndex] + ")");
				
				// New segment array
				float[][] segment;
				
				// Time indexs
				int[] times;
				
				// Extract segment, handling the ring-buffer wrap-around
				if (this.sampleStartIndex > this.sampleEndIndex) {
					
					// Get data from circular-buffer(overflow at end)
					segment = new float[(BUFFER_SIZE - this.sampleStartIndex) + this.sampleEndIndex + 1][3];
					
					// Part 1(sampleStart to end of index-buffer minus one)
					System.arraycopy(this.ringBufferData, this.sampleStartIndex, segment, 0, BUFFER_SIZE - this.sampleStartIndex);
					
					// Part 2(first item of index-buffer to sampleEndIndex + 1)
					System.arraycopy(this.ringBufferData, 0, segment, BUFFER_SIZE - this.sampleStartIndex, this.sampleEndIndex + 1);
					
					// Get time-stamps from circular-buffer(overflow at end)
					times = new int[(BUFFER_SIZE - this.sampleStartIndex) + this.sampleEndIndex + 1];
					
					// Time index values
					int value = 0;
					
					// Extract
					for (int i = this.sampleStartIndex; i < BUFFER_SIZE; i++) {
						
						// New segment
						if (i == this.sampleStartIndex) {
							
							// Start value
							value = 0;
						}
						else {
							
							// Increment
							value += this.ringBufferTime[i];
						}
						
						// Store relevant values
						times[i - this.sampleStartIndex] = value;
					}
					
					// Second part to start from zero
					for (int i = 0; i <= this.sampleEndIndex; i++) {
						
						// Increment
						value += this.ringBufferTime[i];
						
						// Store values to the right position
						times[(BUFFER_SIZE - this.sampleStartIndex) + i] = value;
					}
				}
				else {
					
					// Normal action, create new array with size of difference between
					// start and end index plus one for giving the right amount of samples
					segment = new float[this.sampleEndIndex - this.sampleStartIndex + 1][3];
					
					// No wrap-around at index-buffer
					System.arraycopy(this.ringBufferData, this.sampleStartIndex, segment, 0, this.sampleEndIndex - this.sampleStartIndex + 1);

					// Get time-stamps
					times = new int[this.sampleEndIndex - this.sampleStartIndex + 1];
					
					// Time index values
					int value = 0;
					
					// Extract
					for (int i = this.sampleStartIndex; i <= this.sampleEndIndex; i++) {
						
						// New segment
						if (i == this.sampleStartIndex) {
							
							// Start value
							value = 0;
						}
						else {
							
							// Increment
							value += this.ringBufferTime[i];
						}

						// Store value
						times[i - this.sampleStartIndex] = value;
					}
				}
				
				// Convenience message
				this.logln("Notifying " + this.listeners.size() + " SegmentListeners!");
				
				// Propagate event to listeners
				for (SegmentListener l : this.listeners) {
					
					// Convenience message
					this.logln("\t" + l.getClass().getSimpleName());
					
					// Call Listener(own copy of every row, the ring-buffer keeps its rows)
					float[][] copy = new float[segment.length][];
					for (int i = 0; i < segment.length; i++) {
						copy[i] = segment[i].clone();
					}
					l.onSegmentDiscovered(copy, times, null);
				}
				
				// Reset segment flag
				this.sampleTriggerIndex = -1;
			}
		}
		else if(!this.performGesture && delta < this.triggerThreshold){
			this.performGesture = true;
		}

		// Increment to next index
		++this.ringbufferIndex;
		
		// Wrap around
		if (this.ringbufferIndex >= this.ringBufferData.length) {
			
			this.ringbufferIndex = 0;
		}
	}
	
	// Wrap-around function for offset-arithmethics(wraps around at end of ring-buffer)
	private static int ringBufferOffset(int currentIndex, int offset, int ringBufferLength) {
		
		// Calculate new value
		int ret = currentIndex;
		// Assumes the offset is smaller than the length in magnitude, so one correction is enough.
		ret += offset % ringBufferLength;
		
		// Check for wrap around
		if (ret >= ringBufferLength) {
			
			ret -= ringBufferLength;
		}
		
		// Check for negative values
		else if (ret < 0) {
			
			ret += ringBufferLength;
		}
		
		return ret;
	}
	
	
	public static void main(String[] args) throws Exception {
		
		// Test
		new SegmentList();
	}
}
