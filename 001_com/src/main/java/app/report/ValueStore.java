/*
 * Holds one set of report values: three string maps, two maps from string keys to TypedArray
 * objects, a single TypedArray of values and a free text. Callers fill and read these through put,
 * get and setter methods. clone gives a copy whose array maps can change without touching the
 * source, and isEmpty reports whether any part holds content. The text maps start empty, the array
 * maps are created in the constructor, and values and text start null.
 */
package app.report;

import app.filter.TypedArray;
import com.bridalix.survey.util.StringMap;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;

public class ValueStore implements Cloneable {

    public static final int KIND_ONE = 1;

    public static final int KIND_TWO = 2;

    public static final int KIND_THREE = 3;

    public static final int KIND_FOUR = 4;

    /**
     * The map fields have package access, so classes in app.report can reach them without the
     * getters.
     */
    StringMap primaryTexts = new StringMap();

    StringMap secondaryTexts = new StringMap();

    StringMap tertiaryTexts = new StringMap();

    /**
     * Stays null until setValues; clone copies the reference as it is, and isEmpty checks for null
     * before reading its size.
     */
    TypedArray values;

    HashMap primaryArrays, secondaryArrays;

    String text;

    /**
     * Only the two array maps are created here; the text maps come from their field initializers,
     * which run before this body.
     */
    public ValueStore() {
        secondaryArrays = new HashMap();
        primaryArrays = new HashMap();
    }

    protected Object clone() throws CloneNotSupportedException {
        // super.clone copies every field by reference, so the text and array maps are then
        // replaced with copies, while values and text keep the same references as the source. For
        // example, putPrimaryArray on the copy does not reach the source's map, but a change
        // inside the shared values array shows in both.
        ValueStore vs = (ValueStore) super.clone();
        vs.primaryTexts = (StringMap) primaryTexts.clone();
        vs.secondaryTexts = (StringMap) secondaryTexts.clone();
        vs.tertiaryTexts = (StringMap) tertiaryTexts.clone();
        vs.secondaryArrays = this.cloneSecondaryArrays();
        vs.primaryArrays = this.clonePrimaryArrays();
        return vs;
    }

    public String getPrimaryText(String key) {
        return primaryTexts.get(key);
    }

    public String getSecondaryText(String key) {
        return secondaryTexts.get(key);
    }

    public String getTertiaryText(String key) {
        return tertiaryTexts.get(key);
    }

    public void putPrimaryText(String key, String value) {
        primaryTexts.put(key, value);
    }

    public void putSecondaryText(String key, String value) {
        secondaryTexts.put(key, value);
    }

    public void putTertiaryText(String key, String value) {
        tertiaryTexts.put(key, value);
    }

    /**
     * Casts the stored Object back to TypedArray; a missing key gives null.
     */
    public TypedArray getPrimaryArray(String key) {
        return (TypedArray) primaryArrays.get(key);
    }

    /**
     * Returns the live map, so entries added or removed through it change this store and are seen
     * by clone and isEmpty.
     */
    public HashMap getPrimaryArrays() {
        return primaryArrays;
    }

    public TypedArray getSecondaryArray(String key) {
        return (TypedArray) secondaryArrays.get(key);
    }

    public HashMap getSecondaryArrays() {
        return secondaryArrays;
    }

    public void putPrimaryArray(String key, TypedArray value) {
        primaryArrays.put(key, value);
    }

    public void putSecondaryArray(String key, TypedArray value) {
        secondaryArrays.put(key, value);
    }

