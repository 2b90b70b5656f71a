/*
 * Abstract base for question-response validators: it holds a rule's type codes, target position,
 * numeric and text parameters and an error message, and subclasses supply validate and usesIntext
 * by reading the protected fields directly. The error message is kept as a parsed PipingString:
 * setters parse text in and getErrorMessage renders it back out. isEquivalent compares only the
 * type and target fields, and isSameValidator adds a comparison of the error text on top of it.
 * Copies come from either the copy constructor or clone, and the two differ in which fields they
 * carry over.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;

/**
 * This class represents a validator object. A validator object is used to validate and constrain the
 * possible responses for a specific question. As such there are many different types of responses for
 * a specific question and also several ways to validate these responses.
 */
public abstract class Validator implements Cloneable
{
    /**
     * One logger shared by all validator instances and subclasses; isEquivalent logs the first
     * field that differs at debug level.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.Validator");
    public static final int VALIDATOR_TYPE_1                = 1;
    public static final int VALIDATOR_TYPE_2                = 2;
    public static final int VALIDATOR_TYPE_3                = 3;
    public static final int VALIDATOR_TYPE_4                = 4;
    public static final int VALIDATOR_TYPE_5                = 5;
    public static final int VALIDATOR_TYPE_6                = 6;
    public static final int VALIDATOR_TYPE_7                = 7;
    public static final int VALIDATOR_TYPE_8                = 8;
    
    
    /**
     * Zero until setValidatorId or the id-taking constructor sets it; clone resets it to zero.
     */
    protected long validatorId;
    protected int validatorType;
    protected int targetType;
    /**
     * Subclasses pick the response element to check from these; ValidatorDropdown uses
     * targetIndex1 and targetIndex2 as a matrix position and targetIndex1 alone as a choice index.
     */
    protected int targetIndex1;
    protected int targetIndex2;
    protected int targetIndex3;
    protected int targetIndex4;
    protected long longTargetIndex;
    protected String targetId;
    protected long longValue2;
    /**
     * ValidatorDropdown compares the number of selected values against this field for its count
     * checks.
     */
    protected long longValue1;
    protected String textValue;
    protected String bigTextValue;
    protected double doubleValue1;
    protected double doubleValue2;
    protected String description;
    /**
     * Subclasses hand this parsed object to the response values they mark invalid, so it is shared
     * with those values rather than copied.
     */
    protected PipingString errorMessage;
    /**
     * Stays null until setAttributes is called, and getAttribute and removeAttribute dereference
     * it directly, so it must be set before either is used.
     */
    private HashMap attributes;


    /**
     * This creates a new Validator.
     */
    public Validator(int targetType, int validatorType)
    {
        // Setting the message through setErrorMessage sends even the initial empty text through
        // PipingString.parse, the same path later updates take.
        setTargetType(targetType);
        setValidatorType(validatorType);
        setErrorMessage("");
    }

    /**
     * Creates a Validator object with pre set id.
     */
    public Validator(long id, int targetType, int validatorType)
    {
        // The two-argument constructor runs first, so the id is the only thing added on top of a
        // plain construction.
        this(targetType,validatorType);
        setValidatorId(id);
    }

    /**
     * Copy constructor
     */
    public Validator(Validator validator)
    {
        // Fields are read through the source's getters; the error message is rebuilt by parsing
        // the source's rendered text, so the copy holds its own PipingString object.
        bigTextValue = validator.getBigTextValue();
        description = validator.getDescription();
        doubleValue1 = validator.getDoubleValue1();
        doubleValue2 = validator.getDoubleValue2();
        errorMessage = PipingString.parse(validator.getErrorMessage());
        longTargetIndex = validator.getLongTargetIndex();
        longValue1 = validator.getLongValue1();
        longValue2 = validator.getLongValue2();
        targetIndex1 = validator.getTargetIndex1();
        targetIndex2 = validator.getTargetIndex2();
        targetIndex3 = validator.getTargetIndex3();
        targetIndex4 = validator.getTargetIndex4();
        targetType = validator.getTargetType();
        textValue = validator.getTextValue();
        validatorId = validator.getValidatorId();
        validatorType = validator.getValidatorType();
        targetId = validator.getTargetId();
    }

