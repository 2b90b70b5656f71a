package com.bridalix.survey.business;

import messages.MessageCatalog;

/**
 * Encapsulates criteria by which a survey question&apos;s response is matched to. A
 * BranchCondition.
 * NumericRange has three possible modes 
 * determined by the value of the branchType attribute. The mode can be 
 * <ul>
 * <li>MODE_MIN in which case the response value has to be equal or less
 * than a certain maximum.
 * <li>MODE_MAX in which case the response value has to be equal or greater
 * than a certain minimum.
 * <li>MODE_BETWEEN in which case the response value has to be between
 * the minimum and maximum values (inclusive).
 * </ul>
 * @see Condition
 */
public class NumericRange extends Condition
{
    /**
     * Stored in the inherited branchType field. Any other value makes the range checks throw
     * BranchException.
     */
    public final static int MODE_MIN = 0;
    public final static int MODE_MAX = 1;
    public final static int MODE_BETWEEN = 2;

    private long value = 0;
    private long minLong;
    private long maxLong;
    private double minDouble;
    private double maxDouble;

    public NumericRange() {}

    @Override
    public Object clone() throws CloneNotSupportedException
    {
    	// The copy starts with value 0, so it does not carry the current response value. All other
    	// fields are copied by super.clone().
    	NumericRange nr = (NumericRange)super.clone();
    	nr.value = 0;
    	return nr;
    }

    public void setMinLong(long min)
    {
        minLong = min;
    }

    public void setMaxLong(long max)
    {
        maxLong = max;
    }

    @Override
    public void setBranchConditionId(long value)
    {
        this.value = value;
    }

    public void setMinDouble(double min)
    {
        minDouble = min;
    }

    public void setMaxDouble(double max)
    {
        maxDouble = max;
    }

    @Override
    public int getType()
    {
        return 3;
    }

    @Override
    public long getBranchConditionId()
    {
        return value;
    }

    public long getMinLong()
    {
        return minLong;
    }

    public long getMaxLong()
    {
        return maxLong;
    }

    public double getMinDouble()
    {
        return minDouble;
    }

    public double getMaxDouble()
    {
        return maxDouble;
    }

    public boolean inLongRange(long n) throws BranchException
    {
        // Long.MIN_VALUE is never in range, in any mode, even in MODE_MIN where it would satisfy
        // the bound.
        if (n <= Long.MIN_VALUE)
        {
            return false;
        }
        switch (branchType)
        {
            case MODE_MIN:
                // All bounds are inclusive. In MODE_BETWEEN with min 10 and max 20, both 10 and 20
                // pass and 21 fails.
                if (n <= maxLong)
                {
                    return true;
                }
                break;
            case MODE_MAX:
                if (n >= minLong)
                {
                    return true;
                }
                break;
            case MODE_BETWEEN:
                if (n >= minLong && n <= maxLong)
                {
                    return true;
                }
                break;
            default:
                throw new BranchException(MessageCatalog.get(102261) + branchType
                        + MessageCatalog.get(77960));
        }
        return false;
    }

    public boolean inDoubleRange(double n) throws BranchException
    {
        // Exactly Double.MIN_VALUE is never in range, whatever the mode.
        if (n == Double.MIN_VALUE)
        {
            return false;
        }
        switch (branchType)
        {
            // Only the double bounds are used here. The long bounds apply only in inLongRange.
            case MODE_MIN:
                if (n <= maxDouble)
                {
                    return true;
                }
                break;
            case MODE_MAX:
                if (n >= minDouble)
                {
                    return true;
                }
                break;
            case MODE_BETWEEN:
                if (n >= minDouble && n <= maxDouble)
                {
                    return true;
                }
                break;
            default:
                throw new BranchException(MessageCatalog.get(102261) + branchType
                        + MessageCatalog.get(77960));
        }
        return false;
    }

}
