package com.bridalix.chart;

import java.awt.Color;
import java.awt.Point;
import java.awt.Rectangle;

/**
 *	A graph bar chart class.
 */
public class BarChart extends Chart 
{

  public final static int  TYPE_SINGLE = 0;
  public final static int  TYPE_GROUPED = 1;
  public final static int  TYPE_STACKED = 2;	

  public final static int  SHAPE_FLAT = 0;
  public final static int  SHAPE_ROUND = 1;

  private Color[] sampleColors; 
  private boolean gradient; 
  private boolean labelsVisible; 
  private Color highlightColor; 
  private boolean shadow;
  private double barWidth;
  private int barType;
  private int barShape;
  

  /** Creates a new instance of BarChart with 1 series and 100.0 max value. */
  public BarChart() 
  {
    this(1);  
  }
  
  /** Creates a new instance of BarChart with sampleCount samples and 100.0 max value. */
  public BarChart(int sampleCount) 
  {
    this(sampleCount, 100.0);  
  } 

   
  /** Creates a new instance of BarChart with sampleCount samples and (max,min) value range. */
  public BarChart(int sampleCount, double max) 
  {
    this(sampleCount, max, 0.0);  
  }
    
  
  /** Creates a new instance of BarChart with sampleCount samples and (max,min) value range. */
  public BarChart(int sampleCount, double max, double min) 
  {
    this(1, sampleCount, max, min);	
  }

   
  /** Creates a new instance of BarChart with seriesCount series and sampleCount samples and (max,min) value range. */
  public BarChart(int seriesCount, int sampleCount, double max, double min) 
  {
    super(sampleCount);
    // barBounds() casts renderer to LineChart, so renderer must remain a LineChart.
    renderer = new LineChart(this);    
    chartType = "bar";
    // Sized from the constructor's sampleCount. prepare() later resizes it to the series sample
    // count.
    sampleColors = new Color[sampleCount];

    // Auto-repaint stays off while the fields below are set, so each setter does not trigger its
    // own repaint. It is turned back on at the end.
    setAutoRepaint(false);
    setSeriesCount(seriesCount);
    axis.setMax(0, max);
    axis.setMin(0, min);
    axis.setCurrentMax(0, max);
    axis.setCurrentMin(0, min);
    gradient = false;
    orientation = 1;
    horizontalOrientation = 1;
    verticalOrientation = 1;
    labelsVisible = true;
    shadow = false;
    barWidth =  0.4;
    barType = TYPE_SINGLE;
    flipped = false;
    highlightColor = null;
    autoRange = false;
    setAutoRepaint(true); 
  }

  
  /** Resets chart state back to initial. */
  @Override
  public void reset()
  {
    super.reset();		
    gradient = false;
    verticalOrientation = 1;
    horizontalOrientation = 1;
    orientation = 1;
    labelsVisible = true;
    shadow = false;
    barWidth = 0.4;
    barType = TYPE_SINGLE;
    flipped = false;
    highlightColor = null;
    autoRange = false;
  }
  

  @Override
  protected double getMaxValue(int alignment)
  {
    // Only grouped bars whose series 0 uses this alignment go on to the per-sample sums. Every
    // other case keeps the inherited maximum.
    if (barType != TYPE_GROUPED || getSeriesAlignment(0) != alignment) return super.getMaxValue(alignment);
    
    double max = super.getMaxValue(alignment);
    int sc = getDataSampleCount();
    int pc = getSeriesCount();

    // We need to take maximums - summarized values of each sample
    for (int i=0; i<sc; i++)
    {
      double sum = 0;
      for (int j=0; j<pc; j++)
      {
        DataPoint dp = getDataPoint(j, i);
        // Only positive values add to the sum, so negative bars cannot pull the top of the range
        // down. For example, 30, 50 and -10 in one sample give 80.
        if ((dp == null) || (dp.value == null) || dp.value.isNaN() || (dp.value <= 0)) continue;
        sum += dp.value;
      }
      max = Math.max(max, sum); 
    }
    
    return max;
  }

    
  @Override
  protected double getMinValue(int alignment)
  {
    // Grouped and stacked bars both use per-sample sums here, and this check does not look at the
    // alignment.
    if (barType == TYPE_SINGLE) return super.getMinValue(alignment);
    
    // Handle grouped or stacked
    double min = super.getMinValue(alignment);
    int sc = getDataSampleCount();
    int pc = getSeriesCount();

    // We need to take minimums - summarized values of each sample
    for (int i=0; i<sc; i++)
    {
      double sum = 0;
      for (int j=0; j<pc; j++)
      {
        DataPoint dp = getDataPoint(j, i);
        // Only negative values add to the sum. For example, -20, -5 and 40 in one sample give -25,
        // which lowers min when it is below the inherited minimum.
        if ((dp == null) || (dp.value == null) || dp.value.isNaN() || (dp.value >= 0)) continue;
        sum += dp.value;
      }
      min = Math.min(min, sum); 
    }
    return min;
  }


