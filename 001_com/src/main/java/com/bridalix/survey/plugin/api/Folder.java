/*
 * Plugin view of one questionnaire folder, identified only by its id. Every getter goes through
 * loadBusinessFolder. That method returns the business folder cached by keepBusinessObject if one
 * is held, and otherwise fetches a fresh one on each call. Several getters in a row therefore cost
 * several lookups, unless the caller keeps the object first and releases it afterwards. Failures
 * surface as SurveySystemException: exceptions already of that type pass through, and anything
 * else is wrapped.
 */
package com.bridalix.survey.plugin.api;

import java.util.ArrayList;

/**
 * <p>Questionnaire folder.
 * </p>
 */
public class Folder
{

    /**
     * Optional cache; null means no folder is held and each access reloads it.
     */
    private com.bridalix.survey.business.SurveyFolder businessFolder;
    private User    user;
    private long    folderId;

    /**
        Creates folder with folderId.
    */
    protected Folder( User u, long fId )
    {
        this.folderId = fId;
        this.user = u;
    }


    public String getDescription()
        throws SurveySystemException
    {
        com.bridalix.survey.business.SurveyFolder folder = loadBusinessFolder();

        return folder.getFolder().getDescription();
    }

    /**
        Returns folder id.
    */
    public long getFolderId()
    {
        return folderId;
    }

    /**
        Returns folder name.
    */
    public String getName()
        throws SurveySystemException
    {
        com.bridalix.survey.business.SurveyFolder folder = loadBusinessFolder();

        return folder.getFolderName();
    }

    /**
        Returns parent folder id.
    */
    public long getParentFolderId()
        throws SurveySystemException
    {
        com.bridalix.survey.business.SurveyFolder folder = loadBusinessFolder();

        return folder.getParentFolderId();
    }

    /**
        Returns subfolder count.
        @throws SurveySystemException
    */
    public int getSubFolderCount() throws SurveySystemException
    {
        try {
            com.bridalix.survey.business.SurveyFolder folder = loadBusinessFolder();
            ArrayList items = folder.getSubFolders();
            // An absent list counts as zero subfolders, whereas getSubFolders returns null in the
            // same case.
            return (items == null ? 0 : items.size());
        }
        catch( SurveySystemException e ) {

            // Rethrown as is, so the Throwable clause below does not wrap it a second time.
            throw e;
        }
        catch( Throwable t ) {

            throw new SurveySystemException( t );
        }
    }

    /**
     * Returns array of subfolders
     *
     * @return array of subfolders
     * @throws SurveySystemException
     */
    public ListItem[] getSubFolders() throws SurveySystemException
    {
        try {

            com.bridalix.survey.business.SurveyFolder    folder = loadBusinessFolder();
            ArrayList items = folder.getSubFolders();

            // Null stays null rather than becoming an empty array; an empty list gives a
            // zero-length array.
            if (items == null)
                return null;
            else {
                ListItem[] ids = new ListItem[items.size()];
                for( int i=0; i<items.size(); i++) {
                    // Each element is cast to a business ListItem; any other type throws
                    // ClassCastException, which the outer catch wraps. Only id and name are
                    // copied, so an item with id 12 named Sales becomes ListItem(12, "Sales").
                    com.bridalix.survey.business.ListItem lp = (com.bridalix.survey.business.ListItem)items.get(i);
                    ids[i] = new ListItem( lp.getListItemId(), lp.getListItemName());
                }
                return ids;
            }
        }
        catch( SurveySystemException e ) {

            throw e;
        }
        catch( Throwable t ) {

            throw new SurveySystemException( t );
        }
    }

    /**
     * Returns number of questionnaires in folder.
     *
     * @return number of questionnaires in folder.
     * @throws SurveySystemException
     */
    public int getSurveyCount() throws SurveySystemException
    {
        try {
            com.bridalix.survey.business.SurveyFolder    folder = loadBusinessFolder();
            // Counts the surveys, whereas getSubFolderCount counts the subfolders.
            ArrayList items = folder.getSurveys();
            return (items == null ? 0 : items.size());
        }
        catch( SurveySystemException e ) {

            throw e;
        }
        catch( Throwable t ) {

            throw new SurveySystemException( t );
        }
    }


    /**
     * Returns array of Questionnaires in folder.
     *
     * @return Array of Questionnaires in folder.
     * @throws SurveySystemException
     */
    public ListItem[] getSurveys() throws SurveySystemException
    {
        try {
            com.bridalix.survey.business.SurveyFolder    folder = loadBusinessFolder();
            ArrayList items = folder.getSurveys();

            // Same null-versus-empty rule as getSubFolders.
            if (items == null)
                return null;
            else {
                ListItem[] ids = new ListItem[items.size()];
                for( int i=0; i<items.size(); i++) {
                    com.bridalix.survey.business.ListItem lp = (com.bridalix.survey.business.ListItem)items.get(i);
                    ids[i] = new ListItem( lp.getListItemId(), lp.getListItemName());
                }
                return ids;
            }
        }
        catch( SurveySystemException e ) {

            throw e;
        }
        catch( Throwable t ) {

            throw new SurveySystemException( t );
        }
    }

    public boolean hasBusinessObject()
    {
        // True only after a successful keepBusinessObject and before releaseBusinessObject. A keep
        // that fails leaves the previous cache in place.
        return businessFolder == null? false:true;
    }

    public void keepBusinessObject()
        throws SurveySystemException
    {
        try {
            // Replaces any held folder with a fresh load, so calling it again refreshes the cache.
            businessFolder = SurveyManager.getBusinessFolder( folderId );
        }
        catch( Throwable t ) {
            throw new SurveySystemException( t );
        }
    }

    public void releaseBusinessObject()
    {
        businessFolder = null;
    }

    private com.bridalix.survey.business.SurveyFolder loadBusinessFolder()
        throws SurveySystemException
    {
        // A held folder is returned without reloading, so its data may be as old as the last
        // keepBusinessObject call.
        if( businessFolder != null ) return businessFolder;

        try {
            return SurveyManager.getBusinessFolder( folderId );
        }
        catch( Throwable t ) {
            throw new SurveySystemException( t );
        }
    }

}
