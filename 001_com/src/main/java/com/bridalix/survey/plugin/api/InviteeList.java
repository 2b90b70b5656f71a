/*
 * Holds a named invitee list as a single string, together with a sort flag and an id that only
 * package code or subclasses can set.
 */
package com.bridalix.survey.plugin.api;

import strings.StringTable;

public class InviteeList
{

    private long     inviteeListId;
    private String   name            = StringTable.get(283266);
    private String   invitees;
    private boolean  sortOn          = true;

    public InviteeList ()
    {
        // Starts as an empty string, so getInvitees returns "" rather than null until setInvitees
        // is called.
        invitees = "";
    }

    public InviteeList (String name)
    {
        // Runs the no-argument constructor first so invitees is initialised, then replaces the
        // default name.
        this ();

        this.name = name;
    }

    protected void setInviteeListId (long invitationId)
    {
        this.inviteeListId = invitationId;
    }

    public void setName (String name)
    {
        this.name = name;
    }

    public void setInvitees (String invitees)
    {
        this.invitees = invitees;
    }

    public void setSortOn (boolean sort)
    {
        this.sortOn = sort;
    }

    public long getInviteeListId ()
    {
        return inviteeListId;
    }

    public  String getName ()
    {
        return name;
    }

    public String getInvitees ()
    {
        return invitees;
    }
    public boolean getSortOn ()
    {
        return sortOn;
    }

}
