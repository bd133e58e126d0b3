/*
 * Marker interface with no methods; DirectCommandCompiler only checks its listener against null.
 */
package com.alnolin.lms.ev3.compiler;

public interface CompilerListener {

}