  /**
   * Returns the index of the bar sample at the given coordinate (x, or y for horizontal bars), by
   * the equal sample slots the bars were last drawn in.
   */
  public int indexAt(double iPix)
  {
    Rectangle area = renderer.chartArea;
    double slot = (isHorizontal() ? area.height : area.width) / (double) getSampleCount();
    return (int) Math.floor((iPix - (isHorizontal() ? area.y : area.x)) / slot);
  }

    
  /** Sets the gradient flag on/off. */
  public void setGradient(boolean gradient) 
  {
    if (gradient != this.gradient) 
    {
      this.gradient = gradient;
      dirty = true;
      requestUpdate();
    }
  }
 

  /** Returns true if the gradients toggle is set. */
  public boolean getGradient()
  {
    return gradient;
  }


  /** Sets the label texts for samples  */
  public void setLabels(String[] labels)
  {
    this.labels = labels;
    dirty = true;
    dirtyLabels = true;
    dirtyLayout = true;
    requestUpdate();
  }


  /** Returns the sample labels, or the default sample labels if none have been set. */  
  public String[] getLabels()
  {
  	if (labels != null) return labels;
  	return getDefaultSampleLabels();
  }


  /** Sets the legend visibility. */
  public void setLegendVisible(boolean vis)
  {
    this.legendVisible = vis;
    dirty = true;
    dirtyLabels = true;
    dirtyLayout = true;
    requestUpdate();
  }


  /** Returns the legend visibility status. */
  public boolean getLegendVisible()
  {
    return legendVisible;
  }


  /** Sets a particular sample color.
    * @param sampleIndex bar index
    * @param color bar color
    * @throws IllegalArgumentException on negative index
    */
  synchronized public void setSampleColor(int sampleIndex, Color color) 
  {
    // A negative index comes out as IllegalArgumentException rather than an array exception. An
    // index past the end grows the array, so colors can be given before the samples.
    if (sampleIndex < 0) throw new IllegalArgumentException("Invalid sample index: " + sampleIndex);
    if (sampleIndex >= sampleColors.length)
    {
      Color[] ary = new Color[sampleIndex + 1];
      System.arraycopy(sampleColors, 0, ary, 0, sampleColors.length);
      sampleColors = ary;
    }
    sampleColors[sampleIndex] = color; 
    requestUpdate();
  }


  /** Returns the particular sample color or null if none has been set. */
  public Color getSampleColor(int sampleIndex) 
  {
    // Returns null while labels is null, even when a color has been stored. It also returns null
    // for indexes at or past the array length.
    if ((labels != null) && (sampleIndex < sampleColors.length)) return sampleColors[sampleIndex];
	  return null;
  }


  /** Sets the sample labels visibility on/off. */
  public void setLabelsVisible(boolean vis)
  {
    if (labelsVisible != vis)
    {
      labelsVisible = vis;
      dirty = true;
      requestUpdate();
    }
  }

  
  /** Returns the sample labels visibility status. */
  public boolean getLabelsVisible()
  {
    return labelsVisible;
  }


  /** Sets the highlight color. */
  public void setHighlightColor(Color highlightColor)
  {
    // This compares references, so an equal but distinct Color object still marks the chart dirty.
    if (highlightColor != this.highlightColor)
    {
      this.highlightColor = highlightColor;
      dirty = true;
      requestUpdate();
    }
  }


  /** Returns the highlight color. */
  public Color getHighlightColor()
  {
    return highlightColor;
  }