    /**
     * Object.clone copies every field shallowly, and the steps below then change the id and the
     * attribute map on the copy.
     */
    public Object clone()
    {
        try
        {
            Validator copy = (Validator) super.clone();
            // The copy keeps none of the original's id: zero is the same value a validator built
            // without an id holds.
            copy.validatorId = 0;
            if (attributes != null)
            {
                // HashMap.clone shares the key and value objects, so the loop puts new String
                // copies over every entry whose key and value are both non-null; entries with a
                // null key or value keep the shared references.
                HashMap newAttributes = (HashMap) attributes.clone();
                Iterator it = attributes.keySet().iterator();
                while (it.hasNext())
                {
                    String key = (String) it.next();
                    String value = (String) attributes.get(key);

                    if (key != null && value != null)
                        newAttributes.put(new String(key), new String(value));
                }
                copy.attributes = newAttributes;
            }
            return copy;
        }
        catch (CloneNotSupportedException e)
        {
            // Validator implements Cloneable, so Object.clone has no reason to throw here;
            // sneakyThrow still lets the checked exception escape without a throws clause.
            throw sneakyThrow(e);
        }
    }

    /**
      * Compares to see if this validator contains the same criteria as
      * parameter.
      */
    public boolean isEquivalent(Validator other)
    {
        // Only target type, validator type, the four int target indexes and targetId are compared,
        // so two validators whose longValue1 is 2 and 5 but whose other compared fields match
        // count as equivalent.
        if (getTargetType() != other.getTargetType())
        {
            log.debug("Validator.isEquivalent(): false (targetType)");
            return false;
        }
        if (getValidatorType() != other.getValidatorType())
        {
            log.debug("Validator.isEquivalent(): false (validatorType)");
            return false;
        }
        if (getTargetIndex1() != other.getTargetIndex1())
        {
            log.debug("Validator.isEquivalent(): false (targetIndex1)");
            return false;
        }
        if (getTargetIndex2() != other.getTargetIndex2())
        {
            log.debug("Validator.isEquivalent(): false (targetIndex2)");
            return false;
        }
        if (getTargetIndex3() != other.getTargetIndex3())
        {
            log.debug("Validator.isEquivalent(): false (targetIndex3)");
            return false;
        }
        if (getTargetIndex4() != other.getTargetIndex4())
        {
            log.debug("Validator.isEquivalent(): false (targetIndex4)");
            return false;
        }
        if (! Utilities.equalStrings(getTargetId(), other.getTargetId()))
        {
            log.debug("Validator.isEquivalent(): false (targetId). " + getTargetId()
                        + " != " + other.getTargetId());
            return false;
        }
        return true;
    }

    /**
     * Compares to see if this validator is exactly the same as parameter.
     */
    public boolean isSameValidator(Validator other)
    {
        if (!isEquivalent(other))
            return false;
        // Messages are compared as rendered text, so two separately parsed PipingString objects
        // with the same text still match.
        if (!other.getErrorMessage().equals(getErrorMessage()))
            return false;
        return true;
    }

    /**
     * Returns true if this validator uses an intext element.
     */
    public abstract boolean usesIntext();

    /**
     * This is a set a functions, for setting the values of a Validator object. All values of a
     * Validator are set through these methods. The return value of them is void.
     */
    public void setValidatorId(long validatorId)
    {
        this.validatorId = validatorId;
    }


    public void setValidatorType(int type)
    {
        this.validatorType = type;
    }

    public void setTargetType(int targetType)
    {
        this.targetType = targetType;
    }

    public void setTargetIndex1(int index)
    {
        this.targetIndex1 = index;
    }

    public void setLongTargetIndex(long index)
    {
        this.longTargetIndex = index;
    }

    public void setTargetIndex2(int index)
    {
        this.targetIndex2 = index;
    }

    public void setTargetIndex3(int index)
    {
        this.targetIndex3 = index;
    }

    public void setTargetIndex4(int index)
    {
        this.targetIndex4 = index;
    }

    public void setLongValue1(long longValue1)
    {
        this.longValue1 = longValue1;
    }

    public void setLongValue2(long longValue2)
    {
        this.longValue2 = longValue2;
    }

    public void setTextValue(String textValue)
    {
        this.textValue = textValue;
    }

