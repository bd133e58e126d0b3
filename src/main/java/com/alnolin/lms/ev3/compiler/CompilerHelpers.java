package com.alnolin.lms.ev3.compiler;

import com.alnolin.lms.ev3.compiler.datatypes.EV3Variable;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;
import com.alnolin.lms.ev3.compiler.holders.EV3OperationListElement;
import com.alnolin.lms.ev3.compiler.holders.I_EV3OperationList;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpLabel;
import com.alnolin.lms.ev3.compiler.operations.EV3JumpOperation;

import java.util.ArrayList;

public abstract class CompilerHelpers 
{
	
	/**
	 * Allocates all variables in the variable list, one after
	 * the other, starting at startAddr.
	 * @param variables
	 * @param startAddr 
	 * @return the number of bytes allocated
	 */
	protected static int allocateVariables(ArrayList<EV3Variable> variables, int startAddr)
	{
		// Each variable starts where the previous one ended, so sizes 4, 1, 2 from 0 give
		// addresses 0, 4 and 5 and a return of 7.
		int addr = startAddr;
		for(EV3Variable vari : variables)
		{
			vari.allocate(addr);
			addr += vari.getMemorySize();
		}
		return addr - startAddr;
	}
	
	
	/**
	 * Copies the local variables in order, keeping only the first of any equal entries, so each is
	 * allocated once.
	 */
	protected static ArrayList <EV3Variable> collectLocalVariables(EV3OperationList source)
	{
		ArrayList<EV3Variable> constants = new ArrayList<EV3Variable>();
		for(EV3Variable vari : source.getLocalVariables())
		{
			// indexOf compares with equals, so this is a linear scan and the whole loop is
			// quadratic in list length.
			if(constants.indexOf(vari) == -1)
				constants.add(vari);
		}		
		return constants;
	}
	
	/**
	 * Assigns byte positions to the jump labels and jump operations
	 * in the operation tree, starting at startOffset.
	 */
	protected static void assignPositions(I_EV3OperationList source, int offSet, int startOffset, boolean doReductionsPasses)
	{		
		int offset;
		int passes = 1;
		if(doReductionsPasses)
			passes = 3;
		
		for(int i = 0; i < passes; i++)
		{		
			// Initialize:
			offset = startOffset;
			
			for(EV3OperationListElement element : source.getOperationTree())
			{		
				// Labels take up no bytes and only record the current offset.
				if(element instanceof EV3JumpLabel)
				{
					((EV3JumpLabel)element).setPosition(offset);
				}
				else if(element instanceof EV3JumpOperation)
				{
					((EV3JumpOperation)element).updatePointer(offset);
					// The jump size is read after updatePointer, so a jump that changed its
					// encoding moves the offset by its new size.
					offset += element.getByteSize();
				}
				else if(element instanceof EV3OperationList)
				{
					// Nested lists are positioned with a single pass, inside the outer passes.
					assignPositions((EV3OperationList)element, offSet, offset, false);
					offset += ((EV3OperationList)element).getByteSize();					
				}			
				else
				{					
					offset += element.getByteSize();
				}			
			}
		}
	}
	
	/**
	 * Sorts variables by their precision index, lowest index
	 * first. Modifies the input list.
	 * @param variables ArrayList with the EV3Variables
	 */
	protected static void sortByPrecision(ArrayList<EV3Variable> variables)
	{		
		int var = 0;
		// Precision indexes 1 to 5 are moved to the front in that order. Variables with any other
		// index stay behind them in their relative order.
		for(int j = 1; j <= 5; j++) // Lowest precision index first
		{
			for(int i = 0; i < variables.size(); i++)
			{
				if(variables.get(i).getPecitionIndex() == j)
				{
					// var counts the variables already placed, so each match goes directly after
					// the last one placed.
					variables.add(var++, variables.remove(i)); // Place first!
				}
			}				
		}			
	}
	
	/**
	 * Finds all global variables present in the input source.
	 * Reduces long variable lists to a shorter comprised of
	 * all global variables.
	 * @param source Operation list to be loaded
	 * @return ArrayList <EV3Variable> containing the global variables
	 */
	protected static ArrayList<EV3Variable> collectGlobalVariables(EV3OperationList source)
	{
		// Keeps only the first of any equal global variables, in their original order.
		ArrayList<EV3Variable> constants = new ArrayList<EV3Variable>();
		for(EV3Variable vari : source.getGlobalVariables())
		{
			if(constants.indexOf(vari) == -1)
				constants.add(vari);
		}		
		return constants;
	}

	
}
