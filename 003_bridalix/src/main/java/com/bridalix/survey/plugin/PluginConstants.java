/*
 * String keys shared by plugin code: keys into the resources map passed to plugin methods, HTTP
 * request parameter names, plugin property names and a session attribute name.
 */
package com.bridalix.survey.plugin;

public class PluginConstants {
	public static final String RESOURCE_HTTP_REQUEST 						= "HttpRequest";	
	public static final String RESOURCE_HTTP_RESPONSE 						= "HttpResponse";
	/**
	 * Alias holding the same value, so both names address the same resources entry.
	 */
	public static final String RESOURCE_HTTP_RESPONCE 						= RESOURCE_HTTP_RESPONSE;
	public static final String RESOURCE_UPLOAD_FILES 						= "uploadFiles";
	public static final String RESOURCE_UPLOAD_FILE		 					= "uploadFile";
	public static final String PARAM_UPLOAD_FILE_NAME_BASE 					= "plugin_uploadFiles";
	public static final String PARAM_UPLOAD_FILE_NAME			 			= "plugin_uploadFile";
	/**
	 * Numbered upload parameters are the base name plus a zero-based index, so constant 1 maps to
	 * index 0 and constant 4 to index 3.
	 */
	public static final String PARAM_UPLOAD_FILE_NAME_1						= "plugin_uploadFiles[0]";
	public static final String PARAM_UPLOAD_FILE_NAME_2 					= "plugin_uploadFiles[1]";
	public static final String PARAM_UPLOAD_FILE_NAME_3 					= "plugin_uploadFiles[2]";
	public static final String PARAM_UPLOAD_FILE_NAME_4 					= "plugin_uploadFiles[3]";
	public static final String PARAM_FUNCTION_NO 							= "functionNo";
	public static final String PARAM_CLASS_NAME 							= "pluginClassName";
	public static final String PARAM_ORIGINAL_QUERY_STRING 					= "origQueryString";
	public static final String PROPERTIES_PREFIX 							= "plugin";
	/**
	 * Plugin.getFunctionLabel reads this property and falls back to the class name when it is null
	 * or empty.
	 */
	public static final String PROPERTY_NAME 								= "name";
	public static final String PROPRETY_VERSION 							= "version";
	public static final String PROPRETY_AUTHOR 								= "author";
	public static final String PROPERTY_BUILD 								= "build";
	public static final String PROPERTY_DOCS 								= "docs";
	public static final String SESSION_ATTRIBUTE_USER_ID 					= "USER_ID";
}
