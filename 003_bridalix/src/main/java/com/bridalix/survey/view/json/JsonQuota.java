/*
 * Converts survey quota trees between QuestionGroup objects and JSON, and stores edited quotas
 * through SurveyProxy. A quota node may sit on a question, and it then has one child slot per
 * choice of that question; children are keyed "quota0", "quota1" and so on by choice index in both
 * directions. quotaToMap and quotaListToJson build nested LinkedHashMaps for output, and
 * generateQuota parses the same shape back into an unsaved tree. storeQuotas and storeQuotaGroups
 * add, update or delete quotas in the survey and refresh their counts. For rating questions that
 * show a "not applicable" choice, that choice at index 0 is moved to the end of the output order.
 */
package com.bridalix.survey.view.json;

import com.bridalix.survey.business.DropdownItem;
import com.bridalix.survey.business.LockException;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionGroup;
import com.bridalix.survey.business.QuestionGroupList;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SurveySecurityException;
import com.bridalix.survey.exception.SurveyException;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.util.Util;

import java.util.LinkedHashMap;

import org.json.simple.JSONObject;

public class JsonQuota {


  /**
   * Top-level quotas are mapped with parent question 0, so no choice text is looked up for them.
   * An empty or null list yields result code 0 with only a "no items" message and no "quotaList"
   * key.
   */
  public static String quotaListToJson(QuestionGroupList quotaList, String listName, SurveyProxy survey)
      throws SurveyException, PersistenceException {
    JSONObject resultObj = JsonUtil.createResultObject(JsonKeys.CODE_0, null, null);

    if (quotaList == null || quotaList.size() == 0) {
      resultObj.put(JsonKeys.RESULT_MESSAGE_KEY, Utilities.getMessage("global.noItemsInList", listName));
      return resultObj.toJSONString();
    }

    LinkedHashMap quotaMap = new LinkedHashMap();
    for (int i = 0; i < quotaList.size(); i++) {
      QuestionGroup quota = quotaList.getGroup(i);
      quotaMap.put("quota" + i, quotaToMap(quota, survey, 0));
    }

    resultObj.put("quotaList", quotaMap);

    return resultObj.toJSONString();
  }