    /**
     * Builds a new map sized to the source and puts a clone of each TypedArray into it, so the
     * copy shares no array objects with the source. Every stored value must be non-null, because
     * clone is called on each one. key + "" keeps the key text, though a null key becomes the
     * string "null".
     */
    private HashMap clonePrimaryArrays() throws CloneNotSupportedException {
        if (primaryArrays == null)
            return null;
        HashMap clone = new HashMap(primaryArrays.size());
        Iterator keys = primaryArrays.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            TypedArray value = (TypedArray) primaryArrays.get(key);
            TypedArray clonedValue = (TypedArray) value.clone();
            clone.put(key + "", clonedValue);
        }
        return clone;
    }

    /**
     * Same steps as clonePrimaryArrays, applied to secondaryArrays.
     */
    private HashMap cloneSecondaryArrays() throws CloneNotSupportedException {
        if (secondaryArrays == null)
            return null;
        HashMap clone = new HashMap(secondaryArrays.size());
        Iterator keys = secondaryArrays.keySet().iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            TypedArray value = (TypedArray) secondaryArrays.get(key);
            TypedArray clonedValue = (TypedArray) value.clone();
            clone.put(key + "", clonedValue);
        }
        return clone;
    }

    /**
     * @param text The text to set.
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * @return Returns the text.
     */
    public String getText() {
        return text;
    }

    /**
     * @return Returns the primary texts.
     */
    public StringMap getPrimaryTexts() {
        return primaryTexts;
    }

    /**
     * @return Returns the secondary texts.
     */
    public StringMap getSecondaryTexts() {
        return secondaryTexts;
    }

    /**
     * @return Returns the tertiary texts.
     */
    public StringMap getTertiaryTexts() {
        return tertiaryTexts;
    }

    /**
     * @param primaryTexts The primary texts to set.
     */
    public void setPrimaryTexts(StringMap primaryTexts) {
        this.primaryTexts = primaryTexts;
    }

    /**
     * @param secondaryTexts The secondary texts to set.
     */
    public void setSecondaryTexts(StringMap secondaryTexts) {
        this.secondaryTexts = secondaryTexts;
    }

    /**
     * @param tertiaryTexts The tertiary texts to set.
     */
    public void setTertiaryTexts(StringMap tertiaryTexts) {
        this.tertiaryTexts = tertiaryTexts;
    }

    /**
     * @return Returns the values.
     */
    public TypedArray getValues() {
        return values;
    }

    /**
     * @param values The values to set.
     */
    public void setValues(TypedArray values) {
        this.values = values;
    }

    /**
     * Checks the parts in a fixed order and returns false at the first content found: text,
     * values, primary texts, primary arrays, secondary texts, secondary arrays, tertiary texts.
     * Texts count only when Utilities.isNullOrEmpty is false, and values only when its size is
     * above zero, but any non-null array in the two array maps counts, whatever its size. For
     * example, with text null, values empty, one empty string in primaryTexts and one empty
     * TypedArray in secondaryArrays, the result is false from the secondary array check.
     */
    public boolean isEmpty() {
        if (!Utilities.isNullOrEmpty(this.getText()))
            return false;
        if (this.getValues() != null && this.getValues().size() > 0)
            return false;
        if (primaryTexts != null && primaryTexts.size() > 0) {
            Iterator keys = primaryTexts.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                if (!Utilities.isNullOrEmpty(primaryTexts.get(key)))
                    return false;
            }
        }
        if (primaryArrays != null && primaryArrays.size() > 0) {
            Iterator keys = primaryArrays.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                TypedArray value = (TypedArray) primaryArrays.get(key);
                if (value != null)
                    return false;
            }
        }
        if (secondaryTexts != null && secondaryTexts.size() > 0) {
            Iterator keys = secondaryTexts.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = secondaryTexts.get(key);
                if (!Utilities.isNullOrEmpty(value))
                    return false;
            }
        }
        if (secondaryArrays != null && secondaryArrays.size() > 0) {
            Iterator keys = secondaryArrays.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                TypedArray value = (TypedArray) secondaryArrays.get(key);
                if (value != null)
                    return false;
            }
        }
        if (tertiaryTexts != null && tertiaryTexts.size() > 0) {
            Iterator keys = tertiaryTexts.keySet().iterator();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                String value = tertiaryTexts.get(key);
                if (!Utilities.isNullOrEmpty(value))
                    return false;
            }
        }
        // Reached only when no part had content, including when maps are null or hold only empty
        // texts and null arrays.
        return true;
    }
}