    public void setBigTextValue(String bigTextValue)
    {
        this.bigTextValue = bigTextValue;
    }

    public void setDoubleValue1(double doubleValue1)
    {
        this.doubleValue1 = doubleValue1;
    }

    public void setDoubleValue2(double doubleValue2)
    {
        this.doubleValue2 = doubleValue2;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Text is stored parsed; getErrorMessage turns it back into text and getErrorMessageText
     * returns the parsed object itself.
     */
    public void setErrorMessage(String errorMessage)
    {
        this.errorMessage = PipingString.parse(errorMessage);
    }

    public void setAttributes(HashMap attributes)
    {
        this.attributes = attributes;
    }

    /*
     * This is a set a functions, for getting the values of a Validator object. All values of a
     * Validator are got through these methods. The return value of them is the a String, int, long
     * or others type.
     */
    public long getLongTargetIndex()
    {
        return longTargetIndex;
    }

    public long getValidatorId()
    {
        return validatorId;
    }

    public int getValidatorType()
    {
        return validatorType;
    }

    public int getTargetType()
    {
        return targetType;
    }

    public int getTargetIndex1()
    {
        return targetIndex1;
    }

    public int getTargetIndex2()
    {
        return targetIndex2;
    }

    public int getTargetIndex3()
    {
        return targetIndex3;
    }

    public int getTargetIndex4()
    {
        return targetIndex4;
    }

    public long getLongValue1()
    {
        return longValue1;
    }

    public long getLongValue2()
    {
        return longValue2;
    }

    public String getTextValue()
    {
        return textValue;
    }

    public String getBigTextValue()
    {
        return bigTextValue;
    }

    public double getDoubleValue1()
    {
        return doubleValue1;
    }

    public double getDoubleValue2()
    {
        return doubleValue2;
    }

    public String getDescription()
    {
        return description;
    }

    public String getErrorMessage()
    {
        return PipingString.toText(errorMessage);
    }

    /**
     * Returns the held object itself, so changes made through it show up in this validator.
     */
    public PipingString getErrorMessageText()
    {
        return errorMessage;
    }

    public String getAttribute(String key)
    {
        return (String) attributes.get(key);
    }

    public HashMap getAttributes()
    {
        return attributes;
    }
    
    public void removeAttribute(String name){
    	attributes.remove(name);
    }

    /**
      * This function must be overridden by heirs.
      * @return Ture if the response is valid.
      */
    public abstract boolean validate(Question question,
                                     Response response,
                                     boolean hasIntexts) throws ValidatorException;

    public String getTargetId()
    {
        return targetId;
    }

    public void setTargetId(String targetId)
    {
        this.targetId = targetId;
    }

    /**
     * The attribute map is left out of this description.
     */
    public String toString()
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append("validatorType=").append(getValidatorType());
        buffer.append(", validatorId=").append(getValidatorId());
        buffer.append(", targetId=").append(getTargetId());
        buffer.append(", targetType=").append(getTargetType());
        buffer.append(", targetIndex1=").append(getTargetIndex1());
        buffer.append(", targetIndex2=").append(getTargetIndex2());
        buffer.append(", targetIndex3=").append(getTargetIndex3());
        buffer.append(", targetIndex4=").append(getTargetIndex4());
        buffer.append(", longTargetIndex=").append(getLongTargetIndex());
        buffer.append(", longValue1=").append(getLongValue1());
        buffer.append(", longValue2=").append(getLongValue2());
        buffer.append(", doubleValue1=").append(getDoubleValue1());
        buffer.append(", doubleValue2=").append(getDoubleValue2());
        buffer.append(", textValue=").append(getTextValue());
        buffer.append(", bigTextValue=").append(getBigTextValue());
        buffer.append(", description=").append(getDescription());
        buffer.append(", errorMessage=").append(getErrorMessage());
        return buffer.toString();
    }

    /**
     * Rethrows a checked exception without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // The erased cast does not check the type, and at a call written as "throw sneakyThrow(e)"
        // T is inferred as an unchecked type, so the compiler accepts the original exception
        // propagating without a throws clause. The RuntimeException return type exists only so
        // callers can put it after "throw".
        throw (T) thrown;
    }
}
