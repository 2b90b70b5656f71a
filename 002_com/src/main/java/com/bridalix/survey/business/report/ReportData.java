package com.bridalix.survey.business.report;

import com.bridalix.util.TypedList;

import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Content of one report. Rows, columns and totals are string attribute maps. Sections and items
 * map a code to a TypedList.
 */
public class ReportData implements Cloneable {
	 public static final int KIND_ROW = 1;
	    public static final int KIND_COLUMN = 2;
	    public static final int KIND_TOTAL = 3;
	    public static final int KIND_SECTION = 4;




	/**
	 * Builds a copy that can be changed without touching this object. The three attribute maps are
	 * cloned, and every section and item table is cloned one at a time. subject is an immutable
	 * String. extra is not copied, so both objects share the same TypedList. A null
	 * rowValues, columnValues or totalValues makes this throw NullPointerException.
	 */
	protected Object clone() throws CloneNotSupportedException {
        	ReportData d = (ReportData) super.clone();
        
        	d.rowValues = (CloneableStringMap) this.rowValues.clone();
        	d.columnValues =  (CloneableStringMap) this.columnValues.clone();
        	d.totalValues =  (CloneableStringMap) this.totalValues.clone();
        	d.items = this.copyItems();
        	d.sections = this.copySections();
        	
        	return d;
        	
    	}
    	
        /**
         * items and sections are created here, while the three attribute maps are created at their
         * declarations. Both ways leave all five non-null after construction.
         */
        public ReportData() {
	        items = new HashMap();
	        sections = new HashMap();
		}

        /**
         * Gets row value.
         *
         * @param key key of the row attribute to get
         * @return value of the row attribute
         */
	    public String getRowValue(String key) {
	        return rowValues.get(key);
	    }

        /**
         * Gets column value.
         *
         * @param key key of the column attribute to get
         * @return value of the column attribute
         */
	    public String getColumnValue(String key) {
	        return columnValues.get(key);
	    }

        /**
         * Gets total summary value.
         *
         * @param key key of the total attribute to get
         * @return value of the total attribute
         */
	    public String getTotalValue(String key) {
	        return totalValues.get(key);
	    }
	    
	    /**
         * Puts row value.
         *
         * @param key key of the row attribute to be set
         * @param value value of the row attribute to be set
         */
	    public void putRowValue(String key, String value) {
	        rowValues.put(key, value);
	    }

        /**
         * Puts column value.
         *
         * @param key key of the column attribute to be set
         * @param value value of the column attribute to be set
         */
	    public void putColumnValue(String key, String value) {
	        columnValues.put(key, value);
	    }

        /**
         * Puts total summary value.
         *
         * @param key key of the total attribute to be set
         * @param value value of the total attribute to be set
         */
	    public void putTotalValue(String key, String value) {
	        totalValues.put(key, value);
	    }

        /**
         * Gets section.
         * @param code section code
         * @return section
         */
	    public TypedList getSection(String code) {
	        return (TypedList)sections.get(code);
	    }

        /**
         * Gets all sections.
         * @return all sections
         */
	    public HashMap getSections() {
	        // Returns the live map, so entries put or removed through it change this report
	        // directly.
	        return sections;
	    }

        /**
         * Gets item.
         * @param code item code
         * @return item
         */
	    public TypedList getItem(String code){
	        return (TypedList)items.get(code);
	    }

        /**
         * Gets all items.
         * @return all items
         */
	    public HashMap getItems() {
	        // Returns the live map, so entries put or removed through it change this report
	        // directly.
	        return items;
	    }

	    /**
         * Puts section.
         * @param code section code
         * @param section section
         */
	    public void putSection(String code, TypedList section) {
	        // A null section can be stored. isEmpty skips it, but clone throws
	        // NullPointerException when it reaches it.
	        sections.put(code, section);
	    }

        /**
         * Puts item.
         * @param code item code
         * @param item item
         */
	    public void putItem(String code, TypedList item){
			items.put(code, item);
	    }

