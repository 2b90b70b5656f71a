/*
 * Empty class with only its implicit no-argument constructor and no state.
 */
package com.bridalix.survey.plugin.interfaces.menu;

public class IPageActionSetup {

}
