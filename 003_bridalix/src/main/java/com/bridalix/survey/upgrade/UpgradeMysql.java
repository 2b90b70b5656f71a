/*
 * Supplies the MySQL dialect for the schema upgrade driven by DatabaseUpgrader: column type names,
 * DDL helpers for adding, changing, dropping and renaming, and one upgradeTo step per release.
 * Most steps probe the live database through UpgradeUtils and run a CREATE, ALTER or INSERT only
 * for what the probe finds missing, so rerunning a step leaves changes already applied alone.
 * Index and primary key creation is instead attempted on every run, with failures swallowed. Each
 * step returns true when it changed anything; otherwise it logs " - no upgrade needed." and
 * returns false.
 */
package com.bridalix.survey.upgrade;

import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.util.Logger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Upgrades the MySQL database schema.
 * 
 */
public class UpgradeMysql extends DatabaseUpgrader  {

    /**
     * Shared by every instance and named with this class's fully qualified name; every progress
     * line written by the steps and helpers below goes through it.
     */
    protected static Logger log = Logger.getLogger("com.bridalix.survey.upgrade.UpgradeMysql");

    /**
     * The MySQL form is the plain keyword pair, with no table options appended.
     */
    @Override
    public String createTableCommand() {
        return "CREATE TABLE";
    }    
    
    /**
     * MySQL name for a 64-bit integer column; the hand-written DDL strings in this class write
     * bigint directly rather than calling this.
     */
    @Override
    public String longColumnType() {
        return "bigint";        
    }

    
    /**
     * MySQL name for a 32-bit integer column, the same spelling the ResourcePermission change in
     * isColumnUpgradeNeeded passes to changeColumn.
     */
    @Override
    public String intColumnType() {
        return "integer";
    }

    

    /**
     * Unsized form; when the DDL needs a length, sizedVarcharColumnType supplies it.
     */
    @Override
    public String varcharColumnType() {
        return "varchar";
    }


    /**
     * Wraps the length in parentheses, so size 255 gives varchar(255). The value is not
     * range-checked, so whatever number is passed ends up in the DDL as written and MySQL decides
     * whether to accept it.
     */
    @Override
    public String sizedVarcharColumnType(int size) {
        StringBuilder b = new StringBuilder();
        b.append("varchar(").append(size).append(")");
        return b.toString();
    }

 
    
    /**
     * MySQL double is an 8-byte floating point type, the same type the DecValue conversions in
     * upgradeTo410 target.
     */
    @Override
    public String doubleColumnType() {
        return "double";
    }


    /**
     * Large text maps to MySQL text, the type the CREATE TABLE strings below use for BigTextValue,
     * PropertyValue and CommentText.
     */
    @Override
    public String clobColumnType() {
        return "text";
    }


 /**
     * Updates database schema.
     * 
     */
    @Override
    protected boolean upgradeTo60Beta1(Connection con) throws SQLException {
        // All of the schema work for this release step lives in the inherited implementation; this
        // override only adds the log line when the parent reports that nothing changed.
        boolean ok = false;
        
        if ( super.upgradeTo60Beta1(con) ) {
            ok = true;
        }
        
        
        if ( !ok ) {
            
            log.info(" - no upgrade needed.");
        
        }
        
        return ok;

    }

    
   
