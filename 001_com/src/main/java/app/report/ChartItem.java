package app.report;

import app.strings.StringTable;
import survey.model.Element2;
import survey.model.ItemList;

/**
 * Chart item with a name, display title, style, unit and format, plus optional parent and child
 * links to Element2 nodes.
 */
public class ChartItem
{
  /**
   * Leaves children null, so getChildren returns null and getChild throws IllegalArgumentException
   * until children are set.
   */
  protected ChartItem()
  {}

  
  /**
   * The name of the value that this ChartItem represents.
   */
  private String name;
  
  /**
   * The display name of this ChartItem.
   */
  private String title;

  /**
   * The styling of this ChartItem.
   */
  private ItemList style;

  /**
   * Gets the name of this chart item.
   *
   * @return a String value denoting the name of the value that this
   * ChartItem represents.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Sets the name of this chart item.
   *
   * @param name the name of this chart item.
   */
  public void setName(String name)
  {
    this.name = name;
  }

  /**
   * Gets the display title of this item.
   *
   * @return the title of this item, or null if none is set.
   */
  public String getTitle()
  {
     return title;
  }


  /**
   * Sets the display title of this item.
   *
   * @param loc_name the title of this item.
   */
  public void setTitle(String loc_name)
  {
     this.title = loc_name;
  }


  public ItemList getStyle()
  {
    return style;
  }

  /**
   * Sets the content style for this item.
   *
   * @param style the style list for this item.
   */
  public void setStyle(ItemList style)
  {
    this.style = style;
  }

  protected ChartItem(Element2 parent)
  {
    this.children = null;
    this.parent = parent;
  }

  protected ChartItem(Element2[] children, Element2 parent)
  {
    this.parent = parent;
    this.children = children;
  }

  /**
   * Stores the caller's array itself, so later changes to that array show through here.
   */
  public void setChildren(Element2[] c)
  {
    children = c;
  }

  /**
   * The array is never grown; a null array or an out-of-range position is rethrown as
   * IllegalArgumentException carrying the original message.
   */
  protected void setChild(int pos, Element2 element) throws IllegalArgumentException
  {
    try
    {
      children[pos] = element;
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(StringTable.get(185438) + e.toString());
    }
  }

  protected void setParent(Element2 parent)
  {
    this.parent = parent;
  }

  /**
   * Get the children for this element.
   * @return An array of child elements which are held by this element.
   */
  public Element2[] getChildren()
  {
    return children;
  }

  /**
   * Gets a specific child for this element if one exists.
   *
   * @param pos the position at which to fetch a child element from.
   * @return the Element at the requested position.
   * @throws IllegalArgumentException if the position requested does not exist.
   */
  public Element2 getChild(int pos) throws IllegalArgumentException
  {
    try
    {
      return children[pos];
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(StringTable.get(185410) + e.toString());
    }
  }

  /**
   * Gets the parent element for this element.
   *
   * @return an Element value representing the parent element.
   */
  public Element2 getParent()
  {
    return parent;
  }

  private Element2 parent;
  private Element2[] children;
  
  public String getUnit()
  {
    return unit;
  }
  public String getFormat()
  {
    return format;
  }
  public void setUnit(String ss)
  {
    unit = ss;
  }
  public void setFormat(String ss)
  {
    format = ss;
  }
  
  
  private String unit;
  private String format;
}
