package com.bridalix.survey.plugin;

import com.bridalix.survey.database.PluginDB;
import com.bridalix.survey.persistence.PersistenceException;
import com.bridalix.survey.plugin.api.PluginUtil;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

/**
 * Base class for plugins. Each default returns a placeholder, so a subclass overrides only what it
 * needs. Stored properties are keyed by getClassName(), so overriding that method (as Broken does)
 * changes which property rows a plugin reads and writes.
 */
public abstract class Plugin {
	// ======================================= Static Fields
	protected static Logger log = Logger.getLogger("com.bridalix.survey.plugin.Plugin");
	public static final String DEFAULT_SETUP_HTML = "No setup screen is defined.";
	// ======================================= Instance variables
	JAR jar;
	private String errorMsg = null;
	/**
	 * Set when start() throws inside JAR.addPlugin; the plugin is still kept in the JAR's list.
	 */
	private boolean failedToLoad = false;	
	// ======================================= Methods
	/**
	 * Returns the class name.
	 */
	public String getClassName() {
		return getClass().getName();
	}	

	protected final void setFailedToLoad(boolean set) {
		this.failedToLoad = set;
	}
	
	public final boolean getFailedToLoad() {
		return failedToLoad;
	}
	
	public JAR getJAR() {
		return jar;
	}
	
	public final void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	public final String getErrorMsg() {
		return errorMsg;
	}
	
	/**
	 * Returns the HTML to display in the settings screen of this plugin.
	 */
	public String getSetupHTML() {
		return DEFAULT_SETUP_HTML;
	}

	/**
	 * Returns function HTML for the function with the given number.
	 * 
	 * @param functionNo the function no.
	 */	
	public String getFunctionHTML(int functionNo, HashMap resources) {
		return "No function screen is defined.";
	}
	
	/**
	 * Returns the number of functions this plugin provides.
	 * By default this returns 1.
	 */
	public int getFunctionCount() {
		return 1;
	}
		
	/**
	 * Returns the URL that is opened when some function of this plugin is selected.
	 * 
	 * @param functionNo the function no.
	 * @param resources the resources, e.g. the HTTP request and session of the current user.
	 */
	public String getFunctionUrl(int functionNo, HashMap resources) {
		return Utilities.getPluginFunctionUrl(functionNo, resources, getClassName());
	}
	
	/**
	 * Returns true if the user with the given id has rights to the function with the given number.
	 * 
	 * @param functionNo the function no.
	 * @param resources the resources, e.g. the HTTP request and session of the current user.
	 */
	public boolean hasFunctionAccess(long userId, int functionNo, HashMap resources) {
		// Grants every user every function by default; override to restrict access.
		return true;
	}
	
	/**
	 * Get the label for this function, i.e. the string that is shown to the user.
	 * 
	 * @param functionNo the function no.
	 * @param resources the HttpServletRequest, session etc.
	 */
	public String getFunctionLabel(int functionNo, HashMap resources) {
		String className = getClassName();
		String name = Utilities.getPluginProperty(className, PluginConstants.PROPERTY_NAME);
		// Falls back to the class name when the name property is null or empty. The label is the
		// same for every functionNo unless a subclass overrides this.
		return (name == null || name.equals("")) ? className : name; 
	}
	
	/**
	 * Get the small icon (URL) for this function, if any is to be used.
	 * 
	 * @param functionNo the function no.
	 * @param resources the HttpServletRequest, session etc.
	 */
	public String getFunctionIconSmall(int functionNo, HashMap resources) {
		return null;
	}

	/**
	 * Get the big icon (URL) for this function, if any is to be used.
	 * 
	 * @param functionNo the function no.
	 * @param resources the HttpServletRequest, session etc.
	 */
	public String getFunctionIconBig(int functionNo, HashMap resources) {
		return null;
	}
	
	/**
	 * Return true if function data received from function HTML form should be multipart.
	 * @param functionNo the function no.
	 * @param resources the HttpServletRequest, session etc.
	 */
	public boolean isMultipartFunctionData(int functionNo, HashMap resources) {
		return false;
	}
	
	/**
	 * Returns the setup HTML of this plugin.
	 */
	public String getSetupHTML(HashMap resources) {
		return DEFAULT_SETUP_HTML;
	}
	
	/**
	 * Performs processing on user input in the function screen of the function: the data contained in resources
	 * may contain posted function form data.
	 */
	public ProcessResult processFunctionHTML(int functionNo, HashMap resources) {
		return new ProcessResult("The plugin doesn't support this function (method processFunctionHTML(int functionNo, HashMap resources) is not implemented)", true);
	}

	/**
	 * Performs processing on user input in the setup screen of the plugin: the data contained in resources
	 * may contain posted setup form data.
	 */
	public ProcessResult processSetupHTML(HashMap resources) {
		return new ProcessResult("The plugin doesn't support setup (method processSetup(HashMap resources) is not implemented)", true);
	}
	
	/**
	 * Returns the help page for this plugin.
	 */
	public String getHelpHTML() {
		return "No help screen is defined";
	}
	
	/**
	 * Returns the URL for the help page for this plugin.
	 */
	public String getHelpURL() {
		return null;
	}
	