    /**
     * Updates database schema.
     * 
     */
    @Override
    protected boolean upgradeTo523(Connection con) throws SQLException {
        
        // Runs four stages in a fixed order: retype OPS_Dropdown.QuestionId, tighten column
        // nullability through isColumnUpgradeNeeded, run the inherited step, then create foreign
        // keys OPS_FK1 to OPS_FK97. ok accumulates across all stages, so the result is true when
        // any stage reports a change. A SQLException from any stage propagates and skips
        // everything after it, including the remaining foreign keys.
        boolean ok = false;
             
        // The column is rebuilt whenever getColumnType returns a value other than 2.
        int type = UpgradeUtils.getColumnType("OPS_Dropdown", "QuestionId");
        if ( type != 2 ) {
            // The index on the column is dropped before the CHANGE and recreated under the same
            // name afterward, so it is rebuilt over the retyped column. dropIndex returns false
            // instead of throwing when the index is absent, so a missing index does not stop the
            // column change.
            dropIndex("OPS_Dropdown", "Dropdown_Questio1");
            // Passing false makes changeColumn append NOT NULL, giving ALTER TABLE OPS_Dropdown
            // CHANGE QuestionId QuestionId bigint NOT NULL.
            changeColumn("OPS_Dropdown", "QuestionId", "bigint", false);
            // Recreated with the name dropped two lines up, on the same table and column.
            UpgradeUtils.createIndex("Dropdown_Questio1", "OPS_Dropdown", "QuestionId");
            ok = true;
        }
     
        
       // isColumnUpgradeNeeded is written left of ||, so it always runs even when ok is already
       // true; with the operands reversed, || would short-circuit and skip its column changes.
       if ( isColumnUpgradeNeeded(con) || ok ) {
           ok = true;
       }
       
       // Same operand order as above, so the inherited step always runs; its own changes happen
       // before any of the foreign keys below are created.
       if ( super.upgradeTo523(con) || ok ) {
           ok = true;
       }
        
        // Every foreign-key block has the same shape: createForeignKey sits left of || so it is
        // called for each key regardless of ok, and ok becomes true when the call returns true.
        // Arguments are constraint name, child table, child column, parent table, parent column,
        // so OPS_FK1 ties OPS_BranchDropdown.QuestionDropdownId to
        // OPS_QuestionDropdown.QuestionDropdownId. Constraint names are schema-wide in MySQL, so a
        // new key needs a name not used here, such as OPS_FK98.
        if ( UpgradeUtils.createForeignKey("OPS_FK1", "OPS_BranchDropdown", "QuestionDropdownId", "OPS_QuestionDropdown", "QuestionDropdownId")
                || ok) 
        {
            ok = true;
        }
        
        // Option rows get two keys, FK2 to their branch row and FK3 to the question-dropdown row;
        // the matrix, multiple and rating branch options below follow the same pair pattern.
        if ( UpgradeUtils.createForeignKey("OPS_FK2", "OPS_BranchDropdownOption", "BranchDropdownId", "OPS_BranchDropdown", "BranchDropdownId")
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK3", "OPS_BranchDropdownOption", "QuestionDropdownId", "OPS_QuestionDropdown", "QuestionDropdownId")
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK4", "OPS_BranchMatrix", "QuestionMatrixId", "OPS_QuestionMatrix", "QuestionMatrixId")
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK5", "OPS_BranchMatrixOption", "BranchMatrixId", "OPS_BranchMatrix", "BranchMatrixId")
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK6", "OPS_BranchMatrixOption", "QuestionMatrixId", "OPS_QuestionMatrix", "QuestionMatrixId")
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK7", "OPS_BranchMultiple", "QuestionMultipleId", "OPS_QuestionMultiple", "QuestionMultipleId")
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK8", "OPS_BranchMultipleOption", "BranchMultipleId", "OPS_BranchMultiple", "BranchMultipleId")
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK9", "OPS_BranchMultipleOption", "QuestionMultipleId", "OPS_QuestionMultiple", "QuestionMultipleId")
                || ok)
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK10", "OPS_BranchNumeric", "QuestionNumericId", "OPS_QuestionNumeric", "QuestionNumericId")
                || ok)
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK11", "OPS_BranchRating", "QuestionRatingId", "OPS_QuestionRating", "QuestionRatingId")
                || ok)
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK12", "OPS_BranchRatingOption", "BranchRatingId", "OPS_BranchRating", "BranchRatingId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK13", "OPS_BranchRatingOption", "QuestionRatingId", "OPS_QuestionRating", "QuestionRatingId")
                || ok)
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK14", "OPS_DropdownItem", "DropdownId", "OPS_Dropdown", "DropdownId")
                || ok) 
        {
            ok = true;
        }
        
        // Keys are not limited to survey content; this one and the user, group and system keys
        // further down cover mail, permission and configuration tables.
        if ( UpgradeUtils.createForeignKey("OPS_FK15", "OPS_FailedEmailRecipient", "FailedEmailMsgId", "OPS_FailedEmailMsg", "FailedEmailMsgId") 
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK16", "OPS_Invitation", "SurveyId", "OPS_Survey", "SurveyId") 
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK17", "OPS_InvitationListItem", "InvitationListId", "OPS_InvitationList", "InvitationListId") 
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK18", "OPS_Invitee", "InvitationId", "OPS_Invitation", "InvitationId") 
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK19", "OPS_Question", "SurveyId", "OPS_Survey", "SurveyId") 
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK20", "OPS_QuestionAttribute", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK21", "OPS_QuestionDropdown", "DropdownId", "OPS_Dropdown", "DropdownId") 
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK22", "OPS_QuestionDropdown", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK23", "OPS_QuestionFreeText", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }
                
        if ( UpgradeUtils.createForeignKey("OPS_FK24", "OPS_QuestionMatrix", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK25", "OPS_QuestionMatrixCell", "DropdownId", "OPS_Dropdown", "DropdownId") 
                || ok) 
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK26", "OPS_QuestionMatrixCell", "QuestionMatrixId", "OPS_QuestionMatrix", "QuestionMatrixId") 
                || ok) 
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK27", "OPS_QuestionMatrixGroup", "QuestionMatrixId", "OPS_QuestionMatrix", "QuestionMatrixId") 
                || ok) 
        {
            ok = true;
        }    

        if ( UpgradeUtils.createForeignKey("OPS_FK28", "OPS_QuestionMultiple", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }
                        
        if ( UpgradeUtils.createForeignKey("OPS_FK29", "OPS_QuestionMultipleOption", "QuestionMultipleId", "OPS_QuestionMultiple", "QuestionMultipleId") 
                || ok) 
        {
            ok = true;
        }
                        
        if ( UpgradeUtils.createForeignKey("OPS_FK30", "OPS_QuestionNumeric", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }
                                
        if ( UpgradeUtils.createForeignKey("OPS_FK31", "OPS_QuestionRating", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }
               
        if ( UpgradeUtils.createForeignKey("OPS_FK32", "OPS_QuestionTagField", "DropdownId", "OPS_Dropdown", "DropdownId") 
                || ok) 
        {
            ok = true;
        }
                                
        if ( UpgradeUtils.createForeignKey("OPS_FK33", "OPS_QuestionTagField", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }
                                        
        if ( UpgradeUtils.createForeignKey("OPS_FK34", "OPS_Report", "SurveyId", "OPS_Survey", "SurveyId") 
                || ok) 
        {
            ok = true;
        }
                                                
        if ( UpgradeUtils.createForeignKey("OPS_FK35", "OPS_ReportElement", "ReportId", "OPS_Report", "ReportId") 
                || ok) 
        {
            ok = true;
        }
                                                                
        if ( UpgradeUtils.createForeignKey("OPS_FK36", "OPS_ReportElementQuestionNo", "ReportElementId", "OPS_ReportElement", "ReportElementId") 
                || ok) 
        {
            ok = true;
        }
                                                                        
        if ( UpgradeUtils.createForeignKey("OPS_FK37", "OPS_ResourcePermission", "UserId", "OPS_User", "UserId") 
                || ok) 
        {
            ok = true;
        }
                                                                                
        if ( UpgradeUtils.createForeignKey("OPS_FK38", "OPS_Respondent", "SurveyId", "OPS_Survey", "SurveyId") 
                || ok) 
        {
            ok = true;
        }
                                                                                        
        // From here each response table gets one key to OPS_Question and one to OPS_Respondent;
        // the Num and Text variants add a third key to their parent response row, as FK43 to FK45
        // do for OPS_ResponseEssayNum.
        if ( UpgradeUtils.createForeignKey("OPS_FK39", "OPS_ResponseDropdown", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }
                                                                                                
        if ( UpgradeUtils.createForeignKey("OPS_FK40", "OPS_ResponseDropdown", "RespondentId", "OPS_Respondent", "RespondentId") 
                || ok) 
        {
            ok = true;
        }
                                                                                                        
        if ( UpgradeUtils.createForeignKey("OPS_FK41", "OPS_ResponseEssay", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }
                                                                                                                
        if ( UpgradeUtils.createForeignKey("OPS_FK42", "OPS_ResponseEssay", "RespondentId", "OPS_Respondent", "RespondentId") 
                || ok) 
        {
            ok = true;
        }
                                                                                                                        
        if ( UpgradeUtils.createForeignKey("OPS_FK43", "OPS_ResponseEssayNum", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }
                                                                                                                                
        if ( UpgradeUtils.createForeignKey("OPS_FK44", "OPS_ResponseEssayNum", "RespondentId", "OPS_Respondent", "RespondentId") 
                || ok) 
        {
            ok = true;
        }
                                                                                                                                        
        if ( UpgradeUtils.createForeignKey("OPS_FK45", "OPS_ResponseEssayNum", "ResponseEssayId", "OPS_ResponseEssay", "ResponseEssayId") 
                || ok) 
        {
            ok = true;
        }
                                                                                                                                                
        if ( UpgradeUtils.createForeignKey("OPS_FK46", "OPS_ResponseEssayText", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }
                                                                                                                                                        
        if ( UpgradeUtils.createForeignKey("OPS_FK47", "OPS_ResponseEssayText", "RespondentId", "OPS_Respondent", "RespondentId") 
                || ok) 
        {
            ok = true;
        }
                                                                                                                                                                
        if ( UpgradeUtils.createForeignKey("OPS_FK48", "OPS_ResponseEssayText", "ResponseEssayId", "OPS_ResponseEssay", "ResponseEssayId") 
                || ok) 
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK49", "OPS_ResponseFreeText", "QuestionId", "OPS_Question", "QuestionId") 
                        || ok) 
            {
                ok = true;
            }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK50", "OPS_ResponseFreeText", "RespondentId", "OPS_Respondent", "RespondentId")
                        || ok)
            {
                ok = true;
            }

        if ( UpgradeUtils.createForeignKey("OPS_FK51", "OPS_ResponseMatrix", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK52", "OPS_ResponseMatrix", "RespondentId", "OPS_Respondent", "RespondentId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK53", "OPS_ResponseMatrixNum", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK54", "OPS_ResponseMatrixNum", "RespondentId", "OPS_Respondent", "RespondentId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK55", "OPS_ResponseMatrixNum", "ResponseMatrixId", "OPS_ResponseMatrix", "ResponseMatrixId") 
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK56", "OPS_ResponseMatrixText", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK57", "OPS_ResponseMatrixText", "RespondentId", "OPS_Respondent", "RespondentId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK58", "OPS_ResponseMatrixText", "ResponseMatrixId", "OPS_ResponseMatrix", "ResponseMatrixId") 
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK59", "OPS_ResponseMultipleOption", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK60", "OPS_ResponseMultipleOption", "RespondentId", "OPS_Respondent", "RespondentId")
                || ok)
        {
            ok = true;
        }        
        
        if ( UpgradeUtils.createForeignKey("OPS_FK61", "OPS_ResponseMultipleOptionNum", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK62", "OPS_ResponseMultipleOptionNum", "RespondentId", "OPS_Respondent", "RespondentId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK63", "OPS_ResponseMultipleOptionNum", "ResponseMultipleOptionId", "OPS_ResponseMultipleOption", "ResponseMultipleOptionId") 
                || ok) 
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK64", "OPS_ResponseMultipleOptionText", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK65", "OPS_ResponseMultipleOptionText", "RespondentId", "OPS_Respondent", "RespondentId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK66", "OPS_ResponseMultipleOptionText", "ResponseMultipleOptionId", "OPS_ResponseMultipleOption", "ResponseMultipleOptionId") 
                || ok) 
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK67", "OPS_ResponseNumeric", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK68", "OPS_ResponseNumeric", "RespondentId", "OPS_Respondent", "RespondentId")
                || ok)
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK69", "OPS_ResponseRating", "QuestionId", "OPS_Question", "QuestionId") 
                || ok) 
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK70", "OPS_ResponseRating", "RespondentId", "OPS_Respondent", "RespondentId")
                || ok)
        {
            ok = true;
        }
        
        // OPS_Survey is the child here, pointing at its folder in OPS_SurveyGroup; non-null folder
        // ids in surveys must match a group row, which includes the negative-id folder rows
        // inserted by upgradeTo420, upgradeTo51Beta and upgradeTo522.
        if ( UpgradeUtils.createForeignKey("OPS_FK71", "OPS_Survey", "SurveyGroupId", "OPS_SurveyGroup", "SurveyGroupId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK72", "OPS_SurveyAttribute", "SurveyId", "OPS_Survey", "SurveyId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK73", "OPS_SurveyPage", "surveyId", "OPS_Survey", "SurveyId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK74", "OPS_UserAttribute", "UserId", "OPS_User", "UserId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK75", "OPS_UserGroupMember", "UserId", "OPS_User", "UserId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK76", "OPS_UserGroupMember", "UserGroupId", "OPS_UserGroup", "UserGroupId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK77", "OPS_Validator", "QuestionId", "OPS_Question", "QuestionId")
                || ok)
        {
            ok = true;
        }

        // OPS_SystemAttribute here and OPS_Host in FK91 both point at OPS_SystemInfo; those two
        // child tables are created by upgradeTo40Beta2 and upgradeTo50.
        if ( UpgradeUtils.createForeignKey("OPS_FK78", "OPS_SystemAttribute", "SystemInfoId", "OPS_SystemInfo", "SystemInfoId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK79", "OPS_QuestionCondition", "QuestionId", "OPS_Question", "QuestionId")
                || ok)
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK80", "OPS_QuestionConditionOption", "QuestionConditionId", "OPS_QuestionCondition", "QuestionConditionId")
                || ok)
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK81", "OPS_ReportFilter", "ReportId", "OPS_Report", "ReportId")
                || ok)
        {
            ok = true;
        }
        
        // OPS_ReportFilter_QuestionCond is created in upgradeTo410 with no primary key, so these
        // two keys, FK82 and FK83, are its only constraints, one to each table it joins.
        if ( UpgradeUtils.createForeignKey("OPS_FK82", "OPS_ReportFilter_QuestionCond", "QuestionConditionId", "OPS_QuestionCondition", "QuestionConditionId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK83", "OPS_ReportFilter_QuestionCond", "ReportFilterId", "OPS_ReportFilter", "ReportFilterId")
                || ok)
        {
            ok = true;
        }

        // OPS_ReportRespondent, also created without a primary key, likewise gets one key to
        // OPS_Report and one to OPS_Respondent.
        if ( UpgradeUtils.createForeignKey("OPS_FK84", "OPS_ReportRespondent", "ReportId", "OPS_Report", "ReportId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK85", "OPS_ReportRespondent", "RespondentId", "OPS_Respondent", "RespondentId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK86", "OPS_SurveyPageAttribute", "SurveyPageId", "OPS_SurveyPage", "SurveyPageId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK87", "OPS_SurveyPageAttribute", "SurveyId", "OPS_Survey", "SurveyId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK88", "OPS_ReportAttribute", "ReportId", "OPS_Report", "ReportId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK89", "OPS_ReportElementAttribute", "ReportElementId", "OPS_ReportElement", "ReportElementId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK90", "OPS_ReportElementAttribute", "ReportId", "OPS_Report", "ReportId")
                || ok)
        {
            ok = true;
        }
        
        if ( UpgradeUtils.createForeignKey("OPS_FK91", "OPS_Host", "SystemInfoId", "OPS_SystemInfo", "SystemInfoId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK92", "OPS_ValidatorAttribute", "ValidatorId", "OPS_Validator", "ValidatorId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK93", "OPS_RespondentAttribute", "RespondentId", "OPS_Respondent", "RespondentId")
                || ok)
        {
            ok = true;
        }
        
        // Self-reference: ParentId in OPS_Survey points at another OPS_Survey row. upgradeTo51Beta
        // declares ParentId with an inline REFERENCES clause, and this call names a constraint on
        // the same column pair.
        if ( UpgradeUtils.createForeignKey("OPS_FK94", "OPS_Survey", "ParentId", "OPS_Survey", "SurveyId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK95", "OPS_SurveyComment", "SurveyId", "OPS_Survey", "SurveyId")
                || ok)
        {
            ok = true;
        }

        if ( UpgradeUtils.createForeignKey("OPS_FK96", "OPS_QuestionComment", "QuestionId", "OPS_Question", "QuestionId")
                || ok)
        {
            ok = true;
        }
        
        // OPS_InviteeAttribute is the table created in upgradeTo52, so this last key can only be
        // created once that table exists.
        if ( UpgradeUtils.createForeignKey("OPS_FK97", "OPS_InviteeAttribute", "InviteeId", "OPS_Invitee", "InviteeId")
                || ok)
        {
            ok = true;
        }
        
        if ( !ok )
        {
            log.info(" - no upgrade needed.");
        }
        return ok;        
    }
    
    /**
     * Despite the name, this method performs the changes: each listed column whose
     * isColumnNullable result is nonzero is redefined through changeColumn with its type and NOT
     * NULL. It returns true when at least one CHANGE ran. Because changeColumn either returns true
     * or throws, a SQLException on one column stops the rest and propagates to upgradeTo523.
     */
    private boolean isColumnUpgradeNeeded(Connection con) throws SQLException {
        
        boolean ok = false;
        
        if ( UpgradeUtils.isColumnNullable("OPS_BranchRatingOption", "Value") != 0 ) {
            if ( changeColumn("OPS_BranchRatingOption", "Value", "int", false) ) {
                ok = true;
            }
        }
        
        if ( UpgradeUtils.isColumnNullable("OPS_BranchMultipleOption", "Value") != 0 ) {
            if ( changeColumn("OPS_BranchMultipleOption", "Value", "int", false) ) {
                ok = true;
            }
        }
            
        // Both matrix option columns are read first and changed together: if either reports
        // nonzero, both CHANGE statements run, even for a column whose own check was zero. With
        // ColumnValue at 0 and RowValue at 1, for example, both are still redefined as int NOT
        // NULL.
        int columnValueNullable = UpgradeUtils.isColumnNullable("OPS_BranchMatrixOption", "ColumnValue");
        int rowValueNullable = UpgradeUtils.isColumnNullable("OPS_BranchMatrixOption", "RowValue");
        if ( columnValueNullable != 0
                || rowValueNullable != 0) {
            // changeColumn stands left of ||, so it runs whatever ok holds.
            if ( changeColumn("OPS_BranchMatrixOption","ColumnValue", "int", false) || ok) {
                ok = true;
            }
            if ( changeColumn("OPS_BranchMatrixOption","RowValue", "int", false) || ok) {
                ok = true;
            }
            
        }
        
        if ( UpgradeUtils.isColumnNullable("OPS_ResponseMultipleOption", "OptionIndex") != 0 ) {
            if ( changeColumn("OPS_ResponseMultipleOption","OptionIndex", "int", false) ) {
                ok = true;
            }            
        }
        
        if ( UpgradeUtils.isColumnNullable("OPS_ResponseEssay", "FieldIndex") != 0 ) {
            ok = changeColumn("OPS_ResponseEssay","FieldIndex", "int", false);            
        }

        // upgradeTo50 creates AttributeKey as a nullable varchar(255); this keeps that length and
        // only adds NOT NULL.
        if ( UpgradeUtils.isColumnNullable("OPS_ValidatorAttribute", "AttributeKey") != 0 ) {
            if ( changeColumn("OPS_ValidatorAttribute","AttributeKey", "varchar(255)", false) ) {
                ok = true;
            }            
        }

        // Same grouped rule as the matrix columns: any of the three permission columns reporting
        // nonzero rebuilds all three, each with its own type, integer for ResourceType and bigint
        // for the two ids.
        int resourceTypeNullable = UpgradeUtils.isColumnNullable("OPS_ResourcePermission", "ResourceType");
        int resourceIdNullable = UpgradeUtils.isColumnNullable("OPS_ResourcePermission", "ResourceId");
        int userIdNullable = UpgradeUtils.isColumnNullable("OPS_ResourcePermission", "UserId");
        if ( resourceTypeNullable != 0
        || resourceIdNullable != 0
        || userIdNullable != 0) {

        
        if ( changeColumn("OPS_ResourcePermission","ResourceType", "integer", false) || ok) {
            ok = true;
        }
        
        if ( changeColumn("OPS_ResourcePermission","ResourceId", "bigint", false) || ok) {
            ok = true;
        }
        
        if ( changeColumn("OPS_ResourcePermission","UserId", "bigint", false) || ok) {
            ok = true;
        }
    }
        
        return ok;
        
    }
    
    /**
     * Updates database schema.
     * 
     */
    @Override
    protected boolean upgradeTo522(Connection con) throws SQLException {
        // Adds one fixed row rather than schema: the folder with SurveyGroupId -4 and parent 0.
        // recordExists guards the insert, so a later run that finds the row leaves ok false.
        boolean ok = false;

        //insert a trash folder.
        String select1 = "SELECT * FROM OPS_SurveyGroup WHERE SurveyGroupId = -4";
        // Unlike the -2 folder in upgradeTo420, this insert names no SortBy column, so it does not
        // depend on upgradeTo401 having added one.
        String set1 = "INSERT INTO OPS_SurveyGroup(SurveyGroupId, GroupTitle, ParentGroupId) values (-4, 'Trash folder', 0)";
       
        if (!UpgradeUtils.recordExists(select1)) {
            UpgradeUtils.executeUpdate(set1, null);
            log.info(" - trash folder inserted");
            ok = true;
        }

        if (!ok) {
            log.info(" - no upgrade needed.");
        }
        return ok;
    }

    /**
     * Updates database schema.
     * 
     */
    @Override
    protected boolean upgradeTo52(Connection con) throws SQLException {
        // Each probe pairs with a statement below it. A SELECT that names a table or column counts
        // as showing the object missing when UpgradeUtils.exists returns false, and only then is
        // the matching DDL executed.
        boolean ok = false;

        // insert 1) table OPS_InviteeAttribute, 2) column AttributesExist in OPS_Invitee, 3) indexes
        // InviteeAttribute_1 and User_Login
        
        String get1 = "SELECT * FROM OPS_InviteeAttribute";
        String get2 = "SELECT AttributesExist FROM OPS_Invitee";
        // Probes for the sequence row of IdType 53, which set5 seeds with Id 1 when no such row
        // exists.
        String get3 = "SELECT * from OPS_SequenceID WHERE IdType=53";

        
        // InviteeId and InvitationId are plain bigint columns here; the constraint from InviteeId
        // to OPS_Invitee is added later as OPS_FK97 by upgradeTo523.
        String set1 = "CREATE TABLE OPS_InviteeAttribute("
                + "	InviteeAttributeId bigint not null,"
                + "	AttributeName varchar(30) not null,"
                + "	StringValue varchar(255) null,"
                + "	InviteeId bigint not null,"
                + "	InvitationId bigint not null,"
                + "	primary key (InviteeAttributeId))";
        
        // Declared nullable with no default, so existing invitee rows get NULL in the new column.
        String set2 = "ALTER TABLE OPS_Invitee ADD AttributesExist varchar(5) null";                
        String set3 = "CREATE INDEX InviteeAttribute_1 ON OPS_InviteeAttribute(InviteeId)";
        // User_Login indexes a table that already exists, so unlike InviteeAttribute_1 it does not
        // depend on anything created in this step.
        String set4 = "CREATE INDEX User_Login ON OPS_User(Login)";
        String set5 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (53, 1)";
        
        if (!UpgradeUtils.exists(get1, null)) {
            UpgradeUtils.executeUpdate(set1, null);
            log.info(" - new table OPS_InviteAttribute is added");
            ok = true;                      
        }                
        
        if (!UpgradeUtils.exists(get2, null)) {
            UpgradeUtils.executeUpdate(set2, null);
            log.info(" - column AttributesExist is added to OPS_Invitee table.");
            ok = true;
        }
        
        // CREATE INDEX is attempted on every run; when the index already exists MySQL rejects the
        // duplicate name, the catch swallows it, and ok keeps its value. It runs after set1, so on
        // the first run the table it indexes is already in place.
        try {
            UpgradeUtils.executeUpdate(set3, null);
            log.info(" - index InviteeAttribute_1 is added");
            ok = true;
        } catch (Exception e) {
            // ignore exception.
        }
        
        try {
            UpgradeUtils.executeUpdate(set4, null);
            log.info(" - index User_Login is added");
            ok = true;
        } catch (Exception e) {
            // ignore exception.
        }
        
        if (!UpgradeUtils.recordExists(get3)) {
            UpgradeUtils.executeUpdate(set5, null);
            log.info(" - sequence id (53) for OPS_Invitee is added.");
            ok = true;
        }
        
        
        if (!ok) {
            log.info(" - no upgrade needed.");
        }
        return ok;
    }

    /**
     * Updates database schema.
     * 
     */
    @Override
    protected boolean upgradeTo51(Connection con) throws SQLException {
        // Adds the nullable RelationKey column only when selecting it through UpgradeUtils.exists
        // returns false.
        boolean ok = false;

        String get1 = "SELECT RelationKey FROM OPS_Question";
        String set1 = "ALTER TABLE OPS_Question ADD RelationKey VARCHAR(10) NULL";

        if (!UpgradeUtils.exists(get1, null)) {
            UpgradeUtils.executeUpdate(set1, null);
            log.info(" - column RelationKey is added to OPS_Question table.");
            ok = true;
        }

        if (!ok) {
            log.info(" - no upgrade needed.");
        }
        return ok;
    }

    /**
     * Updates database schema.
     * 
     */
    @Override
    protected boolean upgradeTo51Beta(Connection con) throws SQLException {
        // The getN and setN strings are not paired by number: get1 guards set1, get2 guards set10,
        // get3 guards set2, get4 guards set3, get5 guards set4, and get6 to get9 guard set6 to
        // set9. set5, the PluginProperty1 index, has no probe and runs inside a try.
        boolean ok = false;

        String get1 = "SELECT LanguageCode FROM OPS_Respondent";
        String set1 = "ALTER TABLE OPS_Respondent ADD LanguageCode varchar(10) NULL";
        String get2 = "SELECT ParentId FROM OPS_Survey";
        String get3 = "SELECT * FROM OPS_PluginProperty";
        String get4 = "SELECT * FROM OPS_SurveyComment";
        String get5 = "SELECT * FROM OPS_QuestionComment";
        String get6 = "SELECT * from OPS_SequenceID WHERE IdType=50";
        String get7 = "SELECT * from OPS_SequenceID WHERE IdType=51";
        String get8 = "SELECT * from OPS_SequenceID WHERE IdType=52";
        String get9 = "SELECT * FROM OPS_SurveyGroup WHERE SurveyGroupId = -3";

        String set2 = "CREATE TABLE OPS_PluginProperty("
                + " 	PropertyId bigint NOT NULL,"
                + " 	PropertyName varchar(255) NOT NULL,"
                + " 	PropertyValue text NOT NULL,"
                + " 	ClassName varchar(255) NOT NULL,"
                + " 	primary key (PropertyId)"
                + " )";

        // The inline REFERENCES clause needs OPS_Survey to exist when this table is created;
        // upgradeTo523 later names a constraint on the same column as OPS_FK95.
        String set3 = "CREATE TABLE OPS_SurveyComment(SurveyCommentId bigint NOT NULL,"
                + " SurveyId bigint NOT NULL REFERENCES OPS_Survey(SurveyId),"
                + " CommentText text NULL,"
                + " CommentBy varchar(50) NULL,"
                + " EntryDate bigint NULL,"
                + " primary key (SurveyCommentId)"
                + " )";

        // Same pattern for OPS_Question, with the named constraint added later as OPS_FK96.
        String set4 = "CREATE TABLE OPS_QuestionComment("
                + " QuestionCommentId bigint not null,"
                + "QuestionId bigint not null REFERENCES OPS_Question(QuestionId),"
                + " CommentText text null,"
                + " CommentBy varchar(50) null,"
                + " EntryDate bigint null,"
                + " primary key (QuestionCommentId)"
                + " )";

        String set5 = "CREATE INDEX PluginProperty1 ON OPS_PluginProperty(PropertyId)";
        String set6 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (50, 1)";
        String set7 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (51, 1)";
        String set8 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (52, 1)";
        String set9 = "INSERT INTO OPS_SurveyGroup(SurveyGroupId, GroupTitle, ParentGroupId) values (-3, 'Translated surveys', 0)";
	    // ParentId is nullable, so existing surveys keep NULL and only surveys that have a parent
	    // point at another OPS_Survey row.
	    String set10 = "ALTER TABLE OPS_Survey ADD ParentId bigint NULL REFERENCES OPS_Survey(SurveyId)";

        if (!UpgradeUtils.exists(get1, null)) {
            UpgradeUtils.executeUpdate(set1, null);
            log.info(" - column LanguageCode is added to OPS_Respondent table.");
            ok = true;
        }

        if (!UpgradeUtils.exists(get2, null)) {
            UpgradeUtils.executeUpdate(set10, null);
            log.info(" - column ParentId is added to OPS_Survey table.");
            ok = true;
        }

        if (!UpgradeUtils.exists(get3, null)) {
            UpgradeUtils.executeUpdate(set2, null);
            log.info(" - new table OPS_PluginProperty is added");
            ok = true;
        }

        if (!UpgradeUtils.exists(get4, null)) {
            UpgradeUtils.executeUpdate(set3, null);
            log.info(" - new table OPS_SurveyComment is added");
            ok = true;
        }

        if (!UpgradeUtils.exists(get5, null)) {
            UpgradeUtils.executeUpdate(set4, null);
            log.info(" - new table OPS_QuestionComment is added");
            ok = true;
        }

        // Runs after the guarded creation of OPS_PluginProperty just above, so on the first run
        // the table exists; on later runs the duplicate index name raises an error that the catch
        // swallows.
        try {
            UpgradeUtils.executeUpdate(set5, null);
            log.info(" - index PluginProperty1 is added");
            ok = true;
        } catch (Exception e) {
            // ignore exception.
        }

        // Seeds sequence types 50, 51 and 52, one for each new table, each starting at Id 1; an
        // existing row of that IdType is left as it is, whatever Id it has reached.
        if (!UpgradeUtils.recordExists(get6)) {
            UpgradeUtils.executeUpdate(set6, null);
            log.info(" - sequence id (50) for OPS_PluginProperty is added.");
            ok = true;
        }

        if (!UpgradeUtils.recordExists(get7)) {
            UpgradeUtils.executeUpdate(set7, null);
            log.info(" - sequence id (51) for OPS_SurveyComment is added.");
            ok = true;
        }

        if (!UpgradeUtils.recordExists(get8)) {
            UpgradeUtils.executeUpdate(set8, null);
            log.info(" - sequence id (52) for OPS_QuestionComment is added.");
            ok = true;
        }

        // The -3 folder for translated surveys, with parent 0, is inserted without SortBy, like
        // the -4 folder in upgradeTo522.
        if (!UpgradeUtils.recordExists(get9)) {
            UpgradeUtils.executeUpdate(set9, null);
            log.info(" - translated surveys folder inserted");
            ok = true;
        }

        if (!ok) {
            log.info(" - no upgrade needed.");
        }
        return ok;
    }

    /**
     * Updates database schema.
     * 
     */
    @Override
    protected boolean upgradeTo501(Connection con) throws SQLException {
        // The three guards are independent, so a database that already has some of the pieces
        // receives only the missing ones; sequence type 49 is seeded at Id 1.
        boolean ok = false;

        String get1 = "SELECT AttributesExist FROM OPS_Respondent";
        String get2 = "SELECT * FROM OPS_RespondentAttribute";
        String get3 = "SELECT * from OPS_SequenceID WHERE IdType=49";

        String set1 = "CREATE TABLE OPS_RespondentAttribute (" +
                " 	RespondentAttributeId bigint not null," +
                " 	AttributeName varchar(30) not null," +
                " 	StringValue varchar(255) null," +
                " 	RespondentId bigint not null,"
                + " 	primary key (RespondentAttributeId)"
                + " )";

        // Unlike the matching ALTER in upgradeTo52, this statement names no NULL keyword; MySQL
        // columns are nullable unless NOT NULL is given, so the result is the same.
        String set2 = "ALTER TABLE OPS_Respondent ADD AttributesExist varchar(5)";
        String set3 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (49, 1)";

        if (!UpgradeUtils.exists(get1, null)) {
            UpgradeUtils.executeUpdate(set2, null);
            log.info(" - column AttributesExist is added to OPS_Respondent table.");
            ok = true;
        }

        if (!UpgradeUtils.exists(get2, null)) {
            UpgradeUtils.executeUpdate(set1, null);
            log.info(" - new table OPS_RespondentAttribute is added");
            ok = true;
        }

        if (!UpgradeUtils.recordExists(get3)) {
            UpgradeUtils.executeUpdate(set3, null);
            log.info(" - sequence id (49) for OPS_RespondentAttribute is added.");
            ok = true;
        }

        if (!ok) {
            log.info(" - no upgrade needed.");
        }
        return ok;
    }

    /**
     * Updates database schema.
     * 
     */
    @Override
    protected boolean upgradeTo50(Connection con) throws SQLException {
        // Adds two columns to existing tables, creates four tables, indexes three of them, and
        // seeds sequence type 48.
        boolean ok = false;

        String get1 = "SELECT LastUpdated FROM OPS_Respondent";
        String get2 = "SELECT Executor FROM OPS_ScheduledTask";
        String get3 = "SELECT * FROM OPS_UploadedFile";
        String get4 = "SELECT * FROM OPS_UploadedFileCheck";
        String get5 = "SELECT * FROM OPS_Host";
        String get6 = "SELECT * FROM OPS_ValidatorAttribute";
        String get7 = "SELECT * from OPS_SequenceID WHERE IdType=48";

        // OPS_UploadedFile and OPS_UploadedFileCheck have no primary key; their only indexes are
        // UploadedFile1 and UploadedFileCheck1, created further down.
        String set1 = "CREATE TABLE OPS_UploadedFile(" +
                " 	FileURL varchar(255) not null," +
                " 	UploadedDate bigint  not null," +
                " 	UploadedCheckSum bigint  not null" +
                " )";
        String set2 = "CREATE TABLE OPS_UploadedFileCheck(" +
                " 	UniqueMemberId varchar(50) not null," +
                " 	CheckDate bigint not null" +
                " )";
        // OPS_Host has no primary key either; SystemInfoId is NOT NULL and is tied to
        // OPS_SystemInfo later as OPS_FK91.
        String set3 = "CREATE TABLE OPS_Host(" +
                " 	HostId varchar(10) not null," +
                " 	UniqueHostId varchar(10) null," +
                " 	IPBasedURL varchar(255) null," +
                " 	License varchar(255) null," +
                " 	SystemInfoId bigint not null" +
                " )";

        // AttributeKey starts out nullable here; isColumnUpgradeNeeded later redefines it as
        // varchar(255) NOT NULL.
        String set4 = "CREATE TABLE OPS_ValidatorAttribute ("
                + "	ValidatorAttributeId bigint NOT NULL,"
                + "	AttributeKey varchar(255) NULL,"
                + "	AttributeValue varchar(255) NULL,"
                + "	ValidatorId bigint NOT NULL,"
                + "	PRIMARY KEY (ValidatorAttributeId))";

        String set5 = "CREATE INDEX UploadedFile1 ON OPS_UploadedFile(UploadedDate)";
        String set6 = "CREATE INDEX UploadedFileCheck1 ON OPS_UploadedFileCheck(UniqueMemberId)";
        String set7 = "CREATE INDEX Host_1 ON OPS_Host(HostId)";
        String set8 = "ALTER TABLE OPS_Respondent ADD LastUpdated BIGINT NULL";
        String set9 = "ALTER TABLE OPS_ScheduledTask ADD Executor VARCHAR(50) NULL";
        String set10 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (48, 1)";

        if (!UpgradeUtils.exists(get1, null)) {
            UpgradeUtils.executeUpdate(set8, null);
            log.info(" - column LastUpdated is added to OPS_Respondent table.");
            ok = true;
        }

        if (!UpgradeUtils.exists(get2, null)) {
            UpgradeUtils.executeUpdate(set9, null);
            log.info(" - column Executor is added to OPS_ScheduledTask table.");
            ok = true;
        }

        if (!UpgradeUtils.exists(get3, null)) {
            UpgradeUtils.executeUpdate(set1, null);
            log.info(" - new table OPS_UploadedFile is added");
            ok = true;
        }

        if (!UpgradeUtils.exists(get4, null)) {
            UpgradeUtils.executeUpdate(set2, null);
            log.info(" - new table OPS_UploadedFileCheck is added");
            ok = true;
        }

        if (!UpgradeUtils.exists(get5, null)) {
            UpgradeUtils.executeUpdate(set3, null);
            log.info(" - new table OPS_Host is added");
            ok = true;
        }

        if (!UpgradeUtils.exists(get6, null)) {
            UpgradeUtils.executeUpdate(set4, null);
            log.info(" - new table OPS_ValidatorAttribute is added");
            ok = true;
        }

        // Each of the three index attempts has its own try, so a failure on one, for example
        // because the index already exists, does not skip the next.
        try {
            UpgradeUtils.executeUpdate(set5, null);
            log.info(" - index UploadedFile1 is added");
            ok = true;
        } catch (Exception e) {
            // ignore exception.
        }

        try {
            UpgradeUtils.executeUpdate(set6, null);
            log.info(" - index UploadedFileCheck1 is added");
            ok = true;
        } catch (Exception e) {
            // ignore exception.
        }

        try {
            UpgradeUtils.executeUpdate(set7, null);
            log.info(" - index Host_1 is added");
            ok = true;
        } catch (Exception e) {
            // ignore exception.
        }

        if (!UpgradeUtils.recordExists(get7)) {
            UpgradeUtils.executeUpdate(set10, null);
            log.info(" - sequence id (48) for OPS_ValidatorAttribute is added.");
            ok = true;
        }

        if (!ok) {
            log.info(" - no upgrade needed.");
        }
        return ok;
    }

    /**
     * Updates database schema.
     * 
     */
    @Override
    protected boolean upgradeTo421(Connection con) throws SQLException {
        // Creates the report and report element attribute tables, three indexes on their ReportId
        // and ReportElementId columns, and seeds sequence types 46 and 47 at Id 1.
        boolean ok = false;

        String get1 = "SELECT * FROM OPS_ReportAttribute";
        String get2 = "SELECT * FROM OPS_ReportElementAttribute";
        String get3 = "SELECT * from OPS_SequenceID WHERE IdType=46";
        String get4 = "SELECT * from OPS_SequenceID WHERE IdType=47";

        // The attribute tables share one layout: an attribute name plus optional string, long, big
        // text and float values, keyed by their own id. The same layout appears in
        // OPS_SurveyPageAttribute and OPS_SystemAttribute.
        String set1 = "CREATE TABLE OPS_ReportAttribute("
                + " 	ReportAttributeId bigint not null,"
                + " 	AttributeName varchar(30) not null,"
                + " 	StringValue varchar(255) null,"
                + " 	LongValue bigint null,"
                + " 	BigTextValue text null,"
                + " 	FloatValue double null,"
                + " 	ReportId bigint not null,"
                + " 	primary key (ReportAttributeId)"
                + "  )";
        
        String set2 = "CREATE TABLE OPS_ReportElementAttribute("
                + " 	ReportElementAttributeId bigint not null,"
                + " 	AttributeName varchar(30) not null,"
                + " 	StringValue varchar(255) null,"
                + " 	LongValue bigint null,"
                + " 	BigTextValue text null,"
                + " 	FloatValue double null,"
                + " 	ReportElementId bigint not null,"
                + " 	ReportId bigint not null,"
                + " 	primary key (ReportElementAttributeId)"
                + "  )";

        String set3 = "CREATE INDEX ReportAttr1 ON OPS_ReportAttribute(ReportId)";
        String set4 = "CREATE INDEX ReportElementAttr1 ON OPS_ReportElementAttribute(ReportId)";
        String set5 = "CREATE INDEX ReportElementAttr2 ON OPS_ReportElementAttribute(ReportElementId)";
        String set6 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (46, 1)";
        String set7 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (47, 1)";

        if (!UpgradeUtils.exists(get1, null)) {
            UpgradeUtils.executeUpdate(set1, null);
            log.info(" - new table OPS_ReportAttribute is added");
            ok = true;
        }

        if (!UpgradeUtils.exists(get2, null)) {
            UpgradeUtils.executeUpdate(set2, null);
            log.info(" - new table OPS_ReportElementAttribute is added");
            ok = true;
        }

        try {
            UpgradeUtils.executeUpdate(set3, null);
            log.info(" - index ReportAttr1 is added");
            ok = true;
        } catch (Exception e) {
            // ignore exception.
        }

        try {
            UpgradeUtils.executeUpdate(set4, null);
            log.info(" - index ReportElementAttr1 is added");
            ok = true;
        } catch (Exception e) {
            // ignore exception.
        }

        try {
            UpgradeUtils.executeUpdate(set5, null);
            log.info(" - index ReportElementAttr2 is added");
            ok = true;
        } catch (Exception e) {
            // ignore exception.
        }

        if (!UpgradeUtils.recordExists(get3)) {
            UpgradeUtils.executeUpdate(set6, null);
            log.info(" - sequence id (46) for OPS_ReportAttribute is added.");
            ok = true;
        }

        if (!UpgradeUtils.recordExists(get4)) {
            UpgradeUtils.executeUpdate(set7, null);
            log.info(" - sequence id (47) for OPS_ReportElementAttribute is added.");
            ok = true;
        }

        if (!ok) {
            log.info(" - no upgrade needed.");
        }
        return ok;
    }

    /**
     * Updates database schema.
     * 
     */
    @Override
    protected boolean upgradeTo420(Connection con) throws SQLException {
        boolean ok = false;

        String get1 = "SELECT * FROM OPS_SurveyPageAttribute";
        String get2 = "SELECT * from OPS_SequenceID WHERE IdType=45";
        String get3 = "SELECT ContentType FROM OPS_Survey";
        // The query filters on SurveyGroupId alone; GroupTitle is only the selected column.
        String get4 = "SELECT GroupTitle FROM OPS_SurveyGroup WHERE SurveyGroupId = -2";

        String set1 = "CREATE TABLE OPS_SurveyPageAttribute("
                + " 		SurveyPageAttributeId bigint not null,"
                + " 		AttributeName varchar(30) not null,"
                + " 		StringValue varchar(255) null,"
                + " 		LongValue bigint null,"
                + " 		BigTextValue text null,"
                + " 		FloatValue double null,"
                + " 		SurveyPageId bigint not null,"
                + " 		SurveyId bigint not null,"
                + " 		primary key (SurveyPageAttributeId)"
                + " )";
        
        String set2 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (45, 1)";
        
        // The insert lists SortBy, a column that upgradeTo401 adds to OPS_SurveyGroup, so this
        // statement fails if that column is absent; the folder is stored with SortBy 1.
        String set3 = "INSERT INTO OPS_SurveyGroup"
                + " 		(SurveyGroupId, GroupTitle, ParentGroupId, SortBy)"
                + " 		VALUES (-2, 'Question libraries', 0, 1)";
        
        String set4 = "ALTER TABLE OPS_Survey ADD ContentType INTEGER NULL";
        // The log line below calls this PK_OPS_SurveyPage, but the statement names no constraint;
        // MySQL always names a primary key PRIMARY.
        String set5 = "ALTER TABLE OPS_SurveyPage ADD PRIMARY KEY (SurveyPageId)";

        // Attempted first, before any guarded step, and its failure is ignored; MySQL refuses a
        // second primary key on a table that already has one, so reruns fall into the catch.
        try {
            UpgradeUtils.executeUpdate(set5, null);
            log.info(" - primary key PK_OPS_SurveyPage is added");
            ok = true;
        } catch (Exception e) {
            // ignore exception.
        }

        if (!UpgradeUtils.exists(get1, null)) {
            UpgradeUtils.executeUpdate(set1, null);
            log.info(" - new table OPS_SurveyPageAttribute is added");
            ok = true;
        }

        // The folder guard and the ContentType guard below are independent of each other, so their
        // order here has no effect on either.
        if (!UpgradeUtils.recordExists(get4)) {
            UpgradeUtils.executeUpdate(set3, null);
            log.info(" - created question library group");
            ok = true;
        }

        if (!UpgradeUtils.exists(get3, null)) {
            UpgradeUtils.executeUpdate(set4, null);
            log.info(" - column ContentType is added to OPS_Survey table.");
            ok = true;
        }

        if (!UpgradeUtils.recordExists(get2)) {
            UpgradeUtils.executeUpdate(set2, null);
            log.info(" - sequence id (45) for OPS_SurveyPageAttribute is added.");
            ok = true;
        }

        if (!ok) {
            log.info(" - no upgrade needed.");
        }
        return ok;
    }

    /**
     * Updates database schema.
     * 
     */
    @Override
    protected boolean upgradeTo410(Connection con) throws SQLException {
        // Creates five report-filter and condition tables, seeds sequence types 42 to 44, adds
        // IncludeIncompl to OPS_Report and converts four DecValue columns to DOUBLE.
        boolean ok = false;

        String get1 = "SELECT * FROM OPS_ReportFilter";
        String get2 = "SELECT * FROM OPS_ReportFilter_QuestionCond";
        String get3 = "SELECT * FROM OPS_QuestionCondition";
        String get4 = "SELECT * FROM OPS_QuestionConditionOption";
        String get5 = "SELECT * FROM OPS_ReportRespondent";

        String get6 = "SELECT * from OPS_SequenceID WHERE IdType=42";
        String get7 = "SELECT * from OPS_SequenceID WHERE IdType=43";
        String get8 = "SELECT * from OPS_SequenceID WHERE IdType=44";

        String get9 = "SELECT IncludeIncompl FROM OPS_Report";

        // ReportId is a plain column here; OPS_FK81 in upgradeTo523 adds the constraint to
        // OPS_Report.
        String set1 = "CREATE TABLE OPS_ReportFilter("
                + " 	ReportFilterId bigint not null,"
                + " 	ReportFilterName varchar(100) not null,"
                + " 	ReportFilterType integer not null,"
                + " 	StartDate bigint null,"
                + " 	StopDate bigint null,"
                + " 	CompletedStatus integer null,"
                + " 	InvitationStatus integer null,"
                + " 	LastUpdated bigint null,"
                + " 	ReportId bigint not null, "
                + " 	primary key (ReportFilterId)"
                + ") ";

        // Two NOT NULL id columns and no primary key, so the table itself does not reject
        // duplicate pairs.
        String set2 = "CREATE TABLE OPS_ReportFilter_QuestionCond("
                + "  	ReportFilterId bigint not null,"
                + "  	QuestionConditionId bigint not null"
                + ")";

        String set3 = "CREATE TABLE OPS_QuestionCondition("
                + "  	QuestionConditionId bigint not null,"
                + "  	ConditionName varchar(100) null,"
                + "  	ConditionType integer null,"
                + "  	FilterArray varchar(255) null,"
                + "  	QuestionId bigint not null,"
                + "  	primary key (QuestionConditionId)"
                + ")";

        // Every value column is nullable; only the row id and the two owner ids,
        // QuestionConditionId and QuestionId, are required.
        String set4 = "CREATE TABLE OPS_QuestionConditionOption("
                + "  	QuestionConditionOptionId bigint not null,"
                + "  	Position1 integer null,"
                + "  	Position2 integer null,"
                + "  	TagFieldPosition integer null,"
                + "  	TextValue varchar(255) null,"
                + "  	LongValue1 bigint null,"
                + "  	LongValue2 bigint null,"
                + "  	DoubleValue1 double null,"
                + "  	DoubleValue2 double null,"
                + "  	QuestionConditionId bigint not null,"
                + "  	QuestionId bigint not null,"
                + "  	primary key (QuestionConditionOptionId)"
                + ") ";

        String set5 = "CREATE TABLE OPS_ReportRespondent("
                + "  	ReportId bigint not null,"
                + "  	RespondentId bigint not null"
                + ") ";

        String set6 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (42, 1)";
        String set7 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (43, 1)";
        String set8 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (44, 1)";
        
        String set9 = "ALTER TABLE OPS_Report ADD IncludeIncompl varchar(5) NULL";

        String set10 = "ALTER TABLE OPS_ResponseNumeric CHANGE DecValue DecValue DOUBLE NULL";
        String set11 = "ALTER TABLE OPS_ResponseEssayNum CHANGE DecValue DecValue DOUBLE NULL";
        String set12 = "ALTER TABLE OPS_ResponseMultipleOptionNum CHANGE DecValue DecValue DOUBLE NULL";
        String set13 = "ALTER TABLE OPS_ResponseMatrixNum CHANGE DecValue DecValue DOUBLE NULL";

        if (!UpgradeUtils.exists(get1, null)) {
            UpgradeUtils.executeUpdate(set1, null);
            log.info(" - new table OPS_ReportFilter is added");
            ok = true;
        }

        if (!UpgradeUtils.exists(get2, null)) {
            UpgradeUtils.executeUpdate(set2, null);
            log.info(" - new table OPS_ReportFilter_QuestionCond is added");
            ok = true;
        }

        // The OPS_ReportRespondent guard runs before those for the condition tables; none of the
        // tables created in this step declares a constraint on another, so this order is free.
        if (!UpgradeUtils.exists(get5, null)) {
            UpgradeUtils.executeUpdate(set5, null);
            log.info(" - new table OPS_ReportRespondent is added");
            ok = true;
        }

        if (!UpgradeUtils.exists(get3, null)) {
            UpgradeUtils.executeUpdate(set3, null);
            log.info(" - new table OPS_QuestionCondition is added");
            ok = true;
        }

        if (!UpgradeUtils.exists(get4, null)) {
            UpgradeUtils.executeUpdate(set4, null);
            log.info(" - new table OPS_QuestionConditionOption is added");
            ok = true;
        }

        if (!UpgradeUtils.recordExists(get6)) {
            UpgradeUtils.executeUpdate(set6, null);
            log.info(" - sequence id (42) for OPS_SystemAttribute is added.");
            ok = true;
        }

        if (!UpgradeUtils.recordExists(get7)) {
            UpgradeUtils.executeUpdate(set7, null);
            log.info(" - sequence id (43) for OPS_SystemAttribute is added.");
            ok = true;
        }

        if (!UpgradeUtils.recordExists(get8)) {
            UpgradeUtils.executeUpdate(set8, null);
            log.info(" - sequence id (44) for OPS_SystemAttribute is added.");
            ok = true;
        }

        if (!UpgradeUtils.exists(get9, null)) {
            UpgradeUtils.executeUpdate(set9, null);
            log.info(" - column IncludeIncompl is added to OPS_Report table.");
            ok = true;
        }

        // Each DecValue column is redefined only when getColumnType reports something other than
        // java.sql.Types.DOUBLE, so a rerun skips it. The CHANGE statements keep the name and make
        // the column a nullable DOUBLE.
        if (UpgradeUtils.getColumnType("OPS_ResponseNumeric", "DecValue") != java.sql.Types.DOUBLE) {
            UpgradeUtils.executeUpdate(set10, null);
            log.info(" - column DecValue, table OPS_ResponseNumeric was changed to double.");
            ok = true;
        }

        if (UpgradeUtils.getColumnType("OPS_ResponseEssayNum", "DecValue") != java.sql.Types.DOUBLE) {
            UpgradeUtils.executeUpdate(set11, null);
            log.info(" - column DecValue, table OPS_ResponseEssayNum was changed to double.");
            ok = true;
        }

        if (UpgradeUtils.getColumnType("OPS_ResponseMultipleOptionNum", "DecValue") != java.sql.Types.DOUBLE) {
            UpgradeUtils.executeUpdate(set12, null);
            log.info(" - column DecValue, table OPS_ResponseMultipleOptionNum was changed to double.");
            ok = true;
        }

        if (UpgradeUtils.getColumnType("OPS_ResponseMatrixNum", "DecValue") != java.sql.Types.DOUBLE) {
            UpgradeUtils.executeUpdate(set13, null);
            log.info(" - column DecValue, table OPS_ResponseMatrixNum was changed to double.");
            ok = true;
        }

        if (!ok) {
            log.info(" - no upgrade needed.");
        }
        return ok;
    }

    /**
     * Updates database schema.
     * 
     */
    @Override
    protected boolean upgradeTo40Beta2(Connection con) throws SQLException {
        // Creates OPS_SystemAttribute with the shared attribute layout, seeds sequence type 41 and
        // adds a nullable DeleteStatus integer to both OPS_Survey and OPS_Respondent, so existing
        // rows get NULL in the new columns.
        boolean ok = false;

        String get1 = "SELECT * FROM OPS_SystemAttribute";
        String get2 = "SELECT * from OPS_SequenceID WHERE IdType=41";
        String get3 = "SELECT DeleteStatus FROM OPS_Survey";
        String get4 = "SELECT DeleteStatus FROM OPS_Respondent";

        String set1 = "CREATE TABLE OPS_SystemAttribute("
                + "		SystemAttributeId BIGINT NOT NULL,"
                + "		AttributeName VARCHAR(30) NOT NULL,"
                + "		StringValue VARCHAR(255) NULL,"
                + "		LongValue BIGINT NULL,"
                + "		BigTextValue text NULL,"
                + "		FloatValue double NULL,"
                + "		SystemInfoId BIGINT NOT NULL,"
                + "		primary key (SystemAttributeId)"
                + "	)";
        String set2 = "INSERT INTO OPS_SequenceID(IdType, Id) VALUES (41, 1)";
        String set3 = "ALTER TABLE OPS_Survey ADD DeleteStatus INTEGER NULL";
        String set4 = "ALTER TABLE OPS_Respondent ADD DeleteStatus INTEGER NULL";

        if (!UpgradeUtils.exists(get1, null)) {
            UpgradeUtils.executeUpdate(set1, null);
            log.info(" - new table OPS_SystemAttribute is added");
            ok = true;
        }

        if (!UpgradeUtils.recordExists(get2)) {
            UpgradeUtils.executeUpdate(set2, null);
            log.info(" - sequence id (41) for OPS_SystemAttribute is added.");
            ok = true;
        }

        if (!UpgradeUtils.exists(get3, null)) {
            UpgradeUtils.executeUpdate(set3, null);
            log.info(" - column DeleteStatus is added to OPS_Survey table.");
            ok = true;
        }

        if (!UpgradeUtils.exists(get4, null)) {
            UpgradeUtils.executeUpdate(set4, null);
            log.info(" - column DeleteStatus is added to OPS_Respondent table.");
            ok = true;
        }

        if (!ok) {
            log.info(" - no upgrade needed.");
        }
        return ok;
    }

    /**
     * Updates database schema.
     * 
     */
    @Override
    protected boolean upgradeTo401(Connection con) throws SQLException {
        // Adds three nullable columns to OPS_SurveyGroup, each guarded separately; SortBy must
        // exist before upgradeTo420 inserts the -2 folder, whose INSERT names that column.
        boolean ok = false;

        String get1 = "SELECT SortBy FROM OPS_SurveyGroup";
        String get2 = "SELECT CreatedDate FROM OPS_SurveyGroup";
        String get3 = "SELECT UpdatedDate FROM OPS_SurveyGroup";

        String set1 = "ALTER TABLE OPS_SurveyGroup ADD SortBy INTEGER NULL";
        String set2 = "ALTER TABLE OPS_SurveyGroup ADD CreatedDate BIGINT NULL";
        String set3 = "ALTER TABLE OPS_SurveyGroup ADD UpdatedDate BIGINT NULL";

        if (!UpgradeUtils.exists(get1, null)) {
            UpgradeUtils.executeUpdate(set1, null);
            log.info(" - column SortBy is added to OPS_SurveyGroup table.");
            ok = true;
        }

        if (!UpgradeUtils.exists(get2, null)) {
            UpgradeUtils.executeUpdate(set2, null);
            log.info(" - column CreatedDate is added to OPS_SurveyGroup table.");
            ok = true;
        }

        if (!UpgradeUtils.exists(get3, null)) {
            UpgradeUtils.executeUpdate(set3, null);
            log.info(" - column UpdatedDate is added to OPS_SurveyGroup table.");
            ok = true;
        }

        if (!ok) {
            log.info(" - no upgrade needed.");
        }
        return ok;
    }
    /**
     * Builds ALTER TABLE <table> ADD <column> <type> from the raw arguments without quoting, so
     * ("OPS_Survey", "ContentType", "INTEGER NULL") gives ALTER TABLE OPS_Survey ADD ContentType
     * INTEGER NULL. It returns true whenever executeUpdate returns, and any SQLException from it
     * propagates to the caller.
     */
    @Override
    protected boolean addColumn(String tableName, String columnName, String columnType, Connection con) throws SQLException {
        
        String set1 = "ALTER TABLE " + tableName + " ADD " + columnName + " " + columnType;                
        UpgradeUtils.executeUpdate(set1, null);
        log.info(" - column " + columnName + " in table " + tableName + " was added");
        return true;
    }

    /**
     * Despite the name, this issues ALTER TABLE <table> DROP <column> with the spec's table and
     * column. Any exception is swallowed, so a missing column yields false rather than an error,
     * and true means the drop ran.
     */
    @Override
    protected boolean createTableSchema(TableRebuildSpec spec) {
        boolean ok = false;
        String set1 = "ALTER TABLE " + spec.getTableName() + " DROP " + spec.getColumnName();
        try {
            UpgradeUtils.executeUpdate(set1, null);
            log.info("UpgradeMysql.dropColumn(): - column " + spec.getColumnName() + " in table " + spec.getTableName() + " was deleted");
            ok = true;
        } catch (Exception e) {
            // ignore exception
        }
        return ok;

    }

    /**
     * Uses MySQL's DROP INDEX <index> ON <table> form. Failures, including an index that does not
     * exist, are swallowed and reported as false, which lets upgradeTo523 call it without checking
     * first.
     */
    @Override
    protected boolean dropIndex(String tableName, String indexName) {
        boolean ok = false;
        String set1 = "DROP INDEX " + indexName + " ON " + tableName;
        try {
            UpgradeUtils.executeUpdate(set1, null);
            log.info(" - index " + indexName + " on table " + tableName + " was deleted");
            ok = true;
        } catch (Exception e) {
            // ignore exception
        }

        return ok;
    }

    /**
     * Uses MySQL's DROP FOREIGN KEY form with the constraint name; like dropIndex, it returns
     * false on any exception instead of throwing.
     */
    @Override
    protected boolean dropForeignKey(String tableName, String foreignKeyName)
    {
        boolean ok = false;
        String set1 = "ALTER TABLE " + tableName + " DROP FOREIGN KEY " + foreignKeyName;
        try {
            UpgradeUtils.executeUpdate(set1, null);
            log.info(" - foreign key " + foreignKeyName + " on table " + tableName + " was deleted");
            ok = true;
        } catch (Exception e) {
            // ignore exception
        }

        return ok;
    }
    
    /**
     * Unlike the drop helpers, a failure here propagates as a SQLException; true only means the
     * RENAME TABLE statement returned.
     */
    @Override
    protected boolean renameTable(String oldName, String newName) throws SQLException {
        String set1 = "RENAME TABLE " + oldName +  " TO " + newName;                
        UpgradeUtils.executeUpdate(set1, null);
        log.info(" - table " + oldName + " was renamed to " + newName);
        return true;

    }

    /**
     * Reads MySQL's SHOW INDEX output for the table on a connection of its own taken from
     * ConnectionPool2. That output has one row per indexed column, with Non_unique in column 2 and
     * Key_name in column 3, so a multi-column index appears several times under one name and the
     * first such row decides.
     */
    @Override
    protected boolean indexExists(String tableName, String indexName, boolean unique) throws SQLException {
       String sql = "SHOW INDEX FROM " + tableName;
       
       Connection con = null;
       PreparedStatement stmt = null;
       ResultSet rs = null;
       boolean ok = false;
       
       try {
           // The result set, statement and connection are closed in finally, in reverse order of
           // opening, whether the query succeeds or throws.
           con = ConnectionPool2.getConnection();
           stmt = con.prepareStatement(sql);
           rs = stmt.executeQuery();
           
           // the first row with a matching index name decides the result
           while ( rs.next() ) {
               // Non_unique is 0 for a unique index, so isUnique is true only then.
               boolean isUnique = rs.getInt(2) == 0;               
               String iName = rs.getString(3);
               if ( iName.equals(indexName) ) {
                   // With unique false, any index with this name satisfies the check; with unique
                   // true, the index must also be unique. The name comparison is exact and
                   // case-sensitive. Example: a non-unique index Host_1 gives true for
                   // unique=false and false for unique=true.
                   ok = (unique && isUnique) || !unique;
                   break;
               }
           }
        } catch (Exception e) {
            // Rethrown unchanged so the caller sees the original failure; the finally block still
            // releases all three resources.
            throw e;
        } finally {
           if ( rs != null ) {
               rs.close();
           }
           if ( stmt != null ) 
           {
               stmt.close();
           }
           if ( con != null ) {
               con.close();
           }
       }
       
        return ok;
      
    }

    /**
     * Delegates to changeColumn with the spec's table, column and type and its isNotNull() value
     * as the fourth argument, so it redefines an existing column in place through ALTER TABLE ...
     * CHANGE; no table is created here.
     */
    @Override
    protected boolean createTable(ColumnAddSpec spec) throws SQLException {
        return changeColumn(spec.getTableName(), spec.getColumnName(), spec.getColumnType(), spec.isNotNull());

    }

    /**
     * Passes all five arguments in the same order to UpgradeUtils.replaceStringInColumn and
     * returns its result; nothing MySQL-specific happens here.
     */
    @Override
    protected boolean copyBranchRows(String tableName, String columnName, String fromValue, String toValue, String whereClause) throws SQLException {
        return UpgradeUtils.replaceStringInColumn(tableName, columnName, fromValue, toValue, whereClause);
        
    }
    
    /**
     * Builds ALTER TABLE <table> CHANGE <column> <column> <type>, repeating the name so it stays
     * the same, and appends NOT NULL when the fourth argument is false. For example,
     * ("OPS_ResourcePermission", "ResourceId", "bigint", false) gives ALTER TABLE
     * OPS_ResourcePermission CHANGE ResourceId ResourceId bigint NOT NULL. CHANGE replaces the
     * whole column definition, so attributes not written here, such as a default, are not kept.
     * The method returns true or throws.
     */
    protected boolean changeColumn(String tableName, String columnName, String columnType, boolean isNull) throws SQLException {
        String set1 = "ALTER TABLE " + tableName + " CHANGE " + columnName + " " + columnName + " " + columnType;
        if ( !isNull ) {
            set1 += " NOT NULL";
        }
        UpgradeUtils.executeUpdate(set1, null);
        log.info(" - Column " + columnName + " in " + tableName + " was changed to " + columnType);
        return true;       
    }

}
