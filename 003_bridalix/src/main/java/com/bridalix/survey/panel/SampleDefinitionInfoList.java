/*
 * Read-only collection of SampleDefinitionInfo rows backed by an ArrayList; size and iterator come
 * from that list.
 */
package com.bridalix.survey.panel;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;

public class SampleDefinitionInfoList extends AbstractCollection {

  private ArrayList infos = new ArrayList();

  public SampleDefinitionInfoList() {
  }

  /**
   * AbstractCollection.add is not overridden and throws UnsupportedOperationException, so this is
   * the only way to add.
   */
  public void addInfo(SampleDefinitionInfo info) {
    infos.add(info);
  }

  public SampleDefinitionInfo getInfo(int i) {
    return (SampleDefinitionInfo) infos.get(i);
  }
  
  public Iterator iterator() {
    return infos.iterator();
  }
  
  public int size() {
    return infos.size();
  }

}
