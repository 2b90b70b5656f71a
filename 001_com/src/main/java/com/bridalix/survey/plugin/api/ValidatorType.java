/*
 * Holds int codes naming validator kinds for essay fields, in-text fields, matrix cells, and whole
 * rating, dropdown, multiple-choice and numeric questions. The class has no state and only groups
 * these constants.
 */
package com.bridalix.survey.plugin.api;

public class ValidatorType {

    /**
     * Essay field codes run from 1 to 12: text checks 1 to 7, numeric checks 8 to 11, dropdown 12.
     */
    public final static int ESSAY_FIELD_TEXT_REQUIRED              = 1;

    public final static int ESSAY_FIELD_TEXT_MINIMUM_LENGTH        = 2;

    public final static int ESSAY_FIELD_TEXT_MAXIMUM_LENGTH        = 3;

    public final static int ESSAY_FIELD_TEXT_EMAIL                 = 4;

    public final static int ESSAY_FIELD_TEXT_DATE                  = 5;

    public final static int ESSAY_FIELD_TEXT_MUST_CONTAIN          = 6;
    
    public final static int ESSAY_FIELD_TEXT_REGEXP                = 7;
    
    public final static int ESSAY_FIELD_NUMERIC_IS_NUMBER          = 8;

    public final static int ESSAY_FIELD_NUMERIC_REQUIRED           = 9;

    public final static int ESSAY_FIELD_NUMERIC_MINIMUM_VALUE      = 10;

    public final static int ESSAY_FIELD_NUMERIC_MAXIMUM_VALUE      = 11;

    public final static int ESSAY_FIELD_DROPDOWN_REQUIRED          = 12;

    /**
     * The in-text codes reuse exactly the values 1 to 12 of the essay codes, so a code alone does
     * not tell an essay check from an in-text one. For example, INTEXT_TEXT_EMAIL and
     * ESSAY_FIELD_TEXT_EMAIL are both 4; the element the code belongs to has to be known.
     */
    public final static int INTEXT_TEXT_REQUIRED                   = 1;

    public final static int INTEXT_TEXT_MINIMUM_LENGTH             = 2;

    public final static int INTEXT_TEXT_MAXIMUM_LENGTH             = 3;

    public final static int INTEXT_TEXT_EMAIL                      = 4;

    public final static int INTEXT_TEXT_DATE                       = 5;

    public final static int INTEXT_TEXT_MUST_CONTAIN               = 6;
    
    public final static int INTEXT_TEXT_REGEXP                     = 7;

    public final static int INTEXT_NUMERIC_IS_NUMBER               = 8;

    public final static int INTEXT_NUMERIC_REQUIRED                = 9;

    public final static int INTEXT_NUMERIC_MINIMUM_VALUE           = 10;

    public final static int INTEXT_NUMERIC_MAXIMUM_VALUE           = 11;

    public final static int INTEXT_DROPDOWN_REQUIRED               = 12;

    /**
     * Matrix cell codes follow the same text, numeric, dropdown order as the essay codes, each 12
     * higher: MATRIX_CELL_TEXT_EMAIL is 4 + 12 = 16.
     */
    public final static int MATRIX_CELL_TEXT_REQUIRED              = 13;

    public final static int MATRIX_CELL_TEXT_MINIMUM_LENGTH        = 14;

    public final static int MATRIX_CELL_TEXT_MAXIMUM_LENGTH        = 15;

    public final static int MATRIX_CELL_TEXT_EMAIL                 = 16;

    public final static int MATRIX_CELL_TEXT_DATE                  = 17;

    public final static int MATRIX_CELL_TEXT_MUST_CONTAIN          = 18;
    
    public final static int MATRIX_CELL_TEXT_REGEXP                = 19;

    public final static int MATRIX_CELL_NUMERIC_IS_NUMBER          = 20;

    public final static int MATRIX_CELL_NUMERIC_REQUIRED           = 21;

    public final static int MATRIX_CELL_NUMERIC_MINIMUM_VALUE      = 22;

    public final static int MATRIX_CELL_NUMERIC_MAXIMUM_VALUE      = 23;

    public final static int MATRIX_CELL_DROPDOWN_REQUIRED          = 24;

    /**
     * Question-level codes 25 to 33 overlap no field or cell code.
     */
    public final static int RATING_QUESTION_REQUIRED               = 25;

    public final static int DROPDOWN_QUESTION_MINIMUM_SELECTION    = 26;

    public final static int DROPDOWN_QUESTION_MAXIMUM_SELECTION    = 27;

    public final static int MULTIPLE_QUESTION_MINIMUM_SELECTION    = 28;

    public final static int MULTIPLE_QUESTION_MAXIMUM_SELECTION    = 29;

    public final static int NUMERIC_QUESTION_IS_NUMBER             = 30;

    public final static int NUMERIC_QUESTION_REQUIRED              = 31;

    public final static int NUMERIC_QUESTION_MINIMUM_VALUE         = 32;

    public final static int NUMERIC_QUESTION_MAXIMUM_VALUE         = 33;

    /**
     * Protected, so only subclasses and classes in this package can create an instance.
     */
    protected ValidatorType() {
    }
}