  /**
   * Builds the map for one node and, recursively, its children. A node on a question (getGroupSize
   * above 0) gets leaf "false" and that question's text. A child of a question node
   * (parentQuestionNo above 0) gets the text of choice getLevel() of that parent question, and the
   * parent question's text then replaces any text set before. Returns null when that choice text
   * is empty, which leaves a null value in the parent's map.
   */
  public static LinkedHashMap quotaToMap(QuestionGroup quota, SurveyProxy survey, int parentQuestionNo)
      throws SurveyException, PersistenceException {
    LinkedHashMap map = new LinkedHashMap();
    try {
      int questionNo = 0;

      if (0 < quota.getGroupSize()) {
        map.put("leaf", "false");

        questionNo = quota.getGroupSize();

        Question question = survey.getQuestionAt(questionNo);
        String questionText = formatText(question.getQuestionText(), true);
        map.put("questionText", questionText);
      }

      if (0 < parentQuestionNo) {
        String choiceText = formatText(getQuestionChoiceText(survey, parentQuestionNo, quota.getLevel()), true);

        if (Utilities.isNullOrEmpty(choiceText)) {
          return null;
        }

        map.put("choiceText", choiceText);
        map.put("parentQuestionNo", new Integer(parentQuestionNo));

        Question parentQuestion = survey.getQuestionAt(parentQuestionNo);
        String questionText = formatText(parentQuestion.getQuestionText(), true);
        map.put("questionText", questionText);
      }
    } catch (SurveyException e) {
      e.addMethodCallTrace("JsonQuota.getQuotas()");
      throw e;
    }

    if (quota == null) {
      return map;
    }

    // The output keys rename the getters: getMinId is written as the parent id, getMaxId as the
    // ancestor id, getLevel as the index, getDisplayOrder as the limit, getRowNumber as the
    // current value and getParentId as the group index.
    map.put("quotaId", new Long(quota.getQuotaId()));
    map.put("quotaParentId", new Long(quota.getMinId()));
    map.put("quotaAncestorId", new Long(quota.getMaxId()));
    map.put("quotaIndex", new Integer(quota.getLevel()));
    map.put("quotaLimit", new Integer(quota.getDisplayOrder()));
    map.put("currentQuotaValue", new Integer(quota.getRowNumber()));
    map.put("groupName", formatText(quota.getGroupName(), false));
    map.put("groupIndex", new Integer(quota.getParentId()));

    LinkedHashMap htmlRadioMap = null;

    LinkedHashMap quotaMap = new LinkedHashMap();

    QuestionGroupList subQuotas = quota.getSubGroups();
    if (subQuotas != null) {
      // The child map is attached before the loop fills it, so the entries added below appear in
      // the output.
      map.put("quotaList", quotaMap);
      for (int i = 0; i < subQuotas.size(); i++) {
        QuestionGroup subQuota = subQuotas.getGroup(i);
        if (subQuota == null) {
          // An empty slot is replaced by an unsaved node for choice i under this quota, so every
          // choice position is still mapped.
          subQuota = new QuestionGroup(quota.getQuotaId(), quota.getMaxId(), i);
        }

        // For a rating question with a "not applicable" choice, child 0 is held back here and
        // added as "quota0" after the loop. Because LinkedHashMap keeps insertion order, four
        // children come out as quota1, quota2, quota3, quota0.
        if (i == 0 && isNAChoiceQuestion(survey, quota.getGroupSize())) {
          htmlRadioMap = quotaToMap(subQuota, survey, quota.getGroupSize());
        } else {
          quotaMap.put("quota" + i, quotaToMap(subQuota, survey, quota.getGroupSize()));
        }
      }
    }

    if (htmlRadioMap != null) {
      quotaMap.put("quota0", htmlRadioMap);
    }

    return map;
  }

  /**
   * Placeholders "<<#" and "#>>" become square brackets, so "Age <<#1#>>" becomes "Age [1]". With
   * isHTML true, tags are stripped; otherwise the text is HTML-encoded.
   */
  public static String formatText(String text, boolean isHTML) {
    text = Utilities.normalizeText(text);
    text = Utilities.replace(text, "<<#", "[");
    text = Utilities.replace(text, "#>>", "]");

    if (isHTML) {
      text = Util.removeHTMLTags(text);
    } else {
      text = Util.htmlEncode(text);
    }

    return text;
  }

  /**
   * Generates the choice map for a single (Rating/Multiple/Dropdown) question.
   */
  public static LinkedHashMap choiceMapForQuota(QuestionGroup quota, int groupIndex, SurveyProxy survey, int questionNo)
      throws SurveyException, PersistenceException {
    // Returns choice maps keyed by choice index as a string, with every value also a string except
    // a null group name. A choice is left out when its text is empty, when its sub-quota belongs
    // to a group other than groupIndex (ungrouped, -1, always passes), or when the sub-quota
    // itself sits on a question. An empty slot is reported as ungrouped with quota id "0".
    QuestionGroupList tmpQuotaList = quota.getSubGroups();
    LinkedHashMap choiceMap = new LinkedHashMap();
    LinkedHashMap htmlRadioMap = null;

    for (int i = 0; i < tmpQuotaList.size(); i++) {
      String choiceText = getQuestionChoiceText(survey, questionNo, i);
      if (Utilities.isNullOrEmpty(choiceText)) {
        continue;
      }

      choiceText = Utilities.normalizeText(choiceText);
      LinkedHashMap tmpMap = new LinkedHashMap();
      QuestionGroup subQuota = tmpQuotaList.getGroup(i);
      tmpMap.put("choiceText", choiceText);

      if (subQuota == null) {
        tmpMap.put("groupIndex", "-1");
        tmpMap.put("groupName", null);
        tmpMap.put("quotaId", "0");
      } else if (subQuota.getParentId() != groupIndex && subQuota.getParentId() != -1) {
        continue;
      } else if (0 < subQuota.getGroupSize()) {
        continue;
      } else {
        tmpMap.put("groupIndex", subQuota.getParentId() + "");
        tmpMap.put("groupName", subQuota.getGroupName());
        tmpMap.put("quotaId", subQuota.getQuotaId() + "");
      }

      // This is the same reordering as in quotaToMap: the "not applicable" entry is put last under
      // key "0".
      if (i == 0 && isNAChoiceQuestion(survey, questionNo)) {
        htmlRadioMap = tmpMap;
      } else {
        choiceMap.put(i + "", tmpMap);
      }
    }

    if (htmlRadioMap != null) {
      choiceMap.put("0", htmlRadioMap);
    }

    return choiceMap;
  }

