/*
 * Builds the standard JSON result envelope with a result code and an optional message and detail,
 * converts simple lists to JSON, and reads typed values from parsed JSON objects with a fallback
 * default. The readers return the default instead of throwing when a key is absent or holds the
 * wrong type. JsonQuota relies on those defaults, for example treating a quotaId that reads as 0
 * as a new quota.
 */
package com.bridalix.survey.view.json;

import com.bridalix.survey.bean.ResourceBean;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class JsonUtil {

  /**
   * Maps each resource id, as a string, to its name under resourceItemKey; a repeated id keeps its
   * first position but takes the last name. A null or empty list gives only the "no items"
   * message.
   */
  public static String resourceListToJson(String resourceItemKey,
      ArrayList resourceList, String listName) {

    JSONObject resultObj = createResultObject(JsonKeys.CODE_0, null, null);
    LinkedHashMap resourceMap = new LinkedHashMap();

    if (resourceList == null || resourceList.size() <= 0) {
      resultObj.put(JsonKeys.RESULT_MESSAGE_KEY, Utilities.getMessage("global.noItemsInList", listName));
    } else {
      for (int i = 0; i < resourceList.size(); i++) {
        ResourceBean rb = (ResourceBean)resourceList.get(i);
        resourceMap.put(rb.getResourceId() + "", rb.getResourceName());
      }

      resultObj.put(resourceItemKey, resourceMap);
    }

    return resultObj.toJSONString();
  }


  public static JSONArray booleanArrayToJson(boolean[] boolArray) {
    JSONArray array = new JSONArray();
    for (int i = 0; i < boolArray.length; i++) {
      array.add(new Boolean(boolArray[i]));
    }

    return array;
  }

  public static JSONObject createResultObject(int resultCode, String resultMessage, String resultDetail) {
    JSONObject resultObj = new JSONObject();

    resultObj.put(JsonKeys.RESULT_CODE_KEY, new Integer(resultCode));
    if (!Utilities.isNullOrEmpty(resultMessage)) {
      resultObj.put(JsonKeys.RESULT_MESSAGE_KEY, resultMessage);
    }
    if (!Utilities.isNullOrEmpty(resultDetail)) {
      resultObj.put(JsonKeys.RESULT_DETAIL_KEY, resultDetail);
    }

    return resultObj;
  }

  public static String createResultJsonString(int resultCode, String resultMessage, String resultDetail) {
    JSONObject _jObj = createResultObject(resultCode, resultMessage, resultDetail);

    if (_jObj == null) {
      return null;
    }

    return _jObj.toJSONString();
  }

  /**
   * Accepts integral numbers only: {"quotaId": 12} gives 12, while 12.5, 12.0 parsed as a decimal,
   * "12" or a missing key give the default.
   */
  public static long getLong(JSONObject jObj, String key, long defaultValue) {
    if (!(jObj.get(key) instanceof Number)) {
      return defaultValue;
    }

    Number n = (Number)jObj.get(key);
    if (n == null) {
      return defaultValue;
    }

    if ((n instanceof Double) || (n instanceof Float)) {
      return defaultValue;
    }

    return n.longValue();
  }

  /**
   * Unlike getLong and getInt, this accepts any Number, including an integer.
   */
  public static double getDouble(JSONObject jObj, String key, double defaultValue) {
    if (!(jObj.get(key) instanceof Number)) {
      return defaultValue;
    }

    Number n = (Number)jObj.get(key);
    if (n == null) {
      return defaultValue;
    }

    return n.doubleValue();
  }

  /**
   * Follows the same rules as getLong, and a value beyond int range is narrowed by intValue, so
   * 4294967297 gives 1.
   */
  public static int getInt(JSONObject jObj, String key, int defaultValue) {
    if (!(jObj.get(key) instanceof Number)) {
      return defaultValue;
    }

    Number n = (Number)jObj.get(key);
    if (n == null) {
      return defaultValue;
    }

    if ((n instanceof Double) || (n instanceof Float)) {
      return defaultValue;
    }

    return n.intValue();
  }

  /**
   * A value of any type other than String gives the default.
   */
  public static String getString(JSONObject jObj, String key, String defaultValue) {
    Object obj = jObj.get(key);
    if (obj == null) {
      return defaultValue;
    }

    if (!(obj instanceof String)) {
      return defaultValue;
    }

    return (String)obj;
  }

  /**
   * An absent key or a null value reads as false.
   */
  public static boolean getBoolean(JSONObject jObj, String key) {
    Boolean b = (Boolean)jObj.get(key);
    if (b != null) {
      return b.booleanValue();
    }

    return false;
  }
}
