/*
 * Serves the admin Ajax calls that start, poll, list and stop background activities, and prints
 * each answer as a JSON result object straight to the response. Every handler takes the current
 * user from the request and reads its parameters with defaults. It then hands the work to
 * ActivityManager or SurveyManager2 and prints the result. The start handlers return the new
 * activityId. The client passes that id back to getActivityStatus to poll progress and to
 * stopTestActivity to end the activity. Status and stop lookups always pass the requesting user's
 * id along with the activity id.
 */
package com.bridalix.survey.view.admin;

import com.bridalix.survey.business.Activity;
import com.bridalix.survey.business.ActivityManager;
import com.bridalix.survey.business.ActivityStatus;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.activities.CounterActivity;
import com.bridalix.survey.business.activities.ErrorActivity;
import com.bridalix.survey.business.activities.RunUntilStoppedActivity;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.LongList;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.json.JsonUtil;
import com.bridalix.survey.view.util.Util;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class ActivityActionAjax extends AdminAjaxDispatchAction {
  
  protected static Logger log = 
    Logger.getLogger("com.bridalix.survey.view.admin.ActivityActionAjax");

  /**
   * Writes no response body on any path. A missing activityId falls back to 0, and the activity is
   * stopped only when a status lookup under the current user's id finds it.
   */
  public void stopTestActivity(ActionMapping actionMapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) {
    User2 user = ActionUtil.getUser(request);
    String type = Util.getRequestStringValue(request, "testActivityType", "counter");
    long activityId = Util.getRequestLongValue(request, "activityId", 0L);
    // This lookup is the only guard before stopping. Without it, stopActivityById would run for
    // whatever id the client sends, whether or not that user's lookup can find it.
    if (ActivityManager.STATUS_NOT_FOUND.equals(
        ActivityManager.getActivityStatus(activityId, user.getUserId()).getStatus())) {
      return;
    }
    ActivityManager.stopActivityById(activityId);
  }

  /**
   * Polling endpoint for one activity. It always returns status and percentComplete. Message
   * fields are added only for status "ERROR", and doneURL is added only when the activity has
   * finished and has a file.
   */
  public void getActivityStatus(ActionMapping actionMapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws IOException {
    User2 user = ActionUtil.getUser(request);
    PrintWriter out = response.getWriter();
    long activityId = Util.getRequestLongValue(request, "activityId", 0L);
    String language = ActionUtil.getUserLanguage(request);
    // Result code 0 means success in every handler here. startMoveFolderActivity answers 7 when
    // access is denied.
    JSONObject resultObject = JsonUtil.createResultObject(0, null, null);
    if (log.isDebugEnabled()) log.debug("ActivityActionAjax.getActivityStatus(): getting status for activity " + activityId);
    ActivityStatus status = ActivityManager.getActivityStatus(activityId, user.getUserId());
    resultObject.put("status", status.getStatus());
    if ("ERROR".equals(status.getStatus())) {
      resultObject.put("message", status.getMessage());
      resultObject.put("messageDetail", status.getMessageDetail());
    }
    resultObject.put("percentComplete", status.getPercentComplete());
    // Both conditions must hold. At 100 with a non-empty file the client gets doneURL. At 99, or
    // at 100 with a null or empty file, the key is left out entirely.
    if (100 <= status.getPercentComplete() && !Utilities.isNullOrEmpty(status.getFile())) {
      resultObject.put("doneURL", status.getFile());
    }
    out.print(resultObject.toJSONString());
  }

  /**
   * A missing "type" parameter passes null as the filter. Each returned activity becomes one JSON
   * object with the same eight keys, collected under "activities".
   */
  public void getActivityList(ActionMapping actionMapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws IOException {
    User2 user = ActionUtil.getUser(request);
    PrintWriter out = response.getWriter();
    String type = Util.getRequestStringValue(request, "type", null);
    String language = ActionUtil.getUserLanguage(request);
    JSONObject resultObject = JsonUtil.createResultObject(0, null, null);
    if (log.isDebugEnabled()) log.debug("ActivityActionAjax.getActivityList(): getting activity list for user " + user.getLogin());
    Activity activities[] = ActivityManager.getActivities(user.getUserId(), null, type);
    JSONArray activitiesArray = new JSONArray();
    if (null != user) {
      for (int i=0; i<activities.length; i++) {
        JSONObject obj = new JSONObject();
        obj.put("name", activities[i].getActivityName());
        obj.put("status", activities[i].getStatus());
        obj.put("percentComplete", activities[i].getPercentComplete());
        obj.put("startDate", activities[i].getStartDate());
        obj.put("completedDate", activities[i].getCompletedDate());
        obj.put("message", activities[i].getMessage());
        obj.put("messageDetail", activities[i].getMessageDetail());
        obj.put("file", activities[i].getFile());
        activitiesArray.add(obj);
      }
    }
    resultObject.put("activities", activitiesArray);
    out.print(resultObject.toJSONString());
  }
  
  /**
   * Access is checked before any parameter is read. A denied user gets code 7 with the localized
   * global.noAccess message, and no activity is created.
   */
  public void startMoveFolderActivity(ActionMapping actionMapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws IOException {
    User2 user = ActionUtil.getUser(request);
    PrintWriter out = response.getWriter();
    // The language here comes from the user's stored preferences, not from
    // ActionUtil.getUserLanguage as in the other handlers.
    String language = user.getPreferences().getLanguage();
    
    if (!hasMoveFolderAccess(user)) {
      String msg = Utilities.getMessage("global.noAccess", language);
      out.print(JsonUtil.createResultObject(7, msg, null).toJSONString());
      return;
    }
    
    // "folders" and "surveys" may each be repeated. Every value is parsed with a comma separator,
    // so one value can carry several ids.
    String[] selectedFolderIds = request.getParameterValues("folders");
    String[] selectedSurveyIds = request.getParameterValues("surveys");
    LongList folderIds = new LongList();
    LongList surveyIds = new LongList();
    folderIds.addAllParsed(selectedFolderIds, ",");
    surveyIds.addAllParsed(selectedSurveyIds, ",");
    
    // A missing folderId or targetFolderId falls back to 0.
    long currFolderId = Util.getRequestLongValue(request, "folderId", 0L);
    long targetFolderId = Util.getRequestLongValue(request, "targetFolderId", 0L);
    boolean keepPermissions = Util.getRequestBooleanValue(request, "keepPermissions");
    
    // The raw parameter arrays are logged, not the parsed id lists.
    log.info(getLogStartText(user) + "moving folders [" + Utilities.join(selectedFolderIds, ",")
        + "] and surveys [" + Utilities.join(selectedSurveyIds, ",") + "] to folder " + targetFolderId
        + ", keep permissions: " + keepPermissions + ". Current folder: " + currFolderId);
    // Only the activity id is returned. The client polls getActivityStatus with it to follow the
    // move.
    long activityId = SurveyManager2.moveFoldersAndSurveys(user, currFolderId,
        surveyIds, folderIds, targetFolderId, keepPermissions);
    JSONObject resultObject = JsonUtil.createResultObject(0, null, null);
    if (log.isDebugEnabled()) log.debug("ActivityActionAjax.startMoveFolderActivity(): activity created: " + activityId);
    resultObject.put("activityId", activityId);
    out.print(resultObject.toJSONString());
  }
  
  /**
   * The "type" parameter defaults to "counter". Only "counter", "runUntilStopped" and "error"
   * assign an activity, and the three tests are distinct, so at most one of them matches.
   */
  public void startTestActivity(ActionMapping actionMapping, ActionForm form,
      HttpServletRequest request, HttpServletResponse response) throws IOException {
    User2 user = ActionUtil.getUser(request);
    String type = Util.getRequestStringValue(request, "type", "counter");
    long activityId = 0L;
    Activity activity = null;
    // create a test activity
    if ("counter".equals(type)) {
      activity = new CounterActivity();
      activity.setActivityName("Test counter activity");
    }
    if ("runUntilStopped".equals(type)) {
      activity = new RunUntilStoppedActivity();
      activity.setActivityName("Run until stopped activity");
    }
    if ("error".equals(type)) {
      activity = new ErrorActivity();
      activity.setActivityName("Error simulation activity");
    }
    // Start date, owner and the fixed parameters "none" are set the same way whichever test type
    // was built. Only then is the activity registered and its id returned.
    activity.setStartDate(TimeUtil.getLongTime());
    activity.setUserId(user.getUserId());
    activity.setParameters("none");
    activityId = ActivityManager.createActivity(activity, true);
    JSONObject resultObject = JsonUtil.createResultObject(0, null, null);
    if (log.isDebugEnabled()) log.debug("ActivityActionAjax.startTestActivity(): created test activity " + activityId);
    resultObject.put("activityId", activityId);
    response.getWriter().print(resultObject.toJSONString());
  }
  
}