	/**
	 * Called to notify the plugin that it should start what ever it needs to start to serve the request.
	 */
	public void start() {
	}
	
	/**
	 * Called to notify the plugin that it should stop whatever it needs to stop.
	 */
	public void stop() {
	}

	/** May be overridden if one wants to process the posted setup data, and return the (HTML) result. */
	public String processSetup(Map data) {
		return "This plugin does not perform any configuration.";
	}	
	
	/**
	 * Sets a property for this plugin.
	 */
	public void setProperty(String key, String value) throws PersistenceException {
		// Properties are scoped by getClassName(), so two plugins can use the same key without
		// clashing.
		PluginDB db = new PluginDB();
		db.setProperty(key, value, getClassName());
	}
	
	/**
	 * Returns a property value for this plugin, or an empty string if it is not set.
	 */
	public String getProperty(String key) throws PersistenceException {
		PluginDB db = new PluginDB();
		String s = db.getProperty(key, getClassName());
		// An unset value comes back as "", never null, so callers cannot tell unset from
		// set-to-empty.
		if (s == null) s = "";
		return s;
	}
	
	/**
	 * Gets all properties for this plugin.
	 */
	public HashMap getAllProperties() throws PersistenceException {
		PluginDB db = new PluginDB();
		return db.getAllProperties(getClassName());
	}
	
	/**
	 * Returns defaultValue when the value is unset, empty or not a decimal long; e.g. "42" gives
	 * 42, while "4.2" or "abc" give defaultValue.
	 */
	public long getLongProperty(String key, long defaultValue) throws PersistenceException {
		String s = getProperty(key);
		if (Utilities.isNullOrEmpty(s))
			return defaultValue;
		try {
			return Long.parseLong(s);
		}
		catch (NumberFormatException ex) {
			return defaultValue;
		}
	}
	
	/**
	 * Removes a property for this plugin.
	 */
	public void removeProperty(String key) throws PersistenceException {
		PluginDB db = new PluginDB();
		db.removeProperty(key, getClassName());
	}
	
	/**
	 * Removes all properties of this plugin.
	 */
	public void removeAllProperties() throws PersistenceException {
		PluginDB db = new PluginDB();
		db.deleteAllPropertiesOfPlugin(getClassName());
	}
	
	/** Looks for a properties file named like this: [Plugin class name without package prefix].properties.
	 * If not found or unreadable, logs an error and returns null. */
	public Properties loadPropertiesFile() {
		// Only the simple class name is used, so com.a.MyPlugin and com.b.MyPlugin both read
		// <system home>/WEB-INF/plugins/MyPlugin.properties.
		File f = new File(PluginUtil.getSystemHome() + "/WEB-INF/plugins/" + this.getClass().getSimpleName() + ".properties");
		try {
			FileInputStream fis = new FileInputStream(f);
			BufferedInputStream bis = new BufferedInputStream(fis);
			Properties props = new Properties();
			props.load(bis);
			// Closing fis releases the file handle; the buffered wrapper holds no other resource.
			fis.close();
			PluginUtil.info (String.format("Plugin.loadPropertiesFile(): file: %s", f.getAbsolutePath()));
			return props;
		} catch (FileNotFoundException e) {
			PluginUtil.error("Plugin.loadPropertiesFile(): file not found: " + f.getAbsolutePath());
			return null;
		} catch (IOException e) {
			PluginUtil.error("Plugin.loadPropertiesFile(): " + e.getMessage());
			return null;
		}
	}
	
	// ======================================= Inner classes	
	
	/**
	 * A JAR contains plugins.
	 */
	public static class JAR {
		// ======================================= Instance variables
		private String path;				// Full path of the jar
		private PluginJARClassLoader classLoader;	// The class loader for this jar
		private Vector plugins; 					// Plugin[]
		// ======================================= Constructors
		public JAR(String pPath, PluginJARClassLoader pClassLoader) {
			this.path = pPath;
			this.classLoader = pClassLoader;
			this.plugins = new Vector();
		}
		// ======================================= Methods
		public String getPath() {
			return path;
		}
		
		public PluginJARClassLoader getClassLoader() {
			return classLoader;
		}
		
		/**
		 * Returns a new array each call; changing it does not change the JAR's list.
		 */
		public Plugin[] getPlugins() {
			Plugin[] array = new Plugin[plugins.size()];
			plugins.copyInto(array);
			return array;
		}
		
		public void addPlugin(Plugin pPlugin) {
			// The back-reference is set before start(), so getJAR() already works inside start().
			pPlugin.jar = this;
			try {
				pPlugin.start();
			}
			catch (Exception ex) {
				log.error(Utilities.getStackTraceAsString(ex));
				pPlugin.setFailedToLoad(true);
			}
			plugins.addElement(pPlugin);
		}
		
		/**
		 * Appends in insertion order and does not clear target first.
		 */
		void copyPluginsInto(Vector target) {
			for (int i = 0; i < plugins.size(); i++)
				target.addElement(plugins.elementAt(i));
		}
	}
	
	/**
	 * Represents a broken plugin, known only by its class name.
	 */
	public static class Broken extends Plugin {
		private String className;
		Broken(String pClassName) {
			className = pClassName;
		}
		@Override
		public String getClassName() {
			return className;
		}
	}
}
