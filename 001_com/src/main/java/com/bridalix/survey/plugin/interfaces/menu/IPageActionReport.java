package com.bridalix.survey.plugin.interfaces.menu;

/**
 * Declares no members: plugins implement it to add page actions to the report screens.
 */
public interface IPageActionReport {
}
