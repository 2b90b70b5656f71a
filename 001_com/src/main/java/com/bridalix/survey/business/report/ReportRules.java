/*
 * Holds a labelled set of report rules: string maps for text, choice and number values, two maps
 * from string keys to TypedList rules, and a default rule. clone gives the copy its own string
 * maps and newly built rule maps in which each list is cloned, while label and defaultRule are
 * shared by reference. The getters return the stored maps themselves, so callers that edit them
 * change this instance. isEmpty reports whether any part holds content.
 */
package com.bridalix.survey.business.report;

import com.bridalix.util.TypedList;

import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * ReportRules
 */
public class ReportRules implements Cloneable
{
  public static final int TYPE_SINGLE = 1;
  public static final int TYPE_MULTIPLE = 2;
  public static final int TYPE_RANGE = 3;
  public static final int TYPE_MATRIX = 4;

  String label;
  StringMap textMap = new StringMap(); // name is String
  HashMap ruleMap; // name is String, value is TypedList
  StringMap choiceMap = new StringMap();
  HashMap answerRules; // name is String, value is TypedList
  StringMap numberMap = new StringMap();
  /**
   * isEmpty counts this as content only when it has at least one element.
   */
  TypedList defaultRule;

  public ReportRules()
  {
    answerRules = new HashMap();
    ruleMap = new HashMap();
  }

  @Override
  protected Object clone() throws CloneNotSupportedException
  {
    // super.clone copies every field by reference, so the clone shares defaultRule with this
    // instance until the maps below replace their copies.
    ReportRules rules = (ReportRules)super.clone();
    // the copies are kept by the clone while this instance keeps its own maps
    rules.textMap = (StringMap)textMap.clone();
    rules.choiceMap = (StringMap)choiceMap.clone();
    rules.numberMap = (StringMap)numberMap.clone();
    rules.answerRules = copyAnswerRules();
    rules.ruleMap = copyRuleMap();
    return rules;
  }

  public String getTextValue(String pkey)
  {
    return textMap.get(pkey);
  }

  public String getChoiceValue(String pkey)
  {
    return choiceMap.get(pkey);
  }

  public String getNumberValue(String pkey)
  {
    return numberMap.get(pkey);
  }

  public void setTextValue(String pkey, String value)
  {
    textMap.put(pkey, value);
  }

  public void setChoiceValue(String pkey, String value)
  {
    choiceMap.put(pkey, value);
  }

  public void setNumberValue(String pkey, String value)
  {
    numberMap.put(pkey, value);
  }

  public TypedList getRule(String pkey)
  {
    return (TypedList)ruleMap.get(pkey);
  }

  public HashMap getRuleMap()
  {
    return ruleMap;
  }

  public TypedList getAnswerRule(String pkey)
  {
    return (TypedList)answerRules.get(pkey);
  }

  public HashMap getAnswerRules()
  {
    return answerRules;
  }

  public void setRule(String pkey, TypedList target)
  {
    ruleMap.put(pkey, target);
  }

  public void setAnswerRule(String pkey, TypedList target)
  {
    answerRules.put(pkey, target);
  }

  /**
   * Builds a new map with the same keys, each rule list replaced by its clone, so adding or
   * removing entries on the copy leaves ruleMap as it is.
   */
  private HashMap copyRuleMap() throws CloneNotSupportedException
  {
    if(ruleMap == null)
      return null;

    HashMap clonedList = new HashMap(ruleMap.size());
    Set keys = ruleMap.keySet();
    for (Iterator iterator = keys.iterator(); iterator.hasNext();)
    {
      String o = (String)iterator.next();
      TypedList map = ((TypedList)ruleMap.get(o));
      TypedList clone = (TypedList)map.clone();
      clonedList.put("" + o, clone);
    }
    return clonedList;
  }

  /**
   * Same copy as copyRuleMap, applied to answerRules.
   */
  private HashMap copyAnswerRules() throws CloneNotSupportedException
  {
    // answer rules
    if(answerRules == null)
      return null;

    HashMap clonedList = new HashMap(answerRules.size());
    Set keys = answerRules.keySet();
    for (Iterator iterator = keys.iterator(); iterator.hasNext();)
    {
      String o = (String)iterator.next();
      TypedList map = ((TypedList)answerRules.get(o));
      TypedList clone = (TypedList)map.clone();
      clonedList.put("" + o, clone);
    }
    return clonedList;
  }

  public String getLabel()
  {
    return label;
  }

  public void setLabel(String label)
  {
    this.label = label;
  }

  public StringMap getTextMap()
  {
    return textMap;
  }

  public StringMap getChoiceMap()
  {
    return choiceMap;
  }

  public StringMap getNumberMap()
  {
    return numberMap;
  }

  /**
   * The map setters install the given object as is. A null installed here is treated as empty by
   * isEmpty.
   */
  public void setTextMap(StringMap textMap)
  {
    this.textMap = textMap;
  }

  public void setChoiceMap(StringMap choiceMap)
  {
    this.choiceMap = choiceMap;
  }

  public void setNumberMap(StringMap numberMap)
  {
    this.numberMap = numberMap;
  }

  public TypedList getDefaultRule()
  {
    return defaultRule;
  }

  public void setDefaultRule(TypedList defaultRule)
  {
    this.defaultRule = defaultRule;
  }

  /**
   * Returns false at the first piece of content found: a non-empty label, a default rule with
   * elements, a non-empty string value in any string map, or any non-null list in the two rule
   * maps. Keys whose values are null or empty do not count, so a map of only blank entries still
   * reads as empty. A rule list counts even when it has no elements.
   */
  public boolean isEmpty()
  {
    if(!Utilities.isNullOrEmpty(getLabel()))
      return false;

    if(getDefaultRule() != null && getDefaultRule().size() > 0)
      return false;

    if(textMap != null && textMap.size() > 0)
    {
      Set keys = textMap.keySet();
      for (Iterator iterator = keys.iterator(); iterator.hasNext();)
      {
        String o = (String)iterator.next();
        if(!Utilities.isNullOrEmpty(textMap.get(o)))
          return false;
      }
    }


    if(ruleMap != null && ruleMap.size() > 0)
    {
      Set keys = ruleMap.keySet();
      for (Iterator iterator = keys.iterator(); iterator.hasNext();)
      {
        String o = (String)iterator.next();
        if(((TypedList)ruleMap.get(o)) != null)
          return false;
      }
    }

    if(choiceMap != null && choiceMap.size() > 0)
    {
      Set keys = choiceMap.keySet();
      for (Iterator iterator = keys.iterator(); iterator.hasNext();)
      {
        String o = (String)iterator.next();
        if(!Utilities.isNullOrEmpty(choiceMap.get(o)))
          return false;
      }
    }

    if(answerRules != null && answerRules.size() > 0)
    {
      Set keys = answerRules.keySet();
      for (Iterator iterator = keys.iterator(); iterator.hasNext();)
      {
        String o = (String)iterator.next();
        if(((TypedList)answerRules.get(o)) != null)
          return false;
      }
    }

    if(numberMap != null && numberMap.size() > 0)
    {
      Set keys = numberMap.keySet();
      for (Iterator iterator = keys.iterator(); iterator.hasNext();)
      {
        String o = (String)iterator.next();
        if(!Utilities.isNullOrEmpty(numberMap.get(o)))
          return false;
      }
    }

    return true;
  }
}