  /**
   * Maps a choice index to its text by question type. For a rating question, index 0 is the "not
   * applicable" label and other indexes map to a rating label, shifted down by one when the scale
   * starts at 0. With start 0, choice 1 reads label 0 and returns "0" if that label is empty; with
   * start 1, choice 3 reads label 3. Multiple choice and dropdown questions read the option or
   * item at the same index. Any other type, or a negative index, throws SurveyException.
   */
  private static String getQuestionChoiceText(SurveyProxy survey, int questionNo, int choiceNo)
      throws SurveyException, PersistenceException {
    if (choiceNo < 0) {
      throw new SurveyException("JsonQuota.getQuestionChoiceText(): choiceIndex is negative: " + choiceNo + ", questionNo: " + questionNo + ", surveyId: " + survey.getSurveyId());
    }

    Question question = survey.getQuestionAt(questionNo);
    String choiceText = null;

    switch (question.getQuestionType()) {
      case Question.QUESTION_RATING: { // Rating question
        QuestionRating questionRating = (QuestionRating)question;
        int ratingIndex = choiceNo;
        if (0 < choiceNo) {
          if (questionRating.getRatingStartLevel() == 0) {
            ratingIndex = choiceNo - 1;
          }
          choiceText = questionRating.getRatingLabel(ratingIndex);

          if (Utilities.isNullOrEmpty(choiceText)) {
            choiceText = "" + ratingIndex;
          }
        } else {
          choiceText = questionRating.getNALabel();
        }
        break;
      }
      case Question.QUESTION_MULTIPLE: { // Multiple choice question
        QuestionMultiple questionMulti = (QuestionMultiple)question;
        choiceText = questionMulti.getOption(choiceNo).getText();
        break;
      }
      case Question.QUESTION_DROPDOWN: { // Dropdown question
        QuestionDropdown questionDropdown = (QuestionDropdown)question;
        DropdownItem item = (DropdownItem)questionDropdown.getDropdown().getItems().get(choiceNo);
        choiceText = item.getItemName();
        break;
      }
      default: {
        throw new SurveyException("JsonQuota.getQuestionChoiceText(): Invalid question type. surveyId: " + survey.getSurveyId() + ", question no: " + questionNo + ", questionType: " + question.getQuestionType());
      }
    }

    return choiceText;
  }
  
  /**
   * Returns true only for a rating question whose "not applicable" choice is shown. A
   * PersistenceException while fetching the question is rethrown as SurveyException.
   */
  private static boolean isNAChoiceQuestion(SurveyProxy survey, int questionNo) throws SurveyException {
    Question question = null;
    try {
      question = survey.getQuestionAt(questionNo);
    } catch (PersistenceException e) {
      throw new SurveyException("JsonQuota.isQuestionChoiceTextNA(): surveyId: " + survey.getSurveyId() + ", question no: " + questionNo);
    }
    
    // Only rating questions have a "not applicable" choice
    if (question.getQuestionType() != Question.QUESTION_RATING) {
      return false;
    }
    
    QuestionRating questionRating = (QuestionRating)question;
    boolean showNA = questionRating.getShowNA();
    
    return showNA;
  }

