package com.bridalix.chart;

import java.awt.Dimension;
import java.awt.Graphics;
import java.io.Serializable;

/** Chart element with an enabled flag, a label and margins. */
public class ChartElement implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible class changes.
	 */
	public final static long serialVersionUID = -694187893287951439L;

  public boolean  enabled;
  public String label;
  /** Whether the element shows its information (toggled by a click). */
  public boolean infoVisible;
  
  int  marginLeft;
  int  marginTop;
  int  marginRight;


  /**
   * This method is final and empty, so subclasses cannot override it and it draws nothing.
   */
  public final void render(Graphics g, Dimension compSize) {}

}
