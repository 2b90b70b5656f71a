/*
 * Keeps the components that receive plugin events, delivers events to them, and converts
 * application events into the event objects plugins see. Registration changes a vector under that
 * vector's lock and drops a cached array, which the next getComponents call rebuilds. send walks
 * that array in registration order. getPluginEvent is static, uses no bus state, and returns the
 * kind of object send takes.
 */
package com.bridalix.survey.plugin;

import com.bridalix.survey.event.Event;
import com.bridalix.survey.event.events.AdminEvent;
import com.bridalix.survey.event.events.DisplayQuestionEvent;
import com.bridalix.survey.event.events.NewRespondentEvent;
import com.bridalix.survey.event.events.NewSurveyEvent;
import com.bridalix.survey.event.events.NewUserEvent;
import com.bridalix.survey.event.events.PreSurveyDeleteEvent;
import com.bridalix.survey.event.events.PreSurveyPageEvent;
import com.bridalix.survey.event.events.PreUserDeleteEvent;
import com.bridalix.survey.event.events.RespondentCompleteEvent;
import com.bridalix.survey.event.events.RespondentDataFoundEvent;
import com.bridalix.survey.event.events.ResponseEvent;
import com.bridalix.survey.event.events.SurveyDeletedEvent;
import com.bridalix.survey.event.events.SurveyEvent;
import com.bridalix.survey.event.events.SurveySaveEvent;
import com.bridalix.survey.event.events.UserDeletedEvent;
import com.bridalix.survey.plugin.event.PluginBusEvent;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.Vector;

import strings.StringTable;

/**
 * An internal class used to manage the bus.
 */
public class PluginBus {
  private static final Logger log = Logger
      .getLogger(StringTable.get(92137));

  /**
   * Registered components in registration order; also the lock that guards both this vector and
   * the cache.
   */
  private Vector busComponents = new Vector();
  /**
   * Array snapshot of busComponents, null whenever an add or remove has made it stale.
   */
  private IPBComponent[] cache;

  /**
   * Builds the snapshot lazily under the lock, so a burst of add and remove calls costs one copy
   * at the next read. The same array instance goes to every caller until the next change, so
   * writing into it would change what send sees.
   */
  public  IPBComponent[] getComponents() {
    synchronized (busComponents) {
      if (cache == null) {
        cache = new IPBComponent[busComponents.size()];
        busComponents.copyInto(cache);
      }
      return cache;
    }
  }

  /**
   * Duplicates are not checked: a component added twice receives each event twice.
   */
  public void addToBus(IPBComponent c) {
    synchronized (busComponents) {
      busComponents.addElement(c);
      cache = null;
    }
  }

  /**
   * Vector removes only the first entry equal to the argument, so a component added twice stays
   * registered once.
   */
  public void removeFromBus(IPBComponent c) {
    synchronized (busComponents) {
      busComponents.removeElement(c);
      cache = null;
    }
  }

  public void send(PluginBusEvent pe) {
    // The snapshot is taken once, so components added or removed while this loop runs do not
    // change the current delivery.
    IPBComponent[] clients = getComponents();
    for (int i = 0; i < clients.length; i++) {
      // A component that throws is logged and skipped, and delivery goes on. Because the veto
      // check comes after the call, a veto set by a component that then throws is noticed only
      // after the next component has handled the event.
      try {
        clients[i].handleEvent(pe);
        // The first veto ends delivery: with components A, B and C where B vetoes, C never sees
        // the event.
        if (pe.isVetoed()) {
          return;
        }
      } catch (Throwable e) {
        log
            .error(StringTable.get(400643)
                + Utilities.getStackTraceAsString(e));
      }
    }
  }