  /**
   * Reads entries "quota0" through "quota{listSize-1}" from a flat object, and a missing entry
   * throws. An entry with a positive quotaId is loaded from the survey; otherwise a new node is
   * created under quotaParentId at slot quotaIndex and placed into the parent's child list. Each
   * entry must carry a non-empty classId, which is echoed back in its output map under the same
   * "quota"+i key. Survey state is reset once, after all entries.
   */
  public static String storeQuotas(JSONObject flatQuotaListObj, int listSize, SurveyProxy survey)
      throws SurveyException, PersistenceException, SurveySecurityException, LockException {
    LinkedHashMap quotaList = new LinkedHashMap();

    for (int i = 0; i < listSize; i++) {
      JSONObject jsonQuota = (JSONObject)flatQuotaListObj.get("quota" + i);
      if (jsonQuota == null) {
        throw new SurveyException("JsonQuota.storeQuotas(): Quota object is null. surveyId: " + survey.getSurveyId() + ", jsonQuota: " + jsonQuota + ", flatQuotaListObj: " + flatQuotaListObj);
      }

      // getLong returns 0 when the key is absent, not an integer, or a decimal, so such entries
      // take the new-quota branch.
      long quotaId = JsonUtil.getLong(jsonQuota, "quotaId", 0);

      QuestionGroup quota = null;
      if (0 < quotaId) {
        quota = survey.findQuota(quotaId);
      } else {
        long quotaParentId = JsonUtil.getLong(jsonQuota, "quotaParentId", 0);
        int quotaIndex = JsonUtil.getInt(jsonQuota, "quotaIndex", -1);

        // Both defaults mean "not given", and a new quota needs both a parent id and a slot index.
        if (quotaParentId == 0 || quotaIndex == -1) {
          throw new SurveyException("JsonQuota.storeQuotas(): Invalid quota information. surveyId: " + survey.getSurveyId() + ", "
              + " quotaId: " + quotaId
              + ", quotaParentId: " + quotaParentId
              + ", quotaIndex: " + quotaIndex
              + ", jsonQuota: " + jsonQuota
              );
        }

        QuestionGroup parentQuota = survey.findQuota(quotaParentId);
        quota =  new QuestionGroup(quotaParentId, parentQuota.getMaxId(), quotaIndex);
        parentQuota.getSubGroups().setGroup(quotaIndex, quota);
      }

      // A missing limit reads as 0. A new quota with limit 0 still reaches addQuota below, because
      // its id is 0 and the first branch needs a positive id.
      int quotaLimit = JsonUtil.getInt(jsonQuota, "quotaLimit", 0);
      quota.setDisplayOrder(quotaLimit);

      String classId = JsonUtil.getString(jsonQuota, "classId", "");
      if (Utilities.isNullOrEmpty(classId)) {
        throw new SurveyException("JsonQuota.storeQuotas(): Invalid class id. surveyId: " + survey.getSurveyId() + ", "
            + " quotaId: " + quota.getQuotaId()
            + ", jsonQuota: " + jsonQuota
            );
      }

      try {
        // There are three cases. Limit 0 on an existing quota deletes it and zeroes the id, but
        // only when the quota is in no group (parentId -1). Any other existing quota is stored
        // again by updateQuota, and a new quota is added; both then have their counts refreshed.
        if (quotaLimit == 0 && 0 < quota.getQuotaId()) {
          if (quota.getParentId() == -1) {
            survey.deleteQuota(quota.getQuotaId());
            quota.setQuotaId(0);
          }
        } else if (0 < quota.getQuotaId()) {
          survey.updateQuota(quota);
          survey.updateQuota(quota, true);
        } else {
          survey.addQuota(quota);
          survey.updateQuota(quota, true);
        }
      } catch (SurveyException e) {
        e.addMethodCallTrace("JsonQuota.storeQuotas(): surveyId: " + survey.getSurveyId() + ", "+  " quotaId: " + quota.getQuotaId());
        throw e;
      }

      // parentQuestionNo from the request decides whether the returned map includes choice text;
      // when it is absent it reads as 0 and no choice text is looked up.
      LinkedHashMap quotaMap = quotaToMap(quota, survey, JsonUtil.getInt(jsonQuota, "parentQuestionNo", 0));
      quotaMap.put("classId", classId);
      quotaList.put("quota" + i, quotaMap);
    }

    survey.resetSurveyState();

    JSONObject resultObj = JsonUtil.createResultObject(JsonKeys.CODE_0, null, null);
    resultObj.put("quotaList", quotaList);

    return resultObj.toJSONString();
  }