  /** Sets number of samples */
  public void setSampleCount(int count)
  {
    super.setSampleCount(count);
    dirty = true;
    dirtyLabels = true;
    dirtyLayout = true;    
    requestUpdate();	
  }
  

  /** Returns the sample count */
  public int getSampleCount()
  {
    return super.getSampleCount();
  }
 

  /** Sets the bar layout type
    * @throws IllegalArgumentException on invalid type
    */
  public void setBarType(int type)
  {
    // Setting the current type returns early, before validation and without an update.
    if (type == barType) return;
    if ((type != TYPE_SINGLE) && (type != TYPE_GROUPED) && (type != TYPE_STACKED)) 
      throw new IllegalArgumentException("Invalid bar type: " + type);

    barType = type;
    dirty = true;
    dirtyLayout = true;
    requestUpdate();
  }


  /** Returns the bar layout type */
  public int getBarType()
  {
    return barType;
  }


  /** Sets the bar shape
    * @throws IllegalArgumentException on invalid shape
    */
  public void setBarShape(int shape)
  {
    // barShape is never assigned in the constructors or reset(). It starts as SHAPE_FLAT (0) and
    // keeps its value across reset().
    if (shape == barShape) return;
    if ((shape != SHAPE_FLAT) && (shape != SHAPE_ROUND)) 
      throw new IllegalArgumentException("Invalid bar shape: " + shape);

    barShape = shape;
    dirty = true;
    dirtyLayout = true;
    requestUpdate();
  }


  /** Returns the bar shape. */
  public int getBarShape()
  {
    return barShape;
  }


  /** Sets the shadow visibility on/off. */
  public void setShadow(boolean vis)
  {
     if (vis == shadow) return;
     shadow = vis;
    dirty = true;
    requestUpdate();	
  }
  

  /** Returns the shadow visibility status. */  
  public boolean getShadow()
  {
  	return shadow;
  }

  
  /** Sets the bar width. Values from 0.0 to 1.0. */
  public void setBarWidth(double width)
  {
    // The comparison uses the unclamped value. setBarWidth(1.5) stores 1.0, and calling it again
    // with 1.5 repeats the update.
    if (width == barWidth) return;
    barWidth =  Math.min(1.0, Math.max(0.0, width));
    dirty = true;   
    dirtyLayout = true;
    requestUpdate();	    
  }


  /** Returns the bar width. */
  public double getBarWidth()
  {
    return barWidth;  	
  }


  /** Returns the particular sample bounds in screen coordinates for the specified series. */
  public java.awt.Rectangle barBounds(int serNo, int sampleIndex)
  {
    return ((LineChart)renderer).getBarBounds(serNo, sampleIndex);    
  }


  /** Sets the flipped state of the bars. */
  @Override
  public void setFlipped(boolean flip)
  {
    if (flip == flipped) return;
    flipped = flip;
    dirty = true;
    dirtyLabels = true;
    dirtyLayout = true;
    requestUpdate();   	
  }


  @Override
  public boolean isFlipped()
  {
    return flipped;
  }


  /** Returns the value axis labels */
  @Override
  public String[] getValueAxisLabels()
  {
    String[] labels = super.getValueAxisLabels();
    if (labels != null) return labels;
    
    // Series labels are used for several series, grouped bars or flipped bars. Otherwise the
    // default sample labels are used.
    if ((getSeriesCount() > 1) || (barType == TYPE_GROUPED) || flipped) return getSeriesLabels();
    return getDefaultSampleLabels();
  } 
  
  
  /** Called internally when needed as preparation for internal calculations. */
  @Override
  protected void prepare()
  {
    super.prepare();
    renderer.prepare();

    // Let's expand or shrink the sample colors array too...
    int pc = getDataSampleCount();
  	// Keeps sampleColors in step with the series sample count. The first min(old, new) colors are
  	// kept: shrinking from 5 to 3 keeps 3, and growing from 3 to 5 adds 2 nulls.
  	if (pc != sampleColors.length)
  	{
  		dirty = true;
  		Color[] ary = new Color[pc];
  		int minPc = Math.min(pc, sampleColors.length);  		
  		System.arraycopy(sampleColors, 0, ary, 0, minPc);
  		sampleColors = ary;
    }
  }


    @Override
    public DataPoint getDataPointAt(java.awt.Point pt)
    {
     return renderer.getDataPointAt(pt);
    }


}
