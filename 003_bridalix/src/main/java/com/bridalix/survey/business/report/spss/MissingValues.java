package com.bridalix.survey.business.report.spss;

import com.bridalix.survey.util.Logger;

/**
 * MissingValues are used when passing and initializing missing values' information to a NumericVariable or StringVariable <br/>
 * Maximum number of missing values allowed for each variable are "3". <br/>
 * Note:
 * - declare 'missing values' only once using the constructor, once declared, the missing values cannot be changed or modified
 */
public class MissingValues {

    protected static Logger log = Logger.getLogger("com.bridalix.survey.business.report.spss.MissingValues");

    // Private Member Fields //
    private int typeCode;
    /**
     * Stays null when a constructor rejects its type code.
     */
    private double [] values = null;

    /**
     * MissingValues constructor, with single discrete value
     * 
     * @param value
     *            -discrete missing value
     */
    public MissingValues(final double value) {
        this.values = new double [] {value};
        // The magnitude of the type code equals the number of values held; NumericVariable writes
        // the code as is.
        this.typeCode = 1;
    }

    /**
     * MissingValues constructor, with two values
     * 
     * @param value1
     *            -first value
     * @param value2
     *            -second value
     * @param typeCode
     *            -either 2 or -2
     */
    public MissingValues(final double value1, final double value2, final int typeCode) {
        // typeCode must be either 2 or -2
        if ((typeCode != 2) && (typeCode != -2)) {
            log.error("MissingValues: incorrect type code for missing values. The missing values " + value1 + " and " + value2 + " can not be initialized");
            // A rejected code leaves type 0 and values null, so NumericVariable writes 0 and no
            // missing values for the variable.
            this.typeCode = 0;
        } else {
            this.values = new double [] {value1, value2};
            // Only 2 or -2 reach here; the sign is kept as given.
            this.typeCode = typeCode;
        }
    }

    /**
     * MissingValues constructor, with three values
     * 
     * @param value1
     *            -first value
     * @param value2
     *            -second value
     * @param value3
     *            -third value
     * @param typeCode
     *            -either 3 or -3
     */
    public MissingValues(final double value1, final double value2, final double value3, final int typeCode) {
        // typeCode must be either 3 or -3
        if ((typeCode != 3) && (typeCode != -3)) {
            log.error("MissingValues: incorrect type code for missing values. The missing values " + value1 + ", " + value2 + " and " + value3 + " can not be initialized");
            this.typeCode = 0;
        } else {
            this.values = new double [] {value1, value2, value3};
            this.typeCode = typeCode;
        }
    }

    // Getters
    protected int getType() {
        return typeCode;
    }

    protected double [] getValues() {
        // Returns the held array itself, which NumericVariable writes after the name and label.
        return values;
    }
}