  /**
   * Builds an unsaved quota tree from JSON, the reverse of quotaToMap. With questionNo above 0 the
   * node gets one child slot per choice of that question, and each child is read from "quotaList"
   * then "quota"+i; slots with no entry stay empty. With no question the node is a leaf and any
   * "quotaList" is ignored. Missing ids default to 0, and the index and group index default to -1.
   */
  public static QuestionGroup generateQuota(JSONObject jsonQuota, SurveyProxy survey) throws PersistenceException {
    long quotaId = JsonUtil.getLong(jsonQuota, "quotaId", 0);
    long quotaParentId = JsonUtil.getLong(jsonQuota, "quotaParentId", 0);
    long quotaAncestorId = JsonUtil.getLong(jsonQuota, "quotaAncestorId", 0);
    int questionNo = JsonUtil.getInt(jsonQuota, "questionNo", 0);
    int quotaListIndex = JsonUtil.getInt(jsonQuota, "quotaIndex", -1);

    int size = 0;
    QuestionGroup quota = null;
    if (0 < questionNo) {
      Question question = null;
      try {
        question = survey.getQuestionAt(questionNo);
      } catch (PersistenceException e) {
        e.addMethodCallTrace("JsonQuota.generateQuota()");
        throw e;
      }
      size = getChoiceCount(question);
      quota = new QuestionGroup(questionNo, size, quotaParentId, quotaAncestorId, quotaListIndex);
    } else {
      quota = new QuestionGroup(quotaParentId, quotaAncestorId, quotaListIndex);
    }

    quota.setQuotaId(quotaId);

    quota.setDisplayOrder(JsonUtil.getInt(jsonQuota, "quotaLimit", 0));
    quota.setGroupName(JsonUtil.getString(jsonQuota, "groupName", null));
    quota.setParentId(JsonUtil.getInt(jsonQuota, "groupIndex", -1));

    JSONObject subQuotaObj = null;
    for (int i = 0; i < size; i++) {
      JSONObject flatQuotaListObj = (JSONObject)jsonQuota.get("quotaList");
      if (flatQuotaListObj != null) {
        subQuotaObj = (JSONObject)flatQuotaListObj.get("quota" + i);
        if (subQuotaObj != null) {
          QuestionGroup subQuota = generateQuota(subQuotaObj, survey);
          quota.getSubGroups().setGroup(i, subQuota);
        }
      }
    }

    return quota;
  }

