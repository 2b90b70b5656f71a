/*
 * Holds the display settings for one chart: three string maps (general, label and value
 * attributes), a flag bit set, plugin names, a decimal count, and a data set with an items array
 * of the same length. The maps are created lazily by the put methods, so the getters return a new
 * empty map when one was never set. loadAttributes and loadDefaultAttributes fill all three maps
 * at once, either from a caller's map split by key prefix or from fixed defaults. parseFlags turns
 * a bracketed token string into flag bits and plugin names. clone gives each copy its own
 * collections and resets its id.
 */
package app.report;

import app.strings.StringTable;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.util.IntList;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.StringList;
import com.bridalix.survey.util.StringMap;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.StringTokenizer;

public class ChartAttributes
    implements Cloneable
{
  private static final Logger log = Logger.getLogger(StringTable.get(184930));
  /**
   * ReportJob uses TYPE_CLONE as a flag index passed to setFlag.
   */
  public final static int TYPE_PARSE_INT = 1;
  public final static int TYPE_APPEND = 2;
  public final static int TYPE_NEXT_TOKEN = 2;
  public final static int TYPE_GET_LOGGER = 3;
  public final static int TYPE_ITERATOR = 4;
  public final static int TYPE_LENGTH = 5;
  public final static int TYPE_KEY_SET = 6;
  public final static int TYPE_HAS_NEXT = 7;
  public final static int TYPE_CLONE = 8;
  public final static int TYPE_EQUALS = 9;
  public final static int TYPE_NEXT = 10;
  public final static int TYPE_HAS_MORE_TOKENS = 11;
  public final static int TYPE_GET = 12;
  public final static int TYPE_SET = 200;
  public final static int TYPE_SIZE = 300;
  public final static int TYPE_SUBSTRING = 500;
  public final static int TYPE_STARTS_WITH = 600;
  public final static int TYPE_ADD = -1;

  /**
   * Only decimals, plugins and enabled are set here; flags comes from its field initializer, and
   * the three attribute maps, dataSet and items stay null until set or loaded.
   */
  public ChartAttributes()
  {
    decimals = 2;
    plugins = null;
    enabled = false;
  }

  /**
   * super.clone copies every field by reference, so each non-null collection is then swapped for
   * its own clone; without this, edits to the copy's maps, flags or plugins would change the
   * original.
   */
  protected Object clone()
  throws CloneNotSupportedException
  {
    ChartAttributes ca = (ChartAttributes) super.clone();

    ca.flags = (BitSet) this.flags.clone();

    if (this.attributes != null)
    {
      ca.attributes = (StringMap) this.attributes.clone();
    }

    if (this.labelAttributes != null)
    {
      ca.labelAttributes = (StringMap) this.labelAttributes.clone();
    }

    if (this.valueAttributes != null)
    {
      ca.valueAttributes = (StringMap) this.valueAttributes.clone();
    }

    if (this.dataSet != null)
    {
      ca.dataSet = (IntList) this.dataSet.clone();
      // The copy gets a fresh items array of the same length with every slot null, so ChartItem
      // entries are not carried over and must be set again.
      ca.items = new ChartItem[this.dataSet.size()];
    }

    if (this.plugins != null)
    {
      ca.plugins = (StringList) this.plugins.clone();
    }

    // The copy starts with id 0 rather than the original's id until setId is called.
    ca.id = 0;

    return ca;
  }

  /**
   * Chains to the no-argument constructor so the defaults above apply before the id is stored.
   */
  public ChartAttributes(long id)
  {
    this();
    this.id = id;
  }

  public void setVisible(boolean on)
  {
    visible = on;
  }

  public void setWarning(String warning)
  {
    this.warning = warning;
  }

  public void setAttributes(StringMap map)
  {
    attributes = map;
  }

  public void setLabelAttributes(StringMap map)
  {
    labelAttributes = map;
  }

  public void setValueAttributes(StringMap map)
  {
    valueAttributes = map;
  }

  /**
   * When no label map exists, the returned empty map is not stored, so entries put into it are
   * lost; putLabelAttribute keeps them.
   */
  public StringMap getLabelAttributes()
  {
    if (labelAttributes == null)
    {
      return new StringMap();
    }

    return labelAttributes;
  }

  public StringMap getValueAttributes()
  {
    if (valueAttributes == null)
    {
      return new StringMap();
    }

    return valueAttributes;
  }

  /**
   * Only the general attribute map is checked; label and value attributes are ignored, and a map
   * emptied by clearAttributes counts as empty.
   */
  public boolean isEmpty()
  {
    if (attributes == null || attributes.size() == 0)
    {
      return true;
    }

    return false;
  }

  public void setChartType(String chartType)
  {
    this.chartType = chartType;
  }

  public void setChartTitle(String chartTitle)
  {
    this.chartTitle = chartTitle;
  }

  public void setDecimals(int decimals)
  {
    this.decimals = decimals;
  }

  public void setPlugins(StringList plugins)
  {
    this.plugins = plugins;
  }

  /**
   * dataSet must be non-null because its size is read; any earlier items are discarded and every
   * slot of the new array starts null.
   */
  public void setDataSet(IntList dataSet)
  {
    this.dataSet = dataSet;
    items = new ChartItem[dataSet.size()];
  }

  /**
   * A null items array or an index outside 0..size-1 surfaces as IllegalArgumentException carrying
   * the original exception's text.
   */
  protected void setItem(int index, ChartItem item)
  throws IllegalArgumentException
  {
    try
    {
      items[index] = item;
    } catch (Exception e)
    {
      throw new IllegalArgumentException(StringTable.get(185378) + e.toString());
    }
  }

  public void setId(long id)
  {
    this.id = id;
  }

  /**
   * The BitSet grows as needed for large indexes; a negative index throws
   * IndexOutOfBoundsException.
   */
  public void setFlag(int index, boolean flag)
  {
    flags.set(index, flag);
  }

  /**
   * The given BitSet is stored by reference, so later changes by the caller show up here.
   */
  public void setFlags(BitSet flags)
  {
    this.flags = flags;
  }


  /**
   * Previous flags are discarded, but plugins found here are appended to any existing plugin list.
   * Numeric tokens set that bit, for example inner tokens "1" and "3" set bits 1 and 3;
   * non-numeric tokens naming a registered plugin are added to plugins, and any other token is
   * logged and skipped. The string must have at least two characters, and a negative number throws
   * from BitSet.set, since only NumberFormatException is caught.
   */
  public void parseFlags(String flagString)
  {
    flags = new BitSet();
    // Drops the first and last characters before tokenizing; a two-character input leaves nothing,
    // so no flags are set.
    flagString = flagString.substring(1, flagString.length() - 1);
    StringTokenizer st = new StringTokenizer(flagString, StringTable.get(91943));
    while (st.hasMoreTokens())
    {
      String token = st.nextToken();
      
      try
      {
        int flagIndex = Integer.parseInt(token);
        flags.set(flagIndex);
      }
      catch (NumberFormatException nfe)
      {
        // Non-numeric tokens may name a plugin
        if (PluginManager.getPlugin(token) != null)
        {
          if (plugins == null)
          {
            plugins = new StringList();
          }
          plugins.add(token);
          continue;
        }

        log.warn(StringTable.get(185256) + token + StringTable.get(185325));
      }
    }
  }

  public void setReversed(boolean reversed)
  {
    this.reversed = reversed;
  }

  public boolean isVisible()
  {
    return visible;
  }

  public String getWarning()
  {
    return warning;
  }

  public String getAttribute(String key)
  {
    if (attributes != null)
    {
      return attributes.get(key);
    }
    else
    {
      return null;
    }
  }

  /**
   * Determine if the attribute represented by key has the flag value.
   *
   * @param key a <code>String</code> value
   * @return a <code>boolean</code> value
   */
  public boolean isAttributeTrue(String key)
  {
    if (attributes != null)
    {
      String value = attributes.get(key);
      if (value != null)
      {
        // An attribute counts as true only on exact, case-sensitive equality with that table
        // string; a missing map or key gives false.
        return value.equals(StringTable.get(71044));
      }
    }

    return false;
  }

  /**
   * As with the label map, an empty map returned here is not stored.
   */
  public StringMap getAttributes()
  {
    if (attributes == null)
    {
      return new StringMap();
    }
    else
    {
      return attributes;
    }
  }

  public String getChartType()
  {
    return chartType;
  }

  public String getChartTitle()
  {
    return chartTitle;
  }

  public int getDecimals()
  {
    return decimals;
  }

  /**
   * Null until setPlugins is called or parseFlags finds a plugin token.
   */
  public StringList getPlugins()
  {
    return plugins;
  }

  public IntList getDataSet()
  {
    return dataSet;
  }

  /**
   * Returns null when no data set was given; once one exists, an out-of-range index throws
   * IllegalArgumentException instead.
   */
  public ChartItem getItem(int index)
  throws IllegalArgumentException
  {
    if (items == null)
    {
      return null;
    }

    try
    {
      return items[index];
    }
    catch (Exception e)
    {
      throw new IllegalArgumentException(StringTable.get(185224) + e.toString());
    }
  }

  public long getId()
  {
    return id;
  }

  public boolean isFlagSet(int index)
  {
    return flags.get(index);
  }

  /**
   * Returns the live set, so changes by the caller alter this object's flags.
   */
  public BitSet getFlags()
  {
    return this.flags;
  }

  public boolean isReversed()
  {
    return reversed;
  }

  public void putAttribute(String key, String value)
  {
    if (attributes == null)
    {
      attributes = new StringMap();
    }

    attributes.put(key, value);
  }

  public void putLabelAttribute(String key, String value)
  {
    if (labelAttributes == null)
    {
      labelAttributes = new StringMap();
    }

    labelAttributes.put(key, value);
  }

  public void putValueAttribute(String key, String value)
  {
    if (valueAttributes == null)
    {
      valueAttributes = new StringMap();
    }

    valueAttributes.put(key, value);
  }

  public void removeValueAttribute(String key)
  {
    if (valueAttributes != null)
    {
      valueAttributes.remove(key);
    }
  }

  public void removeLabelAttribute(String key)
  {
    if (labelAttributes != null)
    {
      labelAttributes.remove(key);
    }
  }

  /**
   * Empties the map but keeps the instance, so later puts reuse it and isEmpty reports true.
   */
  public void clearAttributes()
  {
    if (attributes != null)
    {
      attributes.clear();
    }
  }

  public void clearLabelAttributes()
  {
    if (labelAttributes != null)
    {
      labelAttributes.clear();
    }
  }

  public void clearValueAttributes()
  {
    if (valueAttributes != null)
    {
      valueAttributes.clear();
    }
  }

  public void removeAttribute(String key)
  {
    if (attributes != null)
    {
      attributes.remove(key);
    }
  }
  
  /**
   * A non-null, non-empty map replaces all three maps; otherwise the defaults are loaded. Keys and
   * values must be Strings, and values must be non-null, since new String(value) is called on
   * each.
   */
  public void loadAttributes(HashMap attr)
  {
  	if (attr != null && attr.size() > 0)
  	{
      String key;
      String value;
      attributes = new StringMap();
      labelAttributes = new StringMap();
      valueAttributes = new StringMap();

      for (Iterator i = attr.keySet().iterator(); i.hasNext(); )
      {
        key = (String) i.next();
        value = (String) attr.get(key);

        if (key.startsWith(StringTable.get(185218)))
        {
          // The first two characters of the key are dropped before it is stored as a label
          // attribute; the value branch below does the same.
          labelAttributes.put(key.substring(2), new String(value));
        }
        else if (key.startsWith(StringTable.get(185221)))
        {
          valueAttributes.put(key.substring(2), new String(value));
        }
        else
        {
          attributes.put(new String(key), new String(value));
        }
      }
    }
  	else
  		this.loadDefaultAttributes();
  }

  /**
   * Always builds three new maps, so anything set earlier is lost; the label and value maps share
   * some keys, and several entries use the same table value that isAttributeTrue compares against.
   */
  public void loadDefaultAttributes()
  {
    attributes = new StringMap();
    labelAttributes = new StringMap();
    valueAttributes = new StringMap();

    attributes.put(StringTable.get(184956), StringTable.get(184972));
    attributes.put(StringTable.get(184976), StringTable.get(184991));
    attributes.put(StringTable.get(184995), StringTable.get(185014));
    labelAttributes.put(StringTable.get(185017), StringTable.get(71044));
    labelAttributes.put(StringTable.get(185026), StringTable.get(185034));
    labelAttributes.put(StringTable.get(185037), StringTable.get(71044));
    labelAttributes.put(StringTable.get(185049), StringTable.get(185062));
    labelAttributes.put(StringTable.get(185080), StringTable.get(185089));
    labelAttributes.put(StringTable.get(185093), StringTable.get(71044));
    labelAttributes.put(StringTable.get(185112), StringTable.get(185120));
    labelAttributes.put(StringTable.get(185128), StringTable.get(185139));
    valueAttributes.put(StringTable.get(185017), StringTable.get(71044));
    valueAttributes.put(StringTable.get(185145), StringTable.get(185151));
    valueAttributes.put(StringTable.get(185154), StringTable.get(185160));
    valueAttributes.put(StringTable.get(185164), StringTable.get(71044));
    valueAttributes.put(StringTable.get(185173), StringTable.get(185184));
    valueAttributes.put(StringTable.get(185202), StringTable.get(71398));
    valueAttributes.put(StringTable.get(185128), StringTable.get(185139));
  }

  public boolean isEnabled()
  {
    return enabled;
  }

  public void setEnabled(boolean enabled)
  {
    this.enabled = enabled;
  }

  private boolean visible;
  private boolean enabled;
  private String warning;
  private StringMap attributes;
  private StringMap labelAttributes;
  private StringMap valueAttributes;
  private String chartType;
  private String chartTitle;
  private int decimals;
  private StringList plugins;
  private IntList dataSet;
  private ChartItem[] items;
  private long id;
  private BitSet flags = new BitSet();
  private boolean reversed;
}
