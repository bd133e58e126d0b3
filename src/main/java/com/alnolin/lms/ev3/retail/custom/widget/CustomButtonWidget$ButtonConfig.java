package com.alnolin.lms.ev3.retail.custom.widget;

import com.a.a.a.b;

/**
 * Snapshot of the saved button settings. The annotation strings are the same keys readFromJson
 * reads.
 */
class CustomButtonWidget$ButtonConfig {
		@b(a = "id")
		public String id;
		@b(a = "type")
		public int type;
		@b(a = "motorPort1")
		public int motorPort1;
		@b(a = "m1Brake")
		public boolean m1Brake;
		@b(a = "m1Invert")
		public boolean m1Invert;
		@b(a = "mDuration")
		private double mDuration;

		public CustomButtonWidget$ButtonConfig(String id, int type, double duration, int motorPort1, boolean m1Brake, boolean m1Invert) {
			this.id = id;
			this.type = type;
			this.mDuration = duration;
			this.motorPort1 = motorPort1;
			this.m1Brake = m1Brake;
			this.m1Invert = m1Invert;
		}
	}
