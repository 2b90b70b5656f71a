/*
 * Carries the piping list and rename screen state: the survey id, the table that viewPipingList
 * builds, the id that deletePiping removes, and the old and new name pair that renamePiping
 * compares. It holds accessors only.
 */
package com.bridalix.survey.view.admin.survey;

import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.util.TableBean;

public class PipingListForm extends AdminActionForm {
        
    /*==== Field names ====*/   
    public final static String FIELD_PIPING_NAME = "newPipingName";   

    long surveyId;           
    TableBean pipingTable;                 // table values of piping elements
    /**
     * Reads 0 when no pipingId is bound, and that value is passed to the survey on delete.
     */
    long pipingId;               
    String pipingName, newPipingName;
    
    /*==== Piping ====*/    
    public String getNewPipingName() {
        return newPipingName;
    }

    public void setNewPipingName(String newPipingName) {
        this.newPipingName = newPipingName;
    }


    public String getPipingName() {
        return pipingName;
    }

    public void setPipingName(String pipingName) {
        this.pipingName = pipingName;
    }

    public TableBean getPipingTable() {
        return pipingTable;
    }

    public void setPipingTable(TableBean pipingTable) {
        this.pipingTable = pipingTable;
    }


    public long getSurveyId() {
        return surveyId;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }
    
    public long getPipingId() {
        return pipingId;
    }

    public void setPipingId(long pipingId) {
        this.pipingId = pipingId;
    }       

}
