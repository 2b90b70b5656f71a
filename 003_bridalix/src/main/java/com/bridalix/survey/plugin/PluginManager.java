package com.bridalix.survey.plugin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

/**
 * A utility class for looking up plugins. 
 * 
 */
public class PluginManager {
	
	/**
	 * Filled only by initPlugins; keys are fully qualified interface names.
	 */
	public static HashMap pluginsByInterface;
	
	private static Vector pluginJARs;
	private final static Logger logger;
	
	static {
		logger = Logger.getLogger("global.business.plugin");
		pluginJARs = new Vector();
		pluginsByInterface = new HashMap();
	}
	
	/**
	 * Returns an array of abstract path names that point to JAR files in the
	 * plugin directory that have not yet been loaded.
	 *   
	 * @return An array of Strings (path names)
	 */
	public static String[] getNotLoadedPluginJARs() {
		
		Vector vector = new Vector();
		String prop = SystemGlobals.getSystemHome();
		if (prop != null) {
			String dir = Utilities.joinPath(prop,"plugins");
			String[] list = new File(dir).list();
			if (list != null)
				collectNotLoadedJARs(vector, dir, list);
		}
		String[] names = new String[vector.size()];
		vector.copyInto(names);
		return names;
	}
	
	public static Plugin getPlugin(String className) {
		if (className == null)
			return null;
		
		Plugin[] plugins = getPlugins();
		
		for (int i = 0; i < plugins.length; i++) {
			if (plugins[i].getClassName().equals(className)) {
				return plugins[i];
			}
		}
		return null;
	}
	
	/**
	 * Locates a plugin JAR from its path.
	 * 
	 * @param path
	 * @return The plugin JAR, or null if a plugin JAR with the path is not found.
	 */
	public static Plugin.JAR getPluginJAR(String path) {
		// Exact string match, so the path must be built the same way, as by Utilities.joinPath.
		for (int i = 0; i < pluginJARs.size(); i++) {
			Plugin.JAR p = (Plugin.JAR)pluginJARs.elementAt(i);
			if (p.getPath().equals(path))
				return p;
		}
		return null;
	}
	
	/**
	 * Returns an array of all detected Plugin JAR instances.
	 * 
	 * @return A Plugin.JAR[]
	 */
	public static Plugin.JAR[] getPluginJARs() {
		Plugin.JAR[] list = new Plugin.JAR[pluginJARs.size()];
		pluginJARs.copyInto(list);
		return list;
	}
	
	/**
	 * Returns an array of all known Plugin instances of all JARs.
	 * 
	 * @return A Plugin[]
	 */
	public static Plugin[] getPlugins() {
		// Built fresh on each call, in the order the JARs were registered.
		Vector vector = new Vector();
		for (int i = 0; i < pluginJARs.size(); i++)
			((Plugin.JAR)pluginJARs.elementAt(i)).copyPluginsInto(vector);
		Plugin[] plugins = new Plugin[vector.size()];
		vector.copyInto(plugins);
		return plugins;
	}
	
	public static ArrayList getPluginsByInterface(String fullInterfaceName) {
		// Returns the stored list itself, so changes by callers affect the registry. Unknown names
		// get a new empty list.
		ArrayList list = (ArrayList)pluginsByInterface.get(fullInterfaceName);
		if (list == null) {
			return new ArrayList();
		}
		
		return list;
	}
	
	public static ArrayList getPluginsByInterface(String[] fullInterfaceNames) {
		ArrayList al = new ArrayList();
		for (int i = 0; i < fullInterfaceNames.length; i++) {
			// A plugin implementing several of the given interfaces appears once per interface.
			al.addAll(getPluginsByInterface(fullInterfaceNames[i]));
		}
		return al;
	}
	
	public static void addPluginJAR(Plugin.JAR pluginJar) {
		pluginJARs.addElement(pluginJar);
	}
	
