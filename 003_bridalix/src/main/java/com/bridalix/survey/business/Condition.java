package com.bridalix.survey.business;

/**
 * An abstract branching condition.
 */
public abstract class Condition implements Cloneable
{
	/**
	 * These values overlap the TYPE_ codes numerically (FIRST == TYPE_1, SECOND == TYPE_2), so the
	 * two sets cannot be told apart by value alone.
	 */
	public static final int UNDEFINED	=	0;
	public static final int FIRST		=	1;
	public static final int SECOND		=	2;
	
	// branch condition types
	public static final int TYPE_1 = 1;
	public static final int TYPE_2 = 2;
	public static final int TYPE_3 = 3;
	public static final int TYPE_4 = 4;
	public static final int TYPE_5 = 5;

	protected int branchType;
	protected String formulaId;
	protected boolean verify = false;
	protected int questionNo;
	// set when a stored option of this condition points past the question's options
	protected boolean invalid;
	
	/**
	 * @return Returns the type.
	 */
	public abstract int getType();
	
	/**
	 * @return Returns the branchConditionId.
	 */
	public abstract long getBranchConditionId();
	
	public abstract void setBranchConditionId( long id );

	/**
	 * Ends with a newline, so several conditions appended together print one per line.
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append("Condition: "); 
		sb.append("Branch type: " + getBranchType() + ", ");
		sb.append("Formula ID: " + getFormulaId() + ", ");
		sb.append("Verify: " + isVerify() + ", ");
		sb.append("Question number: " + getQuestionNo() + "\n");
		return sb.toString();
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException
	{
		return super.clone();
	}

	/**
	 * @param branchType The branchType to set.
	 */
	public void setBranchType(int branchType)
	{
		this.branchType = branchType;
	}
	/**
	 * @return Returns the branchType.
	 */
	public int getBranchType()
	{
		return branchType;
	}
	/**
	 * @param verify The verify to set.
	 */
	public void setVerify(boolean verify)
	{
		this.verify = verify;
	}
	/**
	 * @return Returns the verify.
	 */
	public boolean isVerify()
	{
		return verify;
	}

	public void setInvalid(boolean invalid)
	{
		this.invalid = invalid;
	}

	public String getFormulaId()
	{
	    return formulaId;
	}

	public void setFormulaId(String formulaId)
	{
	    this.formulaId = formulaId;
	}

    public int getQuestionNo()
    {
        return this.questionNo;
    }

    /**
     * @param questionNo The questionNo to set.
     */
    public void setQuestionNo(int questionNo)
    {
        this.questionNo = questionNo;
    }

}
