/*
 * Holds a comparison between two parameters; the constructor takes both but keeps neither.
 */
package com.alnolin.lms.ev3.compiler.statements;

import com.alnolin.lms.ev3.compiler.datatypes.EV3Parameter;

public class EV3Comparation
{
    public EV3Comparation(EV3Parameter left, EV3Parameter right)
    {

    }

}
