/*
 * Declares an empty statement type with no fields or behaviour.
 */
package com.alnolin.lms.ev3.compiler.statements;

public class X3WhileStatement
{
}
