package com.bridalix.survey.business;

import app.license.LicenseManager;
import app.license.TimeSlots;

/**
 * Holds a name, a license key (checked by LicenseManager), a slot code and an
 * optional expected value.
 * <p>
 * Validation result is stored in status and kind after calling validate().
 */
public class ValidationRule2
{

    public static final int KIND_NONE = 0;

    public static final int KIND_SLOT0 = 1;

    public static final int KIND_SLOT2 = 2;

    public static final int STATUS_VALID = 0;

    public static final int STATUS_INVALID = 1;

    public static final int STATUS_NO_FIELD = 2;

    public static final int STATUS_UNCHECKED = 3;

    private String name;

    private int fieldIndex;

    private String expectedValue;

    private String slotCode;

    private String message;

    private String licenseKey;

    private int kind;

    private int status;

    private int count;

    private boolean strict;

    public ValidationRule2()
    {
        status = STATUS_UNCHECKED;
        // -1 means no field index has been set, while a failed check sets it to 0.
        fieldIndex = -1;
        strict = false;
        count = 1;
    }

    public void setName(String s)
    {
        name = s;
    }

    public void setFieldIndex(int i)
    {
        fieldIndex = i;
    }

    public void setExpectedValue(String s)
    {
        expectedValue = s;
    }

    public void setSlotCode(String s)
    {
        slotCode = s;
    }

    public void setMessage(String s)
    {
        message = s;
    }

    public void setLicenseKey(String s)
    {
        licenseKey = s;
    }

    public void setKind(int value)
    {
        kind = value;
    }

    public void setStatus(int value)
    {
        status = value;
    }

    public void setCount(int value)
    {
        count = value;
    }

    public void setStrict(boolean value)
    {
        strict = value;
    }

    public String getName()
    {
        return name;
    }

    public int getFieldIndex()
    {
        return fieldIndex;
    }

    public String getExpectedValue()
    {
        return expectedValue;
    }

    public String getSlotCode()
    {
        return slotCode;
    }

    public String getMessage()
    {
        return message;
    }

    public String getLicenseKey()
    {
        return licenseKey;
    }

    public int getKind()
    {
        return kind;
    }

    public int getStatus()
    {
        return status;
    }

    public int getCount()
    {
        return count;
    }

    public boolean isStrict()
    {
        return strict;
    }

    /**
     * Validates the stored license key and populates the result fields.
     * If no license key is set or it is blank, sets status to STATUS_UNCHECKED.
     */
    public void validate()
    {
        // A blank key leaves kind, count, field index and strict as they were.
        if (licenseKey == null || licenseKey.trim().equals(""))
        {
            status = STATUS_UNCHECKED;
            return;
        }
        applyRules(this);
    }

    /**
     * Checks whether the given value matches this rule's expected value.
     * Accepts when both are null, or when the value is not blank and equals the expected value.
     */
    public boolean matchesExpected(String dataField)
    {
        if (dataField == null && expectedValue == null)
            return true;
        // A blank value never matches. With expected value "  " and value "  " the result is
        // false.
        if (dataField != null && expectedValue != null && !dataField.trim().equals("") && dataField.equals(expectedValue))
            return true;
        return false;
    }

    /**
     * Runs LicenseManager validation on the given rule and sets its status,
     * field index, kind, count and strict flag.
     */
    public static void applyRules(ValidationRule2 rule)
    {
        try
        {
            String licenseKey = rule.getLicenseKey();
            String slotCode = rule.getSlotCode();
            int slotIndex = 0;
            // Status starts as valid, and the checks below can only lower it to no field or
            // invalid.
            rule.setStatus(STATUS_VALID);
            if (LicenseManager.isSlotActive(licenseKey, slotIndex))
            {
                int targetFieldIndex = LicenseManager.parseFieldAt(licenseKey, slotIndex);
                // A field index of 0 or less gives STATUS_NO_FIELD and keeps the previous field
                // index.
                if (targetFieldIndex <= 0)
                {
                    rule.setStatus(STATUS_NO_FIELD);
                }
                else
                {
                    rule.setFieldIndex(targetFieldIndex);
                }
            }
            rule.setKind(KIND_NONE);
            if (LicenseManager.slot0 == LicenseManager.validToken)
                rule.setKind(KIND_SLOT0);
            // Checked after slot 0, so KIND_SLOT2 wins when both match.
            if (LicenseManager.slot2 == LicenseManager.validToken)
                rule.setKind(KIND_SLOT2);
            rule.setCount(LicenseManager.parseCount(licenseKey));
            rule.setStrict(LicenseManager.isSlotValid(licenseKey, 1));
            int type = LicenseManager.parseType(licenseKey);
            int code = LicenseManager.parseCode(licenseKey);
            int site = TimeSlots.fromCode(slotCode);
            // A type of 0 accepts any slot code. Otherwise it must equal the slot given by the
            // code.
            if (type != 0 && type != site)
            {
                rule.setStatus(STATUS_INVALID);
                rule.setFieldIndex(0);
            }
            // Either failure sets STATUS_INVALID and field index 0, replacing an earlier
            // STATUS_NO_FIELD.
            if (code < 6)
            {
                rule.setStatus(STATUS_INVALID);
                rule.setFieldIndex(0);
            }
        }
        catch (Exception e)
        {
            // On any exception, kind, count and strict keep whatever values were set before the
            // failure.
            rule.setStatus(STATUS_INVALID);
            rule.setFieldIndex(0);
        }
    }
}