	public static void initPlugins() {
		
		File file = new File(SystemGlobals.getPluginsFolder());
		
		if (!file.exists()) {
			file.mkdir();
		}
		
		// If the folder could not be created, this logs an error and loads nothing.
		loadPluginJARsFrom(file.getPath());
		
		// Plugins start only after every JAR is scanned, so all class names are registered and
		// cross-JAR references resolve regardless of file order.
		for (int i = 0; i < pluginJARs.size(); i++) {
			Plugin.JAR p = (Plugin.JAR)pluginJARs.elementAt(i);
			PluginJARClassLoader cl = p.getClassLoader();
			cl.startAllPlugins();
		}
		
		Plugin[] plugins = getPlugins();
		
		if (logger.isDebugEnabled()) {
			logger.debug("PluginManager.initPlugins(): " + plugins.length + " plugins are loaded, create interface lists.");
		}
		
		for (int i = 0; i < plugins.length; i++) {
			Plugin p = plugins[i];
			Class pluginClass = p.getClass();
			// getInterfaces returns only interfaces declared directly by the class, not those
			// inherited from superclasses or superinterfaces.
			Class[] interfaces = pluginClass.getInterfaces();
			for (int j = 0; j < interfaces.length; j++) {
				
				String interfaceName = interfaces[j].getName();
				if (logger.isDebugEnabled()) {
					logger.debug("PluginManager.initPlugins(): Plugin " + p.getClassName() + ": implements " + interfaceName);
				}
				
				ArrayList al = (ArrayList)pluginsByInterface.get(interfaceName);
				if (al == null) {
					al = new ArrayList();
					pluginsByInterface.put(interfaceName, al);
				}
				
				al.add(p);
			}
		}
	}
	
	/**
	 * Stops all plugins (called when the system shuts down). 
	 */
	public static void stopAllPlugins() {
		// The first exception ends the loop; the plugins after it are not stopped.
		try {
			Plugin[] plugins = getPlugins();
			for (int i = 0; i < plugins.length; i++) {
				Plugin p = plugins[i];
				p.stop();
				logger.info("Plugin " + p.getClassName() + " is stopped.");
			}
		} catch (Exception e) {
			logger.warn("PluginManager.stopAllPlugins() Unable to stop plugins: " + Utilities.getStackTraceAsString(e));
		}
	}
	
	/**
	 * Collects paths to JAR files that have not yet been loaded.
	 * 
	 * @param vector Strings are added to the vector
	 * @param dir
	 * @param list An array of all file names in the given directory
	 */
	private static void collectNotLoadedJARs(Vector vector, String dir, String[] list) {
		
		label : for (int i = 0; i < list.length; i++) {
			String fname = list[i];
			if (fname.toLowerCase().endsWith(".jar")) {
				String path = Utilities.joinPath(dir, fname);
				for (int j = 0; j < pluginJARs.size(); j++) {
					Plugin.JAR plugin = (Plugin.JAR)pluginJARs.elementAt(j);
					String pluginPath = plugin.getPath();
					// A JAR is skipped when its joined path equals a registered JAR's path.
					if (path.equals(pluginPath) || (!new File(pluginPath).exists() && fname.equals(""))) {
						continue label;
					}
				}
				vector.addElement(path);
			}
		}
	}
	
	/**
	 * Reads plugins from the given directory.
	 *   
	 * @param path Path to the directory.
	 */
	private static void loadPluginJARsFrom(String path) {
		
		logger.debug("PluginManager: loadPlugins: start ");
		logger.debug("Plugin dir: " + path);
		File dir = new File(path);
		
		if (!dir.exists() || !dir.isDirectory()) {
			logger.error("PluginManager: loadPlugins(): Plugin folder " + path + " does not exist");
			return;
		}
		
		String[] list = dir.list();
		if (list == null)
			return; // nothing to be done
		
		logger.debug("PluginManager: loadPlugins: got plugin list (" + list.length + ")");
		
		// Sort the file listing before loading the plugins.
		Utilities.sort(list,new Utilities.StringIgnoreCaseCompare());
		
		for (int i = 0; i < list.length; i++) {
			String fname = list[i];
			if (fname.toLowerCase().endsWith(".jar")) {
				String jarPath = Utilities.joinPath(path,fname);
				try {
					logger.debug("PluginManager: loadPlugins:  new  PluginJARClassLoader for " + jarPath);
					new PluginJARClassLoader(jarPath);
				} catch (IOException e) {
					logger.error("ERROR: PluginManager:" + Utilities.getStackTraceAsString(e));
				}
			}
		}
	}
}
