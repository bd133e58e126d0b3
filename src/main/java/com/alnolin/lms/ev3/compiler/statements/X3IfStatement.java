/*
 * Collects the parts of an if/else-if/else chain: the first condition and its operation list come
 * from the constructor, each else-if pair is appended in call order by addElseIf, and setElse
 * supplies an optional final list.
 */
package com.alnolin.lms.ev3.compiler.statements;

import com.alnolin.lms.ev3.compiler.holders.EV3OperationList;

import java.util.ArrayList;

public class X3IfStatement
{
	private EV3Comparation logicExpression = null;
	private EV3OperationList statement = null;

	/**
	 * Kept in step with elseIfStatementLists: addElseIf appends to both, so index i in each
	 * belongs to the same branch.
	 */
	private ArrayList<EV3Comparation> elseIfExpresions = null;
	private ArrayList<EV3OperationList> elseIfStatementLists = null;
	private ArrayList<Object> elseIfLabels = null;

	private Object elseLabel = null;

	private Object endifLabel = null;
    private EV3OperationList elseStatementList = null;

    public X3IfStatement(EV3Comparation logicExpression, EV3OperationList statement)
	{
		this.logicExpression = logicExpression;
		this.statement = statement;
		elseIfExpresions = new ArrayList<EV3Comparation>();
		elseIfStatementLists = new ArrayList<EV3OperationList>();
		elseIfLabels = new ArrayList<Object>();
	}

	public void addElseIf(EV3Comparation expresion, EV3OperationList statementList)
	{
		elseIfExpresions.add(expresion);
		elseIfStatementLists.add(statementList);
	}

    /**
     * A later call replaces the earlier else list, and passing null clears it.
     */
    public void setElse(EV3OperationList statementList) {
        this.elseStatementList = statementList;
    }
}
