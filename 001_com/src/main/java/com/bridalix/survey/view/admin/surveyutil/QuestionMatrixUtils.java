/*
 * Defines the view type codes for matrix cells, the sets of types a cell may take, and display
 * limits. getViewType maps a stored cell's type to the constant with the same number, and
 * getAllowedTypes picks a type set from the type of the group that holds a cell. The quick-edit
 * action uses both to build and validate its beans.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.QuestionMatrixCell;
import com.bridalix.survey.business.QuestionMatrixGroup;

public class QuestionMatrixUtils {
    
    public static final int TYPE_EMPTY          = 0;
    public static final int TYPE_LABEL          = 1;
    public static final int TYPE_DROPDOWN       = 2;
    public static final int TYPE_CHECKBOX       = 3;
    public static final int TYPE_RADIO          = 4;
    public static final int TYPE_TEXT           = 5;
    public static final int TYPE_NUMERIC_INT    = 6;
    public static final int TYPE_NUMERIC_DEC    = 7;
    public static final int TYPE_IMAGE          = 8;
    
    /**
     * Each set starts with empty and label and includes image. Only the radio set offers radio,
     * and the general set offers every type except radio.
     */
    public static final int[] ALLOWED_TYPES_ALL_EXCEPT_RADIO = new int[] { TYPE_EMPTY, TYPE_LABEL, TYPE_TEXT, TYPE_NUMERIC_INT, TYPE_NUMERIC_DEC, TYPE_DROPDOWN, TYPE_CHECKBOX, TYPE_IMAGE };
    public static final int[] ALLOWED_TYPES_CHECKBOX         = new int[] { TYPE_EMPTY, TYPE_LABEL, TYPE_CHECKBOX, TYPE_IMAGE };
    public static final int[] ALLOWED_TYPES_RADIO            = new int[] { TYPE_EMPTY, TYPE_LABEL, TYPE_RADIO, TYPE_IMAGE };
    

    public static final int MATRIX_ZOOM                 = 30;
    public static final int DISPLAY_LABEL_MAX_LENGTH    = 50;

    public static final int MATRIX_TYPE_DUAL_SCALE      = -10;
    public static final int MATRIX_MAX_DISPLAY_COL      = 15;
    public static final int MATRIX_MAX_DISPLAY_ROW      = 20;
    
    public static final int MATRIX_COL_CUT_LIMIT        = 18;
    public static final int MATRIX_ROW_CUT_LIMIT        = 20;
    
    
    public QuestionMatrixUtils() {
        super();
    }

    /**
     * A null group or group type 5 gives the general set, types 2 and 4 give the checkbox set, and
     * any other group type gives the radio set. For example, a group of type 3 allows only empty,
     * label, radio and image.
     */
    public static int[] getAllowedTypes(QuestionMatrixGroup group) {

        if (group != null && group.getGroupType() != 5) {
            if (group.getGroupType() != 2 && group.getGroupType() != 4) 
                return ALLOWED_TYPES_RADIO;
            else 
                return ALLOWED_TYPES_CHECKBOX;
        }
        return ALLOWED_TYPES_ALL_EXCEPT_RADIO;
    }    
    
    /**
     * Maps a stored cell's type code to the view constant of the same value. A null cell, or a
     * code outside 1..8, gives TYPE_EMPTY.
     */
    public static int getViewType(QuestionMatrixCell cell) {
        
        int type = TYPE_EMPTY;
        
        if (cell == null) {
            return TYPE_EMPTY;
        }
        
        switch (cell.getType()) {
            
            case 1:
                type = TYPE_LABEL;
                break;
                
            case 2:
                type = TYPE_DROPDOWN;
                break;
                
            case 3:
                type = TYPE_CHECKBOX;
                break;
                
            case 4:
                type = TYPE_RADIO;
                break;
                
            case 5:
                type = TYPE_TEXT;
                break;
                
            case 6:
                type = TYPE_NUMERIC_INT;
                break;
    
            case 7:
                type = TYPE_NUMERIC_DEC;
                break;
                
            case 8:
                type = TYPE_IMAGE;
                break;
        }
        
        return type;
    }

    
}
