/*
 * Defines the shared keys of the resource administration: string menu identifiers, integer
 * resource-type codes and two file-list selectors that pick between a user's own files and common
 * files.
 */
package com.bridalix.survey.view.admin.resource;

/**
 * Constants for this package.
 */
public class ResourceConstants {
	/**
	 * String keys, one per resource menu entry, with one general key for the resources section
	 * itself.
	 */
	public static final String MENU_RESOURCES = "resources";
	public static final String MENU_DROPDOWNS = "dropdowns";
	public static final String MENU_INVITEE_LISTS = "inviteeLists";
	public static final String MENU_QUESTION_LIBRARIES = "questionLibraries";
	public static final String MENU_HEADERS = "headers";
	public static final String MENU_FOOTERS = "footers";
	public static final String MENU_CSS_FILES = "cssFiles";
	public static final String MENU_IMAGES = "images";
	public static final String MENU_TEMPLATES = "templates";
	public static final String MENU_FILES = "files";

	/**
	 * Resource types are numbered consecutively from 1 to 9, one code per kind of resource, so
	 * each code is distinct.
	 */
	public static final int RESOURCE_TYPE_DROPDOWN = 1;
	public static final int RESOURCE_TYPE_INVITEE_LIST = 2;
	public static final int RESOURCE_TYPE_QUESTION_LIBRARY = 3;
	public static final int RESOURCE_TYPE_HEADER = 4;
	public static final int RESOURCE_TYPE_FOOTER = 5;
	public static final int RESOURCE_TYPE_CSS_FILE = 6;
	public static final int RESOURCE_TYPE_IMAGE = 7;
	public static final int RESOURCE_TYPE_TEMPLATE_FILE = 8;
	public static final int RESOURCE_TYPE_OTHER_FILE = 9;

	/**
	 * ResourceForm starts its fileListType at FILE_LIST_MY_FILES, so the user's own files are
	 * listed until another type is set.
	 */
	public static final int FILE_LIST_MY_FILES = 1;
	public static final int FILE_LIST_COMMON_FILES = 2;
}
