/*
 * Collects the criteria for selecting one survey's respondents: paging by fromRow and range, an
 * email, entry and completion date bounds, completed-or-incomplete flags and attribute values.
 * Each string stored through a setter has its single quotes doubled, so the getters hand back
 * already-escaped text. The setters keep completedOnly and incompleteOnly from both being true,
 * and hasCriteria reports whether anything beyond the survey id and paging has been set.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Utilities;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A helper class used to centralize really any type of filter on respondents.
 * 
 */
public class RespondentFilter {
    long        surveyId;
    int         fromRow;
    int         range;
    boolean     notified;
    String      email;
    long        minEntryDate;
    long        maxEntryDate;
    long        minCompletedDate;
    long        maxCompletedDate;
    /**
     * At most one of these two is true, since each setter clears the other when it turns itself
     * on.
     */
    boolean     completedOnly = false;
    boolean     incompleteOnly = false;
    HashMap     attributes;
    
    public RespondentFilter( long surveyId ) {
        this.surveyId = surveyId;
        attributes = new HashMap();
    }
    
    public long getSurveyId() {
        return surveyId;
    }
    
    public int getFromRow() {
        return fromRow;
    }
    
    public void setFromRow( int fromRow ) {
        this.fromRow = fromRow; 
    }
    
    public int getRange() {
        return range;
    }
    
    public void setRange( int range ) {
        this.range = range;
    }
    
    public String getEmail() {
        return email;
    }
    
    public void setEmail( String email ) {
        // Stored escaped: O'Neil becomes O''Neil, and getEmail returns the escaped form.
        this.email = escapeQuotes( email );
    }
    
    public boolean isNotified() {
        return notified;
    }

    public void setNotified( boolean notified ) {
        this.notified = notified;
    }

    public long getMinEntryDate() {
        return minEntryDate;
    }

    public void setMinEntryDate( long minEntryDate ) {
        this.minEntryDate = minEntryDate;
    }
    
    public long getMaxEntryDate() {
        return maxEntryDate;
    }

    public void setMaxEntryDate( long maxEntryDate ) {
        this.maxEntryDate = maxEntryDate;
    }
    
    public boolean isCompletedOnly() {
        return completedOnly;
    }
    
    public void setCompletedOnly( boolean completedOnly ) {        
        // Turning completedOnly on forces incompleteOnly off; turning it off leaves incompleteOnly
        // alone.
        this.incompleteOnly = completedOnly == true ? false : this.incompleteOnly;
        this.completedOnly = completedOnly;
    }
    
    public boolean isIncompleteOnly() {
        return incompleteOnly;
    }

    public void setIncompleteOnly( boolean incompleteOnly ) {
        // Mirror of setCompletedOnly: turning this on forces completedOnly off.
        this.completedOnly = incompleteOnly == true ? false : this.completedOnly;
        this.incompleteOnly = incompleteOnly;
    }
    
    public void setMinCompletedDate(long minCompletedDate) {
        this.minCompletedDate = minCompletedDate;
    }

    public long getMinCompletedDate() {
        return minCompletedDate;
    }

    public void setMaxCompletedDate(long maxCompletedDate) {
        this.maxCompletedDate = maxCompletedDate;
    }

    public long getMaxCompletedDate() {
        return maxCompletedDate;
    }

    public HashMap getAttributes() {
        return attributes;
    }
    
    public void setAttributes(HashMap attributes) {
        Set     entries;
        Iterator     iter;
        Map.Entry     entry;
        
        entries = attributes.entrySet();
        iter = entries.iterator();
        while( iter.hasNext() ) {
            entry = (Map.Entry)iter.next();
            // Escapes each value in the caller's map in place, then keeps that same map; replacing
            // values of existing keys is not a structural change, so the iteration stays valid,
            // but a value that is not a String throws ClassCastException.
            attributes.put( entry.getKey(), escapeQuotes( (String) entry.getValue() ) );
        }
        
        this.attributes = attributes;
    }
    
    public void putAttribute( String name, String value ) {
        // Only the value is escaped; the name is stored as given.
        attributes.put( name, escapeQuotes( value ) );
    }
    
    public boolean hasCriteria() {
        // notified, fromRow and range are not counted; date bounds count only when positive, so 0
        // means no bound.
        return( !Utilities.isNullOrEmpty( email ) || 0 < minEntryDate || 0 < maxEntryDate ||
                0 < minCompletedDate || 0 < maxCompletedDate || completedOnly || incompleteOnly || 
                0 < attributes.size() );
    }
    
    // PRIVATE
    
    private String escapeQuotes( String value ) {
        // Values for which Utilities.isNullOrEmpty is true pass through unchanged.
        if( Utilities.isNullOrEmpty( value ) )
            return( value );
        return( value.replaceAll( "'", "''" ) );       
    }
}
