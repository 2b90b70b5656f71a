package com.bridalix.survey.business;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * This class manages a list of quotas.
 */
public class QuotaList implements Cloneable, Serializable
{
    /* ---------- Member ------------- */

    /**
     * List of quotas.
     */
    ArrayList quotaList;

    /** Create a QuotaList object with the given number of empty entries. */
    public QuotaList(int quotas) {
        // The list is pre-filled with nulls so set(index, quota) works for every index below
        // quotas. ArrayList.set on a shorter list would throw.
        quotaList = new ArrayList(quotas);
        for (int i = 0; i < quotas; i++) {
            quotaList.add(null);
        }
    }

    /** Create a QuotaList object. */
    public QuotaList() {
        quotaList = new ArrayList();
    }

    public Object clone() throws CloneNotSupportedException
    {
        // super.clone shares the ArrayList. It is replaced by a new list of cloned quotas, with
        // null slots kept at the same positions so indexes still line up.
        QuotaList ret = (QuotaList) super.clone();
        if(quotaList!=null)
        {
            ArrayList listClones = new ArrayList(quotaList.size());
            for(int i=0;i<quotaList.size();i++)
            {
                Quota quotaToClone = (Quota) quotaList.get(i);
                if(quotaToClone!=null)
                {
                    listClones.add(quotaToClone.clone());
                }
                else
                {
                    listClones.add(null);
                }
            }
            ret.quotaList = listClones;
        }
        return ret;
    }


     /**
     * Adds a Quota to the list of quotas.
     */
    public void  add(Quota quota)
    {
        quotaList.add(quota);
    }

    /**
     * Sets the quota at index to specified value.
     * @param index Index where quota to be set
     */
    public void  set(int index,Quota quota)
    {
        quotaList.set(index, quota);
    }

     /** Return quota at position index.  */
    public Quota get(int index)  {
        return (Quota) quotaList.get(index);
    }

    /** Return true if container does not contain any quotas. */
    public boolean isEmpty() { return quotaList.isEmpty(); }

    /** Returns the number of quotas in the container. */
    public int size()  { return quotaList.size(); }

    /** Returns an iterator over the elements in this list. */
    public Iterator iterator()  { return quotaList.iterator(); }


    /** Returns  the quotalist */
    public ArrayList getElements()
    {
          // This is the backing list itself, so changes made through it change this object.
          return quotaList;
     }

    /**
     * Provides a string representation. */
    public String toString() {
        StringBuffer strbuf = new StringBuffer();
        for (int i=0; i<size(); i++) {
            Quota quota = get(i);
            if (quota != null) {
                // Null slots are skipped, and the quota strings are joined with no separator.
                strbuf.append(quota.toString());
            }
        }
        return strbuf.toString();
    }

    /**
     * Remove an object from array and update next index of rest of
     * the quotas.
     */
    public void remove(int index)
    {
        // Later entries shift down one place, so each one's stored quotaIndex is decremented to
        // match. For example, removing index 1 from four entries moves the old entries 2 and 3 to
        // positions 1 and 2, and their quotaIndex becomes 1 and 2.
        quotaList.remove(index);

        for (int i = index; i < size(); i++)
        {
            Quota quota = get(i);
            if (quota != null) {
                quota.setQuotaIndex(quota.getQuotaIndex()-1);
            }
        }
    }

    /**
     * Remove an object from array but don't update next index of rest of
     * the quotas.
     */
    public void removeWithoutUpdateIndices(int index)
    {
        quotaList.remove(index);
    }

     /** Removes empty (null) entries from the list. */
    public void deleteEmptyEntries()
    {
        // The loop walks backwards so that each removal shifts only entries already checked.
        for (int i=quotaList.size()-1; 0 <= i; i--)
        {
            if (quotaList.get(i) == null) { quotaList.remove(i); }
        }
    }

     public void clear()
    {
         quotaList.clear();
    }

}
