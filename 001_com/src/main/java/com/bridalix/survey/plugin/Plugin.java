package com.bridalix.survey.plugin;

import app.survey.store.PropertyDao;

import strings.StringTable;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Defines a plugin. Concrete classes should extend this class and override
 * the attribute get methods, <code>start</code> and <code>stop</code> methods.
 */
public abstract class Plugin {

	//
	// Statics and constants.
	//

	private static final Logger logger = Logger.getLogger(StringTable.get(89059));
	/**
	 * Plain text fallback; the base class itself returns setup HTML from the string table instead.
	 */
	public static final String DEFAULT_SETUP_HTML = "No setup screen is defined.";

	//
	// Members.
	//

	private JAR jar;
	/**
	 * Stays null until the plugin sets a message.
	 */
	private String errorMsg = null;
	/**
	 * Set by JAR.addPlugin when start() throws; the plugin is still kept in its JAR.
	 */
	private boolean failedToLoad = false;

	//
	// Methods.
	//

	/**
	 * This plugin's class name.
	 */
	public String getClassName() {
		// Properties, function URLs and labels are all keyed by this value, and Broken overrides
		// it with its stored name.
		return getClass().getName();
	}

	/**
	 * Final and protected, so only subclasses and the nested JAR class can mark a plugin as
	 * failed.
	 */
	protected final void setFailedToLoad(boolean failed) {
		failedToLoad = failed;
	}

	/**
	 * Has this plugin failed to load.
	 */
	public final boolean getFailedToLoad() {
		return failedToLoad;
	}

	/**
	 * Get the JAR this plugin belongs to.
	 */
	public JAR getJAR() {
		return jar;
	}

