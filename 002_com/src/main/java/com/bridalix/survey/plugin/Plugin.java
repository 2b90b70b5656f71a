package com.bridalix.survey.plugin;

import app.export.PluginPropertyStore;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import strings.StringTable;

/**
 * Base class of all plugins.
 */
public abstract class Plugin {
  private static final Logger logger = Logger.getLogger(StringTable
      .get(92137));

  public static final String DEFAULT_SETUP_HTML =  "No setup screen is defined.";

  /**
   * The JAR this plugin was loaded from. Set by JAR.addPlugin.
   */
  private JAR jar;
  private String errorMsg = null;
  /**
   * Set when start() throws inside JAR.addPlugin. Such a plugin still stays in its jar's list.
   */
  private boolean failedToLoad = false;

  /**
   * Serves as the key for stored properties, function URLs and labels. Broken overrides it with
   * the name of the class that failed.
   */
  public String getClassName() {
    return getClass().getName();
  }

  /**
   * Internal.
   */
  protected final void setFailedToLoad(boolean b) {
    failedToLoad = b;
  }

  public final boolean getFailedToLoad() {
    return failedToLoad;
  }

  /**
   * null until JAR.addPlugin has been called for this plugin.
   */
  public JAR getJAR() {
    return jar;
  }

  public final void setErrorMsg(String msg) {
    errorMsg = msg;
  }

  public final String getErrorMsg() {
    return errorMsg;
  }

  /**
   * Returns the HTML of the setup screen of this plugin.
   */
  public String getSetupHTML() {
    return StringTable.get(94929);
  }

  /*****************************************************************
   * HTML functions. *
   *****************************************************************/
  /**
   * Returns the HTML of the given function.
   */
  public String getFunctionHTML(int funcNum, HashMap args) {
    return StringTable.get(94957);
  }

  /**
   * Returns the number of functions this plugin offers.
   */
  public int getFunctionCount() {
    // The default offers one function. Subclasses with more must override this together with the
    // function methods.
    return 1;
  }

  /**
   * Generate the URL for the given function call.
   */
  public String getFunctionUrl(int funcNum, HashMap args) {
    return Utilities.getPluginFunctionUrl(funcNum, args, getClassName());
  }

  /**
   * Tell if the user has permission to access the plugin function identified
   * by "funcNum" and "args".
   */
  public boolean hasFunctionAccess(long userId, int funcNum, HashMap args) {
    // The default grants every user access to every function. Override it to restrict access.
    return true;
  }

  /**
   * Returns the label of a function. Falls back to the class name when no
   * label is found.
   */
  public String getFunctionLabel(int funcNum, HashMap args) {
    String methodReference = StringTable.get(81818);
    String label = Utilities.getPluginProperty(getClassName(), methodReference);
    if (label == null || label.equals("")) {
      label = getClassName();
    }
    return label;
  }

  /**
   * Returns the small icon of a function.
   */
  public String getFunctionIconSmall(int funcNum, HashMap args) {
    return null;
  }

  public String getFunctionIconBig(int funcNum, HashMap args) {
    return null;
  }

  /**
   * Tells whether the data of the given function is sent as a multipart form.
   */
  public boolean isMultipartFunctionData(int funcNum, HashMap args) {
    return false;
  }

  /*****************************************************************
   * End HTML functions *
   *****************************************************************/
  public String getSetupHTML(HashMap args) {
    return StringTable.get(94929);
  }

  /**
   * Processes the data submitted to a function.
   */
  public ProcessResult processFunctionHTML(int funcNum, HashMap args) {
    return new ProcessResult(StringTable.get(94805), true);
  }

  /**
   * Same as above but for the setup screen.
   */
  public ProcessResult processSetupHTML(HashMap args) {
    return new ProcessResult(StringTable.get(94712), true);
  }

  public String getHelpHTML() {
    return StringTable.get(94686);
  }

  public String getHelpURL() {
    return null;
  }

  /**
   * Called once by JAR.addPlugin as the plugin is added. An Exception thrown here marks the plugin
   * failed, but it stays registered.
   */
  public void start() {
  }

  public void stop() {
    // Do nothing.
  }

  public String processSetup(Map requestParams) {
    return StringTable.get(94638);
  }

  /**
   * Save a persistent property of this plugin class.
   */
  public void setProperty(String key, String value) throws Exception {
    // Properties are keyed by class name, so all instances of one plugin class share them.
    PluginPropertyStore p = new PluginPropertyStore();
    p.saveProperty(key, value, getClassName());
  }

  /**
   * Get a persistent property of this plugin class, or an empty string if
   * it is not set.
   */
  public String getProperty(String key) throws Exception {
    String property = "";
    PluginPropertyStore p = new PluginPropertyStore();
    property = p.getPropertyValue(key, getClassName());
    // A missing property comes back as an empty string, so an unset key looks the same as a stored
    // empty value.
    if (property == null) {
      property = "";
    }
    return property;
  }

  /**
   * Remove a persistent property of this plugin class.
   */
  public void removeProperty(String key) throws Exception {
    PluginPropertyStore p = new PluginPropertyStore();
    p.deleteProperty(key, getClassName());
  }

  /**
   * A representation of a loaded jar file at runtime.
   */
  public static class JAR {
    private String path;
    private PluginClassLoader classLoader;
    private Vector plugins;

    /**
     * @param path
     *          The path of the plugin file.
     */
    public JAR(String path, PluginClassLoader pluginClassLoader) {
      this.path = path;
      this.classLoader = pluginClassLoader;
      this.plugins = new Vector();
    }

    public String getPath() {
      return path;
    }

    public PluginClassLoader getClassLoader() {
      return classLoader;
    }

    /**
     * Returns a new array on each call, so callers may change it without touching the jar's list.
     */
    public Plugin[] getPlugins() {
      Plugin[] ret = new Plugin[plugins.size()];
      plugins.copyInto(ret);
      return ret;
    }

    public void addPlugin(Plugin p) {
      // The jar link is set before start(), so a plugin can use getJAR() while it starts.
      p.jar = this;
      // Only Exception is caught. An Error from start() propagates, and the plugin is not added.
      try {
        p.start();
      } catch (Exception e) {
        logger.error(Utilities.getStackTraceAsString(e));
        p.setFailedToLoad(true);
      }
      plugins.addElement(p);
    }

    /**
     * Internal. Copies the plugins of this jar into the given vector.
     */
    void copyPluginsInto(java.util.Vector destination) {
      // Appends without clearing the destination, so repeated calls add duplicates.
      for (int i = 0; i < plugins.size(); i++) {
        destination.addElement(plugins.elementAt(i));
      }
    }
  }

  /**
   * Placeholder for a class that could not be loaded or set up. It inherits the no-op start() and
   * all default behavior.
   */
  public static class Broken extends Plugin {
    private String className;

    Broken(String className) {
      this.className = className;
    }

    public String getClassName() {
      return className;
    }
  }
}
