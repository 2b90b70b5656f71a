package com.bridalix.survey.reportportal;

import com.bridalix.survey.bean.ResourceBean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * A list of ResourceBean objects.
 *
 */
public class ResourceBeanList {

    /**
     * Beans are kept in the order they were added.
     */
    private ArrayList beans;


    /**
     * Creates a new ResourceBeanList instance.
     */
    public ResourceBeanList() {
        this.beans = new ArrayList();
    }


    /**
     * Adds the bean to the end of the list.
     *
     * @param bean bean to be added to this list
     */
    public void addBean(ResourceBean bean) {
        beans.add(bean);
    }


    /**
     * Sets a bean to the specified index.
     *
     * @param index location where the item is set
     * @param bean bean object
     */
    public void setBean(int index, ResourceBean bean) {
        // The index must already exist (0..size()-1), because ArrayList.set does not grow the
        // list.
        beans.set(index, bean);
    }


    /**
     * Returns the bean at the specified index.
     *
     * @param index bean index
     * @return bean at the specified index
     */
    public ResourceBean getBean(int index) {
        return (ResourceBean) beans.get(index);
    }

    /**
     * Returns true if the list is empty.
     *
     * @return true if the list of empty
     */
    public boolean isEmpty() {
        return beans.isEmpty();
    }


    /**
     * Returns the size (number of beans) of the list.
     *
     * @return number of beans
     */
    public int size() {
        return beans.size();
    }


    /**
     * Iterates the backing list directly, so removing through the iterator changes this list.
     */
    public Iterator iterator() {
        return beans.iterator();
    }


    /**
     * Reorders the backing list in place, with no copy made.
     */
    public void reverse() {
        Collections.reverse(beans);
    }

}
