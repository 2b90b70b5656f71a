/*
 * Holds one panel sample: a name, a type code, a size limit, a validity flag, an ordered list of
 * attribute conditions, and audit fields. SampleDefinitionManager fills the audit and panel fields
 * on create and update. It matches panelists against the conditions and writes back the validity
 * flag and the panelist count. clone yields an unsaved copy with its own conditions, which
 * copySampleDefinition then stores.
 */
package com.bridalix.survey.panel;

import java.util.ArrayList;

public class SampleDefinition implements Cloneable {
  
  /**
   * Values for sampleType; when sub-queries are unsupported, the manager accepts only
   * SAMPLE_TYPE_1.
   */
  public static final int SAMPLE_TYPE_1 = 1;
  public static final int SAMPLE_TYPE_2 = 2;
  public static final int SAMPLE_TYPE_3 = 3;
  public static final int SAMPLE_TYPE_4 = 4;
  public static final int SAMPLE_TYPE_5 = 5;
  public static final int SAMPLE_TYPE_6 = 6;

  private long sampleDefinitionId;
  private String name;
  /**
   * Zero or below means no limit: the manager then uses the full candidate list size, so 0 with 40
   * candidates caps at 40.
   */
  private int sampleSize = 0; 
  private int sampleType = SAMPLE_TYPE_1;
  
  /**
   * Starts true; the manager's updateValidity clears it when a condition refers to a removed
   * attribute or selection value.
   */
  private boolean valid = true;
  /**
   * Raw list expected to hold only PanelAttributeMapping; reads cast each element.
   */
  private ArrayList conditions = new ArrayList();
  private int panelistCount = 0;

  private long createdDate;
  private long createdBy;
  private long modifiedBy;
  private long modifiedDate;
  private long panelId;
  
  public SampleDefinition() {
    
  }

  public long getCreatedDate() {
    return createdDate;
  }

  public void setCreatedDate(long createdDate) {
    this.createdDate = createdDate;
  }

  public long getCreatedBy() {
    return createdBy;
  }

  public void setCreatedBy(long createdBy) {
    this.createdBy = createdBy;
  }

  public long getModifiedBy() {
    return modifiedBy;
  }

  public void setModifiedBy(long modifiedBy) {
    this.modifiedBy = modifiedBy;
  }

  public long getModifiedDate() {
    return modifiedDate;
  }

  public void setModifiedDate(long lastModifiedDate) {
    this.modifiedDate = lastModifiedDate;
  }

  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  public int getSampleSize() {
    return sampleSize;
  }

  public void setSampleSize(int sampleSize) {
    this.sampleSize = sampleSize;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public int getSampleType() {
    return sampleType;
  }

  public void setSampleType(int sampleType) {
    this.sampleType = sampleType;
  }
  
  /**
   * Builds a new array on each call, so reordering it leaves the list untouched, though its
   * elements are shared.
   */
  public PanelAttributeMapping[] getConditions() {
    return (PanelAttributeMapping[]) conditions.toArray(new PanelAttributeMapping[conditions.size()]);
  }
  
  /**
   * Throws IndexOutOfBoundsException when i is outside 0 to getConditionCount() - 1.
   */
  public PanelAttributeMapping getCondition(int i) {
    return (PanelAttributeMapping) conditions.get(i);
  }
  
  /**
   * Linear scan that returns the first condition with that attribute id, so a later duplicate is
   * never reached; returns null when none matches.
   */
  public PanelAttributeMapping findConditionByAttributeId(long id) {
    for (int i = 0; i < conditions.size(); i++) {
      PanelAttributeMapping condition = (PanelAttributeMapping) conditions.get(i);
      if (condition.getAttributeId() == id) {
        return condition;
      }
    }
    return null;
  }
  
  public void addCondition(PanelAttributeMapping condition) {
    conditions.add(condition);
  }
  
  /**
   * Stores the caller's list itself, so later changes the caller makes to it show up here.
   */
  public void setConditions(ArrayList list) {
    this.conditions = list;
  }

  public int getPanelistCount() {
    return panelistCount;
  }

  public void setPanelistCount(int panelistCnt) {
    this.panelistCount = panelistCnt;
  }

  public long getSampleDefinitionId() {
    return sampleDefinitionId;
  }

  public void setSampleDefinitionId(long sampleDefinitionId) {
    this.sampleDefinitionId = sampleDefinitionId;
  }

  public long getPanelId() {
    return panelId;
  }

  public void setPanelId(long panelId) {
    this.panelId = panelId;
  }
  
  @Override
  public Object clone() throws CloneNotSupportedException {
    SampleDefinition clone = (SampleDefinition) super.clone();
    // Resetting the id to 0 lets the copy pass createSampleDefinition, which rejects any id above
    // 0.
    clone.sampleDefinitionId = 0;
    // super.clone shares the list, so each condition is cloned into a new one; editing the copy
    // then leaves the original's conditions unchanged.
    ArrayList list = new ArrayList();
    for (int i = 0; i < this.conditions.size(); i++) {
      list.add((PanelAttributeMapping) ((PanelAttributeMapping) this.conditions.get(i)).clone());
    }
    clone.conditions = list;
    return clone;
  }

  public int getConditionCount() {
    return conditions.size();
  }
  
}
