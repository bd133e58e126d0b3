/*
 * Callback that receives errors reported outside a specific reply.
 */
package com.alnolin.lms.ev3.protocol;

public interface ErrorListener {
	public void onError(ErrorCode error, String msg);	
}
