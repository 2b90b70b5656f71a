package com.bridalix.survey.business.invitation;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.UserManager;
import com.bridalix.survey.util.InviteeQuery;
import com.bridalix.survey.util.StringList;
import error.CodedException;
import panel.PanelManager;
import panel.PanelistRecord;
import panel.PanelistRegistry;
import strings.StringTable;

/**
 * Reads invitees from the panelist registry. The invitee query is built on the first count or ID
 * request and reused afterwards, so later calls reflect the panel as it was at that time.
 */
public class PanelistInviteeReader implements InviteeReader {
  boolean prepared = false;
  long userId;
  InviteeQuery query;
  
  public PanelistInviteeReader(long userId) {
    this.userId = userId;
  }
  
  /**
   * A single attribute column, filled by getInvitee with the invitee ID.
   */
  public StringList getAttributeNames(long panelId)
      throws CodedException {
    StringList list = new StringList();
    list.add(StringTable.get(342989));
    return list;
  }
  
  /**
   * Only group ID, invitee ID and the ID attribute are set, so first name and email export as
   * empty fields. panelId is not used here.
   */
  public Invitee getInvitee(long panelId, long inviteeId)
      throws CodedException {
    PanelistRegistry pr = PanelistRegistry.getInstance();
    PanelistRecord pl = pr.getPanelist(inviteeId);
    Invitee i = new Invitee();
    i.setGroupId(pl.getGroupId());
    i.setInviteeId(pl.getPanelistId());
    i.putAttribute(StringTable.get(342989), inviteeId + "");
    return i;
  }

  public int getInviteeCount(long panelId) throws CodedException {
    if (!prepared)
      prepareReader(panelId);
    return query.getCount();
  }

  public long[] getInviteeIds(long panelId) throws CodedException {
    if (!prepared)
      prepareReader(panelId);
    return query.getIds();
  }
  
  /**
   * Prepares this reader before the first use. This function will initialize
   * the member variables of the object. This function is synchronized in case
   * other threads try to use this object before preparation has finished.
   * @param panelId Panel ID.
   * @throws CodedException Thrown when internal errors occur.
   */
  protected synchronized void prepareReader(long panelId) throws CodedException {
    // Checked again under the lock so that two callers who both saw prepared as false build the
    // query only once.
    if (prepared)
      return;
    // The owner is loaded as the file sender user.
    User owner = UserManager.getUser(SystemGlobals.getFileSender(), userId);
    query = PanelManager.getInstance().getInviteeQuery(owner, panelId);
    prepared = true;
  }

}
