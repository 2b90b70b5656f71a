/*
 * Declares storage of RespondentRef records; listPages takes an int where findPage takes a long
 * id, and movePage takes an int target.
 */
package errors;

import com.bridalix.survey.business.RespondentRef;

import java.util.ArrayList;

public interface PageDao {
    public void savePage(RespondentRef page) throws SurveyException;

    public RespondentRef findPage(long pageId) throws SurveyException;

    public ArrayList listPages(int pageId) throws SurveyException;

    public void movePage(long pageId, int moveTo) throws SurveyException;

    public void updatePage(RespondentRef page) throws SurveyException;
}
