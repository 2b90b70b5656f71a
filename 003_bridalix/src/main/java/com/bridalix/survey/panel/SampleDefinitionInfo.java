/*
 * Summary row for one sample definition, holding its id, name, validity and panelist count, filled
 * through setters. getSampleDefinitionList returns these, and validateSampleDefinitions loads each
 * full definition by the id kept here.
 */
package com.bridalix.survey.panel;

public class SampleDefinitionInfo {
  
  private long sampleDefinitionId;
  private String name;
  private boolean valid;
  private int panelistCount;

  public SampleDefinitionInfo() {
  }

  public boolean isValid() {
    return valid;
  }

  public void setValid(boolean valid) {
    this.valid = valid;
  }

  public int getPanelistCount() {
    return panelistCount;
  }

  public void setPanelistCount(int panelistCount) {
    this.panelistCount = panelistCount;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public long getSampleDefinitionId() {
    return sampleDefinitionId;
  }

  public void setSampleDefinitionId(long id) {
    this.sampleDefinitionId = id;
  }

}
