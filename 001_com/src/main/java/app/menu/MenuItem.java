package app.menu;

import com.bridalix.survey.bean.LinkBean;
import strings.StringTable;

/**
 * An item of a menu.
 */
public class MenuItem implements Cloneable
{
  /**
   * TYPE_TEXT is 0, the default of type, so a new item is a text item.
   */
  public static final int TYPE_TEXT = 0;

  public static final int TYPE_LINK = 1;

  private long id;

  /**
   * The link of this item; can only be replaced on items of type TYPE_LINK.
   */
  private LinkBean link = new LinkBean();

  private String label;

  /**
   * Defaults to 0, which Menu.addItem replaces with the last item's level.
   */
  private int level;

  private int type;

  private String sectionName;
  private long order;

  /**
   * Protected constructor; use Menu.createItem() to create items.
   */
  protected MenuItem()
  {}

  /**
   * Returns the id.
   * 
   * @return the id
   */
  public long getId()
  {
    return id;
  }

  /**
   * Returns the link.
   * 
   * @return the linkBean
   */
  public LinkBean getLink()
  {
    return link;
  }

  /**
   * Returns the display label.
   * 
   * @return the label
   */
  public String getLabel()
  {
    return label;
  }

  /**
   * Returns the menu element type, one of TYPE_TEXT or TYPE_LINK.
   * 
   * @return the type
   */
  public int getType()
  {
    return type;
  }

  /**
   * Returns the depth level of the item.
   * 
   * @return the level
   */
  public int getLevel()
  {
    return level;
  }

  /**
   * Sets the id.
   * 
   * @param id the id
   */
  public void setId(long id)
  {
    this.id = id;
  }

  /**
   * Sets the link; allowed only for items of type TYPE_LINK.
   * 
   * @param linkBean the linkBean to set
   */
  public void setLink(LinkBean linkBean) throws IllegalArgumentException
  {
    // Call setType(TYPE_LINK) first. A new item is TYPE_TEXT and rejects a link.
    if (type != TYPE_LINK)
      throw new IllegalArgumentException(StringTable.getString(79401));

    link = linkBean;
  }

  /**
   * Sets the display label; allowed only for items of type TYPE_TEXT or TYPE_LINK.
   * 
   * @param label the label to set
   */
  public void setLabel(String label)
  {
    // Any type other than TYPE_TEXT or TYPE_LINK makes the label impossible to set.
    if (type != TYPE_TEXT && type != TYPE_LINK)
      throw new IllegalArgumentException(StringTable.getString(79362));

    this.label = label;
  }

  /**
   * Sets the menu element type.
   * 
   * @param type the type
   */
  public void setType(int type)
  {
    // The value is not checked and the link is not touched, so switching to TYPE_TEXT keeps an
    // existing link.
    this.type = type;
  }

  /**
   * Sets the depth level of the item.
   * 
   * @param level the level
   */
  public void setLevel(int level)
  {
    this.level = level;
  }

  /**
   * Clones this MenuItem together with its link.
   */
  public Object clone() throws CloneNotSupportedException
  {
    // super.clone copies id, level, type and order, and shares the label and section name strings.
    MenuItem other = (MenuItem) super.clone();
    // The link is cloned so the copy can change it apart from the original. This requires the link
    // to be non-null.
    other.link = (LinkBean) getLink().clone();

    return other;
  }

  /**
   * @return the sectionName
   */
  public String getSectionName()
  {
    return sectionName;
  }

  /**
   * @param sectionName the sectionName to set
   */
  public void setSectionName(String sectionName)
  {
    this.sectionName = sectionName;
  }

  /**
   * @return the order
   */
  public long getOrder()
  {
    return order;
  }

  /**
   * @param order the order to set
   */
  public void setOrder(long order)
  {
    this.order = order;
  }
}
