/*
 * Holds ResourceBean objects in order in a raw ArrayList, with index-based add, replace and read,
 * iteration and in-place reversal; get casts each element back to ResourceBean.
 */
package app.menu;

import com.bridalix.survey.bean.ResourceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class ResourceBeanList
{
  private ArrayList beans = new ArrayList();

  public void add(ResourceBean bean)
  {
    beans.add(bean);
  }

  public void set(int index, ResourceBean bean)
  {
    beans.set(index, bean);
  }

  public ResourceBean get(int index)
  {
    return (ResourceBean) beans.get(index);
  }

  public boolean isEmpty()
  {
    return beans.isEmpty();
  }

  public int size()
  {
    return beans.size();
  }

  public Iterator iterator()
  {
    return beans.iterator();
  }

  public void reverse()
  {
    // Reverses the stored order, so later get(index) calls see the items back to front.
    Collections.reverse(beans);
  }
}
