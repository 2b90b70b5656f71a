/*
 * Holds the values of one option of a multiple option question: a label with an HTML-encoded copy,
 * an image name and URL, a data variable and two layout codes. All strings start empty.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.util.Utilities;

public class QuestionMultOptionBean {

  private String label = "";
  private String labelHTMLEncoded = "";
  private String imageName = "";
  private String imageUrl = "";
  private String dataVar = "";
  private int imageLayout;
  private int layout;


  public int getImageLayout() {
    return imageLayout;
  }

  public int getLayout() {
    return layout;
  }

  public String getLabel() {
    return label;
  }

  public String getImageName() {
    return imageName;
  }

  public String getImageUrl() {
    return imageUrl;
  }

  public void setImageName(String newImageName) {
    imageName = newImageName;
  }

  public void setImageUrl(String newImageUrl) {
    imageUrl = newImageUrl;
  }

  public void setImageLayout(int newImageLayout) {
    imageLayout = newImageLayout;
  }

  public void setLayout(int newLayout) {
    layout = newLayout;
  }

  public void setLabel(String newLabel) {
    label = newLabel;
  }


  /**
   * An option counts as empty only when both the label and the image URL are null or empty; the
   * image name, the data variable and the layouts are ignored.
   */
  public boolean isEmpty() {
    if (!Utilities.isNullOrEmpty(label) || !Utilities.isNullOrEmpty(imageUrl)) {
      return false;
    }
    return true;
  }


  public String getLabelHTMLEncoded() {
    return labelHTMLEncoded;
  }


  public void setLabelHTMLEncoded(String labelHTMLEncoded) {
    this.labelHTMLEncoded = labelHTMLEncoded;
  }


  public String getDataVar() {
    return dataVar;
  }


  public void setDataVar(String dataVar) {
    this.dataVar = dataVar;
  }

}