	/**
	 * The plugin can put an error message here to be shown to the user.
	 */
	public final void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
	}

	/**
	 * @return Plugin error message.
	 */
	public final String getErrorMsg() {
		return errorMsg;
	}

	/**
	 * Defines the plugin setup screen HTML text.
	 */
	public String getSetupHTML() {
		return StringTable.get(91851);
	}

	/**
	 * Defines the HTML of the given plugin function.
	 *
	 * @param functionNo Number which the plugin can use to determine the function
	 *                   that it needs to use.
	 * @param params     Param map containing the new params.
	 */
	public String getFunctionHTML(int functionNo, HashMap params) {
		return StringTable.get(91879);
	}

	/**
	 * Tells how many functions the plugins functionality consists.
	 */
	public int getFunctionCount() {
		// By default a plugin exposes one function.
		return 1;
	}

	/**
	 * The URL of the given plugin function.
	 *
	 * @param functionNo Number which the plugin can use to determine the function
	 *                   that it needs to use.
	 * @param params     Param map containing the new params.
	 */
	public String getFunctionUrl(int functionNo, HashMap params) {
		// The URL carries this plugin's class name, so a Broken plugin's URL uses its stored name.
		return Utilities.buildFunctionUrl(functionNo, params, getClassName());
	}

	/**
	 * Tells if this function is accessible for given user. Default is always true.
	 */
	public boolean hasFunctionAccess(long userId, int functionNo, HashMap params) {
		return true;
	}

	/**
	 * The label of this function. If not overridden, will use this plugin's
	 * name (in the properties file), or the class name if none is set.
	 */
	public String getFunctionLabel(int functionNo, HashMap params) {
		String l = getClassName();
		// A null or empty property value falls back to the class name.
		String ltemp = Utilities.getPluginProperty(l, StringTable.get(79454));
		if (ltemp != null && !ltemp.equals(""))
			l = ltemp;
		return l;
	}

	/**
	 * The small icon of the function. Default is null.
	 *
	 * @param functionNo Number which the plugin can use to determine the function
	 *                   that it needs to use.
	 * @param params Param map containing the new params.
	 */
	public String getFunctionIconSmall(int functionNo, HashMap params) {
		return null;
	}

	/**
	 * The big icon of the function. Default is null.
	 *
	 * @param functionNo Number which the plugin can use to determine the function
	 *                   that it needs to use.
	 * @param params     Param map containing the new params.
	 */
	public String getFunctionIconBig(int functionNo, HashMap params) {
		return null;
	}

	/**
	 * Tells if the function data is sent as multipart data. By default false is
	 * returned.
	 */
	public boolean isMultipartFunctionData(int functionNo, HashMap params) {
		return false;
	}

	/**
	 * This can be used to implement the configuration page of plugin.
	 *
	 * @return The HTML to present in the plugin configuration page.
	 */
	public String getSetupHTML(HashMap params) {
		return StringTable.get(91851);
	}

	/**
	 * This will be called after the user submits the HTML page that is returned by
	 * <code>getSetupHTML(HashMap)</code>.
	 *
	 * @param params The parameters submitted in the HTML page returned by
	 *               <code>getSetupHTML(HashMap)</code>.
	 * @return The result of the processing.
	 */
	public ProcessResult processSetupHTML(HashMap params) {
		// The second argument is the error flag, so the default reports an error.
		return new ProcessResult(StringTable.get(91634), true);
	}

	/**
	 * @param params The parameters submitted in the HTML page returned by
	 *               <code>getFunctionHTML(int, HashMap)</code>.
	 * @return The result of the processing.
	 */
	public ProcessResult processFunctionHTML(int functionNo, HashMap params) {
		// Also an error result unless a subclass overrides it.
		return new ProcessResult(StringTable.get(91727), true);
	}

	/**
	 * Get the plugin help HTML.
	 *
	 * @see #getHelpURL()
	 */
	public String getHelpHTML() {
		return StringTable.get(91608);
	}

	/**
	 * Tells the location where the help files are. Default url returns null.
	 */
	public String getHelpURL() {
		return null;
	}

	/**
	 * Called when this plugin is started.
	 */
	public void start() {
	}

	/**
	 * Called when this plugin is stopped.
	 */
	public void stop() {
	}

	/**
	 * Instead use <code>processSetupHTML(HashMap)</code>.
	 *
	 * @see #processSetupHTML(HashMap)
	 */
	public String processSetup(Map params) {
		return StringTable.get(91560);
	}

	/**
	 * Save a string property for this plugin.
	 */
	public void setProperty(String name, String value) throws Exception {
		// A new DAO per call; properties are scoped by getClassName(), so two instances of one
		// class share the same values.
		PropertyDao dao = new PropertyDao();
		dao.saveProperty(name, value, getClassName());
	}

	/**
	 * Get a string property of this plugin. Returns an empty string if not set.
	 */
	public String getProperty(String name) throws Exception {
		String value;
		PropertyDao dao = new PropertyDao();
		value = "";
		value = dao.getProperty(name, getClassName());
		// Unset and empty values look the same to callers.
		if (value == null)
			value = "";
		return value;
	}

	/**
	 * Remove a string property of this plugin.
	 */
	public void removeProperty(String name) throws Exception {
		PropertyDao dao = new PropertyDao();
		dao.deleteProperty(name, getClassName());
	}

	/**
	 * One instance per JAR. Contains the plugins in this JAR.
	 */
	public static class JAR {

		private String name;
		private PluginClassLoader loader;
		private Vector plugins;

		public JAR(String name, PluginClassLoader loader) {
			this.name = name;
			this.loader = loader;
			plugins = new Vector();
		}

		public String getName() {
			return name;
		}

		public PluginClassLoader getLoader() {
			return loader;
		}

		/**
		 * Returns a new array, so changes to it do not alter this JAR's list.
		 */
		public Plugin[] getPlugins() {
			Plugin[] array = new Plugin[plugins.size()];
			plugins.copyInto(array);
			return array;
		}

		/**
		 * Assigns this JAR to the plugin, starts it and adds it to this JAR.
		 */
		public void addPlugin(Plugin plugin) {
			// The JAR is assigned before start() so that start() can already call getJAR().
			plugin.jar = this;
			try {
				plugin.start();
			} catch (Exception e) {
				logger.error(Utilities.getStackTraceAsString(e));
				plugin.setFailedToLoad(true);
			}
			// Added even when start() failed, so failed plugins still appear in getPlugins().
			plugins.addElement(plugin);
		}

		/**
		 * Appends in insertion order and does not clear dest first.
		 */
		void copyPluginsInto(Vector dest) {
			for (int i = 0; i < plugins.size(); i++) {
				dest.addElement(plugins.elementAt(i));
			}
		}
	}

	/**
	 * This denotes a plugin that is broken. The class name is the only information
	 * accessible to the program.
	 */
	public static class Broken extends Plugin {
		private String className;

		/**
		 * Package-private, so only code in this package creates Broken entries.
		 */
		Broken(String className) {
			this.className = className;
		}

		@Override
		public String getClassName() {
			return className;
		}
	}
}
