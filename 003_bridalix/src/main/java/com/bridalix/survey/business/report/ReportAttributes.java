package com.bridalix.survey.business.report;

import com.bridalix.survey.util.CloneableStringMap;
import com.bridalix.survey.util.Utilities;
import com.bridalix.util.TypedList;

import java.util.HashMap;
import java.util.Iterator;

/**
 * Attributes and chart data for one piece of report output. The constructor creates all five maps,
 * while title and data start as null.
 */
public class ReportAttributes implements Cloneable
{

/** Standard attributes to all components */
String title;
/** Data list */
TypedList data;
/** Generic element attributes */
CloneableStringMap elementAttributes;
/** Maps of data for the barchart */
HashMap barchartData;

/** Maps of attributes for the barchart */

CloneableStringMap barchartAttributes;

/** Maps of data for the piechart */
HashMap piechartData;

/** Maps of attributes for the piechart */

CloneableStringMap piechartAttributes;


public static final int KIND_ELEMENT = 1;
public static final int KIND_BARCHART = 2;
public static final int KIND_PIECHART = 3;
public static final int KIND_TEXT = 4;

public ReportAttributes() {
	elementAttributes = new CloneableStringMap();
	piechartData = new HashMap();
	piechartAttributes = new CloneableStringMap();
	barchartData = new HashMap();
	barchartAttributes = new CloneableStringMap();
}

/**
 * Attribute maps are cloned and the chart data maps are rebuilt with each series cloned, so the
 * copy's series can change independently. title and data are not copied, so the clone refers to
 * the same data list.
 */
protected Object clone() throws CloneNotSupportedException {
	ReportAttributes reportAttributes = (ReportAttributes) super.clone();

	reportAttributes.elementAttributes = (CloneableStringMap)this.elementAttributes.clone();
	reportAttributes.barchartAttributes = (CloneableStringMap)this.barchartAttributes.clone();
	reportAttributes.piechartAttributes = (CloneableStringMap)this.piechartAttributes.clone();
    
    // Clone the chart data maps.
    reportAttributes.piechartData = copyPiechartData();
    reportAttributes.barchartData = copyBarchartData();

    return reportAttributes;
}



/** fetch element-wide attributes from the hashtable */
public String getElementAttribute(String key) {
	return elementAttributes.get(key);
}

/** fetch element-wide barchart attributes from the hashtable */
public String getBarchartAttribute(String key) {
	return barchartAttributes.get(key);
}

/** fetch element-wide piechart attributes from the hashtable */
public String getPiechartAttribute(String key) {
	return piechartAttributes.get(key);
}

/** Storing methods :-) */
public void setElementAttribute(String key, String value) {
	elementAttributes.put(key, value);
}

/** Storing methods :-) */
public void setBarchartAttribute(String key, String value) {
	barchartAttributes.put(key, value);
}

/** Storing methods :-) */
public void setPiechartAttribute(String key, String value) {
	piechartAttributes.put(key, value);
}

/** Fetch barchart data from the hashtable */
public TypedList getBarchartData(String key) {
	return (TypedList)barchartData.get(key);
}
/** Returns the barchart data map itself. */

public HashMap getBarchartDataMap() {
    return barchartData;
}

/** Fetch piechart data from the hashtable */
public TypedList getPiechartData(String key) {
	return (TypedList)piechartData.get(key);
}

/** Returns the piechart data map itself. */
 
public HashMap getPiechartDataMap() {
    return piechartData;
}


/** Storing methods :-) */

public void setBarchartData(String key, TypedList value) {
	barchartData.put(key, value);
}

/** Storing methods :-) */
public void setPiechartData(String key, TypedList value) {
	piechartData.put(key, value);
}

/**
 * A null map gives null. Every value must be a non-null TypedList, or the copy throws.
 */
private HashMap copyBarchartData() throws CloneNotSupportedException {
        if (barchartData == null) {
            return null;
        }
        HashMap clone = new HashMap(barchartData.size());
        Iterator iterator = barchartData.keySet().iterator();

        while (iterator.hasNext()) {
            String barchartName = (String) iterator.next();
            // copy the TypedList
            TypedList barchartSeries = (TypedList) ((TypedList) barchartData.get(barchartName)).clone();

            clone.put("" + barchartName, barchartSeries);
        }

        return clone;
    }

/**
 * Same rules as copyBarchartData: a null map gives null, and every value must be a non-null
 * TypedList.
 */
private HashMap copyPiechartData() throws CloneNotSupportedException {
        if (piechartData == null) {
            return null;
        }
        HashMap clone = new HashMap(piechartData.size());
        Iterator iterator = piechartData.keySet().iterator();

        while (iterator.hasNext()) {
            String piechartName = (String) iterator.next();
            // copy the TypedList
            TypedList piechartSeries = (TypedList) ((TypedList) piechartData.get(piechartName)).clone();

            clone.put("" + piechartName, piechartSeries);
        }

        return clone;
    }

/**
 * @return the title
 */
public String getTitle() {
	return title;
}

/**
 * @param title the title to set
 */
public void setTitle(String title) {
	this.title = title;
}

/**
 * @return the elementAttributes
 */
public CloneableStringMap getElementAttributes() {
	return elementAttributes;
}


/**
 * @return the barchartAttributes
 */
public CloneableStringMap getBarchartAttributes() {
	return barchartAttributes;
}


/**
 * @return the piechartAttributes
 */
public CloneableStringMap getPiechartAttributes() {
	return piechartAttributes;
}


/**
 * @param elementAttributes the elementAttributes to set
 */
public void setElementAttributes(CloneableStringMap elementAttributes) {
	this.elementAttributes = elementAttributes;
}


/**
 * @param barchartAttributes the barchartAttributes to set
 */
public void setBarchartAttributes(CloneableStringMap barchartAttributes) {
	this.barchartAttributes = barchartAttributes;
}


/**
 * @param piechartAttributes the piechartAttributes to set
 */
public void setPiechartAttributes(CloneableStringMap piechartAttributes) {
	this.piechartAttributes = piechartAttributes;
}

/**
 * @return the data
 */
public TypedList getData() {
	return data;
}

/**
 * @param data the data to set
 */
public void setData(TypedList data) {
	this.data = data;
}

/**
 * True only when nothing carries content. Attributes whose values Utilities.isNullOrEmpty accepts
 * are ignored. A chart data key holding any non-null list, even an empty one, counts as content.
 */
public boolean isEmpty(){
	if(!Utilities.isNullOrEmpty(this.getTitle())) return false;
	// data counts as content only when it has at least one item.
	if(this.getData()!=null && this.getData().size() > 0) return false;
	if(this.elementAttributes!=null && this.elementAttributes.size()>0){
		Iterator it = this.elementAttributes.keySet().iterator();
		while(it.hasNext()){
			String key = (String) it.next();
			if (!Utilities.isNullOrEmpty(this.elementAttributes.get(key))) {
				return false;
			}
		}
	}
	if(this.barchartData!=null && this.barchartData.size()>0){
		Iterator it = this.barchartData.keySet().iterator();
		while(it.hasNext()){
			String key = (String) it.next();
			TypedList result=(TypedList)this.barchartData.get(key);
			if (result!=null) {
				return false;
			}
		}
	}
	if(this.barchartAttributes!=null && this.barchartAttributes.size()>0){
		Iterator it = this.barchartAttributes.keySet().iterator();
		while(it.hasNext()){
			String key = (String) it.next();
			if (!Utilities.isNullOrEmpty(this.barchartAttributes.get(key))) {
				return false;
			}
		}
	}
	
	if(this.piechartData!=null && this.piechartData.size()>0){
		Iterator it = this.piechartData.keySet().iterator();
		while(it.hasNext()){
			String key = (String) it.next();
			TypedList result=(TypedList)this.piechartData.get(key);
			if (result!=null) {
				return false;
			}
		}
	}
	
	if(this.piechartAttributes!=null && this.piechartAttributes.size()>0){
		Iterator it = this.piechartAttributes.keySet().iterator();
		while(it.hasNext()){
			String key = (String) it.next();
			if (!Utilities.isNullOrEmpty(this.piechartAttributes.get(key))) {
				return false;
			}
		}
	}
	return true;
}
	
}
