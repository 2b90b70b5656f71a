package com.bridalix.survey.util;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class StringMap implements Cloneable
{
    private HashMap map = new HashMap();


    /**
     * Deep copy: super.clone() alone would leave both objects sharing one HashMap, so puts on the
     * clone would show in the original.
     */
    public Object clone() throws CloneNotSupportedException
    {
        StringMap copy = null;
        copy = (StringMap) super.clone();
        if (this.map != null)
        {
            HashMap mapCopy = new HashMap(this.map.size());
            Iterator it = this.map.keySet().iterator();
            // maybe there is an quicker way to copy field and values...?
            while (it.hasNext())
            {
                // The casts rely on put() storing only Strings. Anything else placed through
                // getMap() fails here.
                String key = (String) it.next();
                String value = (String) this.map.get(key);
                // Strings are immutable, so keys and values are shared as they are; a null key
                // or value stays null in the copy.
                mapCopy.put(key, value);
            }
            copy.map = mapCopy;
        }

        return copy;
    }


    public void put(String name, String value)
    {
        this.map.put(name, value);
    }


    public String get(String name)
    {
        return (String)map.get(name);
    }


    public boolean isEmpty()
    {
        return map.isEmpty();
    }


    public int size()
    {
        return map.size();
    }


    public boolean containsKey(String key)
    {
        return map.containsKey(key);
    }


    public String remove(String name)
    {
        return (String) map.remove(name);
    }


    public void clear()
    {
        map.clear();
    }


    public Set keySet()
    {
        return map.keySet();
    }


    public Collection values()
    {
        return map.values();
    }


    /**
     * Returns the live backing map, so changes made through it change this StringMap. keySet() and
     * values() are live views too.
     */
    public HashMap getMap()
    {
        return map;
    }
}
