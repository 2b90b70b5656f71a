package com.bridalix.survey.plugin;

/**
 * Constands for the plugin modules.
 */
public class PluginConstants {

	/**
	 * Resource key for the current HTTP request.
	 */
	public final static String RESOURCE_HTTP_REQUEST = "HttpRequest";
	/**
	 * Resource key for the current HTTP response.
	 */
	public final static String RESOURCE_HTTP_RESPONCE = "HttpResponse";
	/**
	 * Resource key for the uploaded files.
	 */
	public final static String RESOURCE_UPLOAD_FILES = "uploadFiles";

	/**
	 * Base name of the upload file parameters.
	 */
	public final static String PARAM_UPLOAD_FILE_NAME_BASE = "plugin_uploadFiles";
	/**
	 * Names of the upload file parameters.
	 */
	public final static String PARAM_UPLOAD_FILE_NAME_1 = "plugin_uploadFiles[0]";
	/**
	 * Indices start at zero: NAME_1 is "plugin_uploadFiles[0]" and NAME_4 is
	 * "plugin_uploadFiles[3]". Each name is the base name plus the index in brackets, so at most
	 * four uploads are named here.
	 */
	public final static String PARAM_UPLOAD_FILE_NAME_2 = "plugin_uploadFiles[1]";
	public final static String PARAM_UPLOAD_FILE_NAME_3 = "plugin_uploadFiles[2]";
	public final static String PARAM_UPLOAD_FILE_NAME_4 = "plugin_uploadFiles[3]";
	/**
	 * The function number.
	 */
	public final static String PARAM_FUNCTION_NO = "functionNo";
	/**
	 * Name of the running plugin class.
	 */
	public final static String PARAM_CLASS_NAME = "pluginClassName";
	/**
	 * The original query string of the request.
	 */
	public final static String PARAM_ORIGINAL_QUERY_STRING = "origQueryString";

	//
	// Plugin properties.
	//

	public final static String PROPERTIES_PREFIX = "plugin";
	public final static String PROPERTY_NAME = "name";
	public final static String PROPRETY_VERSION = "version";
	public final static String PROPRETY_AUTHOR = "author";
	public final static String PROPERTY_BUILD = "build";
	public final static String PROPERTY_DOCS = "docs";

	//
	// Other constants.
	//

	public final static String SESSION_ATTRIBUTE_USER_ID = "USER_ID";
}
