/*
 * Carries the state of the matrix cell-group add/edit screen between the browser and
 * QuestionMatrixGroupAction, which fills it from the survey when showing the screen and reads it
 * back when saving. Cell coordinates are held 1-based and the action converts them to 0-based
 * matrix indices. The group id decides whether a save edits an existing group or adds a new one.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.view.admin.AdminActionForm;

/**
 * Form bean for question matrix group screen.
 */
public class QuestionMatrixGroupForm extends AdminActionForm
{
    // Name of form fields that can have error messages. 
    public static final String FIELD_NAME = "groupName";
    /**
     * The action passes these names as the field keys that validation errors are attached to.
     */
    public static final String FIELD_MIN = "groupMin";
    public static final String FIELD_MIN_ERROR = "groupMinError";
    public static final String FIELD_MAX = "groupMax";
    public static final String FIELD_MAX_ERROR = "groupMaxError";
    public static final String FIELD_START_X = "startx";
    
    private long surveyId;
    private int questionNo;
    /**
     * A value above zero makes a save rebuild the group with this id; zero or less makes the
     * survey add a new group.
     */
    private long groupId;
    private String groupName;
    /**
     * Types 1 to 3 store dataVar on the group itself, types 4 and 5 spread it over the cells, and
     * only type 4 keeps a maximum-selection rule.
     */
    private int groupType;
    private String bgcolor;
    private boolean rowRotationOn;
    /**
     * The corners are inclusive and 1-based: startx 2 with endx 3 covers matrix columns 1 and 2.
     * Validation rejects a start below 1, an end before its start, or an end past matrixColCount
     * or matrixRowCount.
     */
    private int startx;
    private int starty;
    private int endx;
    private int endy;
    /**
     * Saved only when starty is 1 or 2, since only groups starting in the two heading rows get a
     * heading.
     */
    private String heading;
    private int matrixColCount;
    private int matrixRowCount;
    private int groupCellCount;
    /**
     * Zero or less removes the minimum rule, and a positive value requires groupMinError to be
     * non-empty.
     */
    private int groupMin;
    /**
     * Stays null until the action puts in the localized default; any non-null value, even an empty
     * one, is kept.
     */
    private String groupMinError;
    private int groupMax;
    private String groupMaxError;
    /**
     * For group types 4 and 5, the entries separated by "#@" go to the cells row by row. In a 2x2
     * group, the third entry goes to the first cell of the second row. Cells with no matching
     * entry keep their data var.
     */
    private String dataVar;
    private String cellTypesString;

    public String getBgcolor()
    {
        return bgcolor;
    }

    public boolean getRowRotationOn()
    {
        return rowRotationOn;
    }

    public void setRowRotationOn(boolean v)
    {
        rowRotationOn = v;
    }

    public int getEndx()
    {
        return endx;
    }

    public int getEndy()
    {
        return endy;
    }

    public int getGroupCellCount()
    {
        return groupCellCount;
    }

    public long getGroupId()
    {
        return groupId;
    }

    public int getGroupMax()
    {
        return groupMax;
    }

    public String getGroupMaxError()
    {
        return groupMaxError;
    }

    public int getGroupMin()
    {
        return groupMin;
    }

    public String getGroupMinError()
    {
        return groupMinError;
    }

    public String getGroupName()
    {
        return groupName;
    }

    public int getGroupType()
    {
        return groupType;
    }
    
    public String getHeading()
    {
        return heading;
    }

    public int getMatrixColCount()
    {
        return matrixColCount;
    }

    public int getMatrixRowCount()
    {
        return matrixRowCount;
    }
    
    public int getQuestionNo()
    {
        return questionNo;
    }

    public int getStartx()
    {
        return startx;
    }

    public int getStarty()
    {
        return starty;
    }

    public long getSurveyId()
    {
        return surveyId;
    }

    public void setBgcolor(String bgcolor)
    {
        this.bgcolor = bgcolor;
    }

    public void setEndx(int endx)
    {
        this.endx = endx;
    }

    public void setEndy(int endy)
    {
        this.endy = endy;
    }

    public void setGroupCellCount(int groupCellCount)
    {
        this.groupCellCount = groupCellCount;
    }

    public void setGroupId(long groupId)
    {
        this.groupId = groupId;
    }

    public void setGroupMax(int groupMax)
    {
        this.groupMax = groupMax;
    }

    public void setGroupMaxError(String groupMaxError)
    {
        this.groupMaxError = groupMaxError;
    }

    public void setGroupMin(int groupMin)
    {
        this.groupMin = groupMin;
    }

    public void setGroupMinError(String groupMinError)
    {
        this.groupMinError = groupMinError;
    }

    public void setGroupName(String groupName)
    {
        this.groupName = groupName;
    }

    public void setGroupType(int type)
    {
        this.groupType = type;
    }

    public void setHeading(String heading)
    {
        this.heading = heading;
    }
    
    public void setMatrixColCount(int matrixColCount)
    {
        this.matrixColCount = matrixColCount;
    }
    
    public void setMatrixRowCount(int matrixRowCount)
    {
        this.matrixRowCount = matrixRowCount;
    }

    public void setQuestionNo(int questionNo)
    {
        this.questionNo = questionNo;
    }

    public void setStartx(int startx)
    {
        this.startx = startx;
    }

    public void setStarty(int starty)
    {
        this.starty = starty;
    }

    public void setSurveyId(long surveyId)
    {
        this.surveyId = surveyId;
    }
    
    public String getDataVar()
    {
        return this.dataVar;
    }
    
    public void setDataVar(String dataVar)
    {
        this.dataVar = dataVar;        
    }

	public String getCellTypesString() {
		return cellTypesString;
	}

	public void setCellTypesString(String cellTypesString) {
		this.cellTypesString = cellTypesString;
	}
}