  /**
   * Applies a group selection over the children of quota, where a flag "quotaIndex"+i decides slot
   * i and slots without that key are untouched. The first checked slot becomes the group head and
   * carries groupName, and every checked slot gets the head's index as its group index. Checked
   * empty slots become new quotas, and an unchecked slot that is in a group is deleted. For
   * example, true flags for empty slots 1 and 3 add two quotas, with the head at slot 1 and both
   * having group index 1.
   */
  public static void storeQuotaGroups(QuestionGroup quota, JSONObject jsonQuota, String groupName, SurveyProxy survey)
      throws PersistenceException, SurveySecurityException, LockException {
    QuestionGroupList quotaList = quota.getSubGroups();

    QuestionGroup quotaGroup = null;
    try {
      for (int i = 0; i < quotaList.size(); i++) {
        QuestionGroup subQuota = quotaList.getGroup(i);
        if (jsonQuota.get("quotaIndex" + i) != null) {
          boolean groupChecked = JsonUtil.getBoolean(jsonQuota, "quotaIndex" + i);
          if (subQuota == null) {
            if (groupChecked) {
              subQuota = new QuestionGroup(quota.getQuotaId(), quota.getMaxId(), i); // quota is parent
              if (quotaGroup == null) {
                quotaGroup = subQuota;
                quotaGroup.setGroupName(groupName);
              }
              subQuota.setParentId(quotaGroup.getLevel());
              survey.addQuota(subQuota);
            }
          } else if (groupChecked) {
            // An existing member's name is cleared first and set again only if it becomes the
            // head, so only the head keeps a group name.
            subQuota.setGroupName(null);
            if (quotaGroup == null) {
              quotaGroup = subQuota;
              quotaGroup.setGroupName(groupName);
            }
            subQuota.setParentId(quotaGroup.getLevel());

            survey.updateQuota(subQuota);
          } else if (-1 < subQuota.getParentId()) {
            survey.deleteQuota(subQuota.getQuotaId());
          }

          // Each touched non-null quota, including one just deleted, gets its counts refreshed;
          // the head is refreshed once more after the loop.
          if (subQuota != null) {
            survey.updateQuota(subQuota, true);
          }
        }
      }

      if (quotaGroup != null) {
        survey.updateQuota(quotaGroup, true);
      }

    } catch (PersistenceException e) {
      e.addMethodCallTrace("JsonQuota.storeQuotaGroups(): ");
      throw e;
    } catch (SurveySecurityException e) {
      e.addMethodCallTrace("JsonQuota.storeQuotaGroups(): ");
      throw e;
    } catch (LockException e) {
      e.addMethodCallTrace("JsonQuota.storeQuotaGroups(): ");
      throw e;
    }
  }

  /**
   * Walks up through parent quotas (getMinId, looked up with findQuota) and returns true when this
   * quota or any ancestor sits on questionNo. The walk ends at a parent id of 0 or when findQuota
   * gives null.
   */
  public static boolean isQuotaOnQuestion(QuestionGroup quota, int questionNo, SurveyProxy survey) {
    if (quota == null) {
      return false;
    }

    if (quota.getGroupSize() == questionNo) {
      return true;
    }

    if (quota.getMinId() == 0) {
      return false;
    }

    return isQuotaOnQuestion(survey.findQuota(quota.getMinId()), questionNo, survey);
  }

  /**
   * Checks only the top level of the list, not sub-quotas.
   */
  public static boolean containsQuestionQuota(QuestionGroupList quotaList, int questionNo) {
    if (quotaList == null) {
      return false;
    }

    for (int i = 0; i < quotaList.size(); i++) {
      QuestionGroup quota = quotaList.getGroup(i);
      if (quota.getGroupSize() == questionNo) {
        return true;
      }
    }

    return false;
  }

  /**
   * Counts the child slots for a quota on this question. A rating question gets one slot per level
   * from its start level to its top level, plus one slot at index 0 for "not applicable" whether
   * or not it is shown, so start 1 and level 5 give 6 slots. Question types other than rating,
   * multiple choice and dropdown give 0.
   */
  private static int getChoiceCount(Question question) {
    int choiceCount = 0;
    if (question instanceof QuestionRating) {
      QuestionRating q = (QuestionRating)question;
      choiceCount = q.getRatingLevel() - q.getRatingStartLevel() + 1; // Support Not Applicable
      choiceCount++;
    } else if (question instanceof QuestionMultiple) {
      QuestionMultiple q = (QuestionMultiple)question;
      choiceCount = q.getOptionCount();
    } else if (question instanceof QuestionDropdown) {
      QuestionDropdown q = (QuestionDropdown)question;
      choiceCount = q.getDropdown().getItems().size();
    }

    return choiceCount;
  }
}
