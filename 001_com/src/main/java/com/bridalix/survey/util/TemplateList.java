/*
 * Items are kept in insertion order and can be reordered, replaced or reversed in place. findItem
 * matches labels ignoring case, and findDefault uses it with a fixed label. buildTemplates walks
 * the list in order and makes one bean per item, localizing title and subtitle into the user's
 * language.
 */
package com.bridalix.survey.util;

import strings.StringTable;

import com.bridalix.survey.bean.TemplateBean;
import com.bridalix.survey.business.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

/**
 * Ordered list of ChartSettings entries, which can be turned into TemplateBeans for a user.
 */
public class TemplateList
{
    private ArrayList items = new ArrayList();


    public void addItem(ChartSettings item)
    {
        this.items.add(item);
    }


    /**
     * Returns false without changing anything when index is negative, the item is absent or it
     * already sits at index.
     */
    public boolean moveItem(ChartSettings item, int index)
    {
        if (index < 0)
            return false;

        int pos = items.indexOf(item);
        if (pos < 0 || pos == index)
            return false;

        // Removing first shifts later items left, so index counts positions in the list without
        // the item: moving a to index 2 in [a,b,c,d] gives [b,c,a,d].
        this.items.remove(item);
        this.items.add(index, item);
        return true;
    }
    

    public void setItem(int index, ChartSettings item)
    {
        this.items.set(index, item);
    }


    public ChartSettings getItem(int i)
    {
        return (ChartSettings) items.get(i);
    }


    public boolean isEmpty()
    {
        return items.isEmpty();
    }


    public int size()
    {
        return items.size();
    }


    public Iterator iterator()
    {
        return items.iterator();
    }


    public void reverse()
    {
        Collections.reverse(this.items);
    }


    /**
     * Returns the first item whose label equals value ignoring case, or null when none matches.
     */
    public ChartSettings findItem(String value)
    {
        for (int i = 0; i < this.size(); i++) {
            ChartSettings item = this.getItem(i);
            if (item.getLabel().equalsIgnoreCase(value)) {
                return item;
            }
        }

        return null;
    }


    public ArrayList buildTemplates(User user) {

        String language = user.getUserInfo().getLanguage();
        ArrayList templates = new ArrayList();

        for (int i=0; i<this.size(); i++) {
            ChartSettings item = this.getItem(i);
            TemplateBean templateBean = new TemplateBean();
            // Title becomes the description and subtitle the name; label, colors, format and
            // footer are copied unchanged into value, preview URL, thumbnail URL and URL.
            templateBean.setDescription(Utilities.localize(item.getTitle(), language));
            templateBean.setName(Utilities.localize(item.getSubtitle(), language));
            templateBean.setValue(item.getLabel());
            templateBean.setPreviewUrl(item.getColors());
            templateBean.setThumbUrl(item.getFormat());
            templateBean.setUrl(item.getFooter());
            templates.add(templateBean);
        }

        return templates;
    }
    

    public ChartSettings findDefault() {
        return this.findItem(StringTable.get(151237));
    }
}