  /**
   * Tests the event's type in a fixed order and returns a new plugin event holding copies of the
   * matching fields, built with a null listener. Each specific type returns at once, so the order
   * only matters for types that extend one another.
   */
  protected static PluginBusEvent getPluginEvent(Event apEvent) {
    // The admin translation is kept here but not returned, so an admin event that also matches a
    // later specific type gets that type's event; the plain admin event is the last resort.
    PluginBusEvent adminEvent = null;
    if (apEvent instanceof AdminEvent) {
      AdminEvent e = (AdminEvent) apEvent;
      com.bridalix.survey.plugin.event.AdminEvent pe = new com.bridalix.survey.plugin.event.AdminEvent(
          null);
      pe.setUserId(e.getUserId());
      adminEvent = pe;
    }

    if (apEvent instanceof DisplayQuestionEvent) {
      DisplayQuestionEvent e = (DisplayQuestionEvent) apEvent;
      com.bridalix.survey.plugin.event.DisplayQuestionEvent pe = new com.bridalix.survey.plugin.event.DisplayQuestionEvent(
          null);
      pe.setQuestionNo(e.getQuestionNo());
      pe.setRespondentId(e.getRespondentId());
      return pe;
    }
    if (apEvent instanceof NewRespondentEvent) {
      NewRespondentEvent e = (NewRespondentEvent) apEvent;
      com.bridalix.survey.plugin.event.NewRespondentEvent pe = new com.bridalix.survey.plugin.event.NewRespondentEvent(
          null);
      pe.setRespondentId(e.getRespondentId());
      return pe;
    }
    if (apEvent instanceof NewSurveyEvent) {
      NewSurveyEvent e = (NewSurveyEvent) apEvent;
      com.bridalix.survey.plugin.event.NewSurveyEvent pe = new com.bridalix.survey.plugin.event.NewSurveyEvent(
          null);
      pe.setSurveyId(e.getSurveyId());
      return pe;
    }
    if (apEvent instanceof NewUserEvent) {
      NewUserEvent e = (NewUserEvent) apEvent;
      com.bridalix.survey.plugin.event.NewUserEvent pe = new com.bridalix.survey.plugin.event.NewUserEvent(
          null);
      pe.setNewUserId(e.getNewUserId());
      return pe;
    }
    if (apEvent instanceof PreSurveyDeleteEvent) {
      PreSurveyDeleteEvent e = (PreSurveyDeleteEvent) apEvent;
      com.bridalix.survey.plugin.event.PreSurveyDeleteEvent pe = new com.bridalix.survey.plugin.event.PreSurveyDeleteEvent(
          null);
      pe.setSurveyId(e.getSurveyId());
      return pe;
    }
    if (apEvent instanceof PreSurveyPageEvent) {
      PreSurveyPageEvent e = (PreSurveyPageEvent) apEvent;
      com.bridalix.survey.plugin.event.PreSurveyPageEvent pe = new com.bridalix.survey.plugin.event.PreSurveyPageEvent(
          null);
      pe.setResources(e.getResources());
      pe.setRespondentId(e.getRespondentId());
      return pe;
    }
    if (apEvent instanceof PreUserDeleteEvent) {
      PreUserDeleteEvent e = (PreUserDeleteEvent) apEvent;
      com.bridalix.survey.plugin.event.PreUserDeleteEvent pe = new com.bridalix.survey.plugin.event.PreUserDeleteEvent(
          null);
      pe.setDeletedUserId(e.getDeletedUserId());
      return pe;
    }
    if (apEvent instanceof RespondentCompleteEvent) {
      RespondentCompleteEvent e = (RespondentCompleteEvent) apEvent;
      com.bridalix.survey.plugin.event.RespondentCompleteEvent pe = new com.bridalix.survey.plugin.event.RespondentCompleteEvent(
          null);
      pe.setRespondentId(e.getRespondentId());
      return pe;
    }
    if (apEvent instanceof RespondentDataFoundEvent) {
      RespondentDataFoundEvent e = (RespondentDataFoundEvent) apEvent;
      com.bridalix.survey.plugin.event.RespondentDataFoundEvent pe = new com.bridalix.survey.plugin.event.RespondentDataFoundEvent(
          null);
      pe.setRespondentId(e.getRespondentId());
      return pe;
    }
    if (apEvent instanceof ResponseEvent) {
      ResponseEvent e = (ResponseEvent) apEvent;
      com.bridalix.survey.plugin.event.ResponseEvent pe = new com.bridalix.survey.plugin.event.ResponseEvent(
          null);
      pe.setQuestionNo(e.getQuestionNo());
      pe.setRespondentId(e.getRespondentId());
      return pe;
    }
    if (apEvent instanceof SurveyDeletedEvent) {
      SurveyDeletedEvent e = (SurveyDeletedEvent) apEvent;
      com.bridalix.survey.plugin.event.SurveyDeletedEvent pe = new com.bridalix.survey.plugin.event.SurveyDeletedEvent(
          null);
      pe.setSurveyId(e.getSurveyId());
      return pe;
    }
    if (apEvent instanceof SurveySaveEvent) {
      SurveySaveEvent e = (SurveySaveEvent) apEvent;
      com.bridalix.survey.plugin.event.SurveySaveEvent pe = new com.bridalix.survey.plugin.event.SurveySaveEvent(
          null);
      pe.setRespondentId(e.getRespondentId());
      pe.setSurveyReturnMessage(e.getSurveyReturnMessage());
      return pe;
    }
    if (apEvent instanceof UserDeletedEvent) {
      UserDeletedEvent e = (UserDeletedEvent) apEvent;
      com.bridalix.survey.plugin.event.UserDeletedEvent pe = new com.bridalix.survey.plugin.event.UserDeletedEvent(
          null);
      pe.setDeletedUserEmail(e.getDeletedUserEmail());
      pe.setDeletedUserId(e.getDeletedUserId());
      pe.setDeletedUserLogin(e.getDeletedUserLogin());
      pe.setDeletedUserMemo(e.getDeletedUserMemo());
      pe.setDeletedUserName(e.getDeletedUserName());
      return pe;
    }
    // A survey event with no more specific plugin event above gets the plain plugin survey event.
    if (apEvent instanceof SurveyEvent) {
      SurveyEvent e = (SurveyEvent) apEvent;
      com.bridalix.survey.plugin.event.SurveyEvent pe = new com.bridalix.survey.plugin.event.SurveyEvent(
          null);
      // Only the survey id is carried, so a survey subclass that reaches this point, such as a
      // save-screen event, passes on none of its own fields.
      pe.setSurveyId(e.getSurveyId());
      return pe;
    }
    // An admin event with no more specific plugin event above gets the plain plugin admin event;
    // any other event type not listed above gives null, so callers must handle it.
    return adminEvent;
  }
}