        /**
         * A null map copies as null. Each key becomes a String through ""+key. Each value must be
         * a non-null TypedList; a null value throws NullPointerException at the clone call.
         */
        private HashMap copySections() throws CloneNotSupportedException {
            if (sections == null)
                return null;
            HashMap newMap = new HashMap(sections.size());
            Iterator i = sections.keySet().iterator();
            while(i.hasNext()) {
                Object key = i.next();
                TypedList freqtbl = (TypedList)((TypedList) sections.get(key)).clone();
                newMap.put(""+key, freqtbl);
            }
            return newMap;
	    }

        /**
         * Follows the same rules as copySections, applied to the items map.
         */
        private HashMap copyItems() throws CloneNotSupportedException {
            if (items == null)
                return null;
            HashMap newMap = new HashMap(items.size());
            Iterator i = items.keySet().iterator();
            while(i.hasNext()) {
                Object key = i.next();
                TypedList freqtbl = (TypedList)((TypedList) items.get(key)).clone();
                newMap.put(""+key, freqtbl);
            }
            return newMap;
	    }

	    public String getSubject() {
	        return subject;
	    }

	    public void setSubject(String value) {
	        subject = value;
	    }

	    public CloneableStringMap getRowValues() {
	        return rowValues;
	    }

	    public CloneableStringMap getColumnValues() {
	        return columnValues;
	    }

	    public CloneableStringMap getTotalValues() {
	        return totalValues;
	    }

	    public void setRowValues(CloneableStringMap value) {
	        rowValues = value;
	    }

	    public void setColumnValues(CloneableStringMap value) {
	        columnValues = value;
	    }

	    public void setTotalValues(CloneableStringMap value) {
	        totalValues = value;
	    }

	    public TypedList getExtra() {
	        return extra;
	    }

	    public void setExtra(TypedList extra) {
	        this.extra = extra;
	    }

	    /**
	     * Returns false at the first piece of content found, so the order of checks affects only
	     * speed. extra counts only when size() > 0. Any non-null section or item table counts
	     * as content, even an empty one. Row, column and total values count only when
	     * Utilities.isNullOrEmpty rejects them.
	     */
	    public boolean isEmpty() {
	        if (!Utilities.isNullOrEmpty(getSubject()))
	            return false;
			if (this.getExtra() != null && this.getExtra().size() > 0)
			    return false;
	        if (rowValues != null)
	            if (rowValues.size() > 0) {
	            	Iterator i = rowValues.keySet().iterator();
	                while(i.hasNext()) {
	                    String key = (String) i.next();
	                    if (!Utilities.isNullOrEmpty(rowValues.get(key)))
	                        return false;
	                }
	            }
	        if (sections != null)
	            if (sections.size() > 0) {
	               Iterator i = sections.keySet().iterator();
	               while(i.hasNext()) {
	                   TypedList ft = (TypedList)sections.get((String) i.next());
	                   if ( ft != null)
	                        return false;
	               }
	            }
	        if (columnValues != null)
	            if (columnValues.size() > 0) {
	               Iterator i = columnValues.keySet().iterator();
	               while(i.hasNext()) {
	                   String key = (String) i.next();
	                   if(!Utilities.isNullOrEmpty(columnValues.get(key)))
	                     return false;
	               }
	            }
	        if (items != null)
	            if(items.size() > 0) {
	               Iterator i = items.keySet().iterator();
	               while(i.hasNext()) {
	                   TypedList ft = (TypedList) items.get(i.next());
	                   if ( ft != null)
	                      return false;
	               }
	            }
	        if (totalValues != null)
	            if (totalValues.size() > 0) {
	               Iterator i = totalValues.keySet().iterator();
	               while (i.hasNext()) {
	                  String key = (String) i.next();
	                  if (!Utilities.isNullOrEmpty(totalValues.get(key)))
	                      return false;
	               }
	            }
	        return true;
	    }

            String subject;

	    TypedList extra;

	    
	    CloneableStringMap rowValues =new  CloneableStringMap();

	    
	    HashMap sections;

	    
	    CloneableStringMap columnValues = new CloneableStringMap();

	    
	    HashMap items;

	    
	    CloneableStringMap totalValues = new CloneableStringMap();

}
