/*
 * Empty interface in the menu package; it declares no members.
 */
package com.bridalix.survey.plugin.interfaces.menu;

public interface IPageActionSurvey {
}
