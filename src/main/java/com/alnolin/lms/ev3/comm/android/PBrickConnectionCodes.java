/*
 * Outcomes of a connection attempt; the task reports TIMEOUT and FAILED through onFailure.
 */
package com.alnolin.lms.ev3.comm.android;

public enum PBrickConnectionCodes{

SUCCESS,
TIMEOUT,
FAILED,

}
