/*
 * Holds a rectangle given by its start and end corners, plus a style string, and tests whether a
 * point falls inside it. It is Serializable, so instances can be written out with Java
 * serialization.
 */
package com.bridalix.survey.view.admin.report;

import java.io.Serializable;

public class ImageMapArea implements Serializable {

  private int startx, starty, endx, endy;
  private String style;

  public ImageMapArea(int startx, int starty, int endx, int endy) {
    this.startx = startx;
    this.starty = starty;
    this.endx = endx;
    this.endy = endy;
  }

  public void setStyle(String style) {
    this.style = style;
  }

  public String getStyle() {
    return style;
  }

  public void setStartx(int startx) {
    this.startx = startx;
  }

  public void setStarty(int starty) {
    this.starty = starty;
  }

  public void setEndx(int endx) {
    this.endx = endx;
  }

  public void setEndy(int endy) {
    this.endy = endy;
  }

  public int getStartx() {
    return this.startx;
  }

  public int getStarty() {
    return this.starty;
  }

  public int getEndx() {
    return this.endx;
  }

  public int getEndy() {
    return this.endy;
  }

  /**
   * Every edge is inclusive: for an area from (0,0) to (10,5), contains(10,5) is true and
   * contains(11,5) is false. The corners are never reordered, so if startx is greater than endx,
   * or starty greater than endy, no point is inside.
   */
  public boolean contains(int x, int y) {
    if (x >= startx && x <= endx && y >= starty && y <= endy) {
      return true;
    }
    return false;
  }
}
