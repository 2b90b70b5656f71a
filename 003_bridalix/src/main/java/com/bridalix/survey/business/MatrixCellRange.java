package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;

/**
 * This is an class to store range of matrix items.
 */

public class MatrixCellRange {
   protected static Logger log = Logger.getLogger("com.bridalix.survey.business.MatrixCellRange");

   private int startx, starty, endx, endy;

   public MatrixCellRange (int startx, int starty, int endx, int endy) {
      this.startx = startx;
      this.starty = starty;
      this.endx = endx;
      this.endy = endy;
   }

   public int getStartx() {
      return startx;
   }

   public int getStarty() {
      return starty;
   }

   public int getEndx() {
      return endx;
   }

   public int getEndy() {
      return endy;
   }

   /**
    * Checks whether the range include the specified coordinate.
    * @param x coordinate
    * @param y coordinate
    * @return true if range includes the coordiante
    */
   public boolean contains (int x, int y) {
      // Both ends are inclusive. For example, range (1,1,3,2) contains (3,2) but not (4,2). A
      // range whose start is past its end contains nothing.
      return startx <= x && x <= endx && starty <= y && y <= endy;
   }
}
