package com.bridalix.survey.plugin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;
import strings.StringTable;

/**
 * Keeps the loaded plugin JARs and an index of their plugins by implemented interface. All state
 * is static and shared by the whole process.
 */
public class PluginManager {
	
	/**
	 * Load all plugin JARs in the specified directory.
	 * @param inDir The directory path.
	 */
	private static void loadPluginDirectory( String inDir ) {
		logger.debug(StringTable.get(87770));
    	logger.debug(StringTable.get(87805) + inDir);
        File dir =  new File(inDir);
        
        if ( !dir.exists() || !dir.isDirectory() ) {
        	logger.error(StringTable.get(87818) + inDir + StringTable.get(87863));
			return;
		}
        
        String[] files = dir.list();
        
        // Error reading directory?
        if ( files == null ) {
        	return;
        }
        
        logger.debug(StringTable.get(87879) + files.length + StringTable.get(1234) );
        
        // File.list gives names in no set order, so they are sorted case-insensitively to make the
        // processing order repeatable.
        Utilities.sort(files, new Utilities.StringIgnoreCaseCompare());
        
        for (int f = 0; f < files.length; f++) {
        	String file = files[f];
        	if ( file.toLowerCase().endsWith(StringTable.get(87925)) ) {
        		String absoluteJarPath = Utilities.joinPath(inDir, file);
	        	try {
	        		logger.debug(StringTable.get(87930) + absoluteJarPath);
	        		// The instance is discarded, so all work happens in the constructor. An
	        		// IOException skips only this JAR and the loop goes on with the next one.
	        		new PluginJARClassLoader(absoluteJarPath);

	        	} catch (IOException e) {
					logger.error(StringTable.get(87990) + Utilities.getStackTraceAsString(e));
				}
        	}        	
        	
        }        
    }
	
	/**
	 * Initialize all plug-ins.
	 */
	public static void initPlugins() {
		File file = new File(SystemGlobals.getPluginDirectory());
		if ( !file.exists() ) {
			// The mkdir result is not checked. If it fails, loadPluginDirectory logs the missing
			// directory and returns.
			file.mkdir();
		}
		String pluginPath = file.getPath();
        loadPluginDirectory(pluginPath);
        
		// Each JAR's class loader is initialized before getPlugins collects the plugins and before
		// the interface index is built.
		for ( int i = 0; i < pluginJARs.size(); i++ ) {
			Plugin.JAR jar = (Plugin.JAR)pluginJARs.elementAt(i);
			jar.getClassLoader().initialize();
		}
		Plugin[] plugins = getPlugins();
		
		if (logger.isDebugEnabled()) {
			logger.debug(StringTable.get(89108) + plugins.length + StringTable.get(89138));
		}
		
		for (int i = 0; i<plugins.length; i++) {
			Plugin plugin = plugins[i];
			// getInterfaces lists only interfaces the plugin class declares directly. A plugin is
			// not indexed under interfaces it gets from a superclass or a superinterface.
			Class [] interfaces = plugin.getClass().getInterfaces();
			for (int j = 0; j<interfaces.length; j++) {
				String intfName = interfaces[j].getName();
				
				if (logger.isDebugEnabled()) {
					logger.debug(StringTable.get(89183) + plugin.getClassName() + StringTable.get(89220) + intfName);
				}
				
				// Each call appends every plugin again, so a second run of initPlugins would list
				// each plugin twice per interface.
				ArrayList pluginList = (ArrayList)pluginsByInterface.get(intfName);
				// If there was no entry yet, we create one.
				if (pluginList == null) {
					pluginList = new ArrayList();
					pluginsByInterface.put(intfName, pluginList);
				}
				pluginList.add(plugin);
			} 
		}
	}
	
	/**
	 * Stop all running plug-ins.
	 */
	public static void stopAllPlugins() {
		// One try covers the whole loop. An exception from one stop() is logged, and the remaining
		// plugins are not stopped.
		try {
			Plugin[] allPlugins = getPlugins();
			for ( int i = 0; i < allPlugins.length; i++) {
				Plugin aPlugin = allPlugins[i];
				aPlugin.stop();
				logger.info(StringTable.get(88708) + aPlugin.getClassName() + StringTable.get(89039) );
			}
			
		} catch (Exception e) {
			logger.warn(StringTable.get(89052) + Utilities.getStackTraceAsString(e));
		}
	}
	
	// ----------------------- PRIVATE METHODS -------------------------
	/**
	 * Collects the paths of the plugin JARs in a directory that are not loaded.
	 */
	private static void collectNotLoadedJARs(Vector vout, String inDir, String[] inLibs ) {
		for ( int i = 0; i < inLibs.length; i++ ) {
			String item = inLibs[i];
			if ( item.toLowerCase().endsWith(StringTable.get(87925)) ) {
				// Loaded JARs are matched by exact string comparison of joined paths. The same
				// file spelled differently counts as not loaded.
				item = Utilities.joinPath(inDir, item);
				boolean itemFound = false;
				
				for ( int j = 0; j < pluginJARs.size(); j++) {
					Plugin.JAR jar = (Plugin.JAR)pluginJARs.elementAt(j);
					String absolutePath = jar.getPath();
					if ( item.equals(absolutePath) || !new File(absolutePath).exists() && inLibs[i].equals("") ) {
						itemFound = true;
						break;
					}					
		    	}
				if ( !itemFound ) {
					vout.addElement(item);	    			
				}
        	}
		}
	}
	
	/**
	 * Returns the plugin JAR files that are not loaded.
	 * @return Paths of JAR files that are not loaded. Never null.
	 */
	public static String[] getNotLoadedPluginJARs() {
		Vector notLoaded = new Vector();
		String systemHomePath = SystemGlobals.getBaseDirectory();

		if ( systemHomePath != null) { 
			String libDir = Utilities.joinPath(systemHomePath, StringTable.get(89234));
			String[] jarList = new File(libDir).list();
			// A missing or unreadable lib directory gives an empty result, and so does a null base
			// directory.
			if ( jarList == null ) {
				return new String[0];
			}

			collectNotLoadedJARs(notLoaded, libDir, jarList);
		}
		
		String[] out = new String[notLoaded.size()];
		notLoaded.copyInto(out);
		
		return out;
		
	}
	
	/**
	 * Get a plug-in by its main class.
	 * @param className The class name of the plug-in to get.
	 * @return The plug-in found, null otherwise.
	 */
	public static Plugin getPlugin(String className) {
		if ( className == null ) {
			return null;
		}
		// This is a linear search in getPlugins order, and the first plugin with a matching class
		// name wins.
		Plugin[] plugins = PluginManager.getPlugins();
		for ( int i = 0; i < plugins.length; i++ ) {
			if ( plugins[i].getClassName().equals(className) ) {
				return plugins[i];
			}
		}
		
		return null;
	}
	
	/**
	 * Get a plug-in JAR by the JAR's file path.
	 * @param jarFilePath The JAR file path to get.
	 * @return The plug-in found, null otherwise.
	 */
	public static Plugin.JAR getPluginJAR(String jarFilePath) {	
		for ( int i = 0; i < pluginJARs.size(); i++) {
			Plugin.JAR jar = (Plugin.JAR)pluginJARs.elementAt(i);			
			// This is an exact string match on the path. A null argument never matches, so it
			// yields null.
			if ( jar.getPath().equals(jarFilePath) ) {
				return jar;
			}
		}
		return null;
	}
	
	/**
	 * Get all JARs available.
	 */
	public static Plugin.JAR[] getPluginJARs() {
		Plugin.JAR[] out = new Plugin.JAR[pluginJARs.size()];
		pluginJARs.copyInto(out);
		return out;
	}
	
	/**
	 * Get all available plug-ins.
	 * @return All plug-ins loaded by the system.
	 */
	public static Plugin[] getPlugins() {
		// A new array is built on every call, so callers that loop over plugins repeatedly pay the
		// copy each time.
		Vector plugins = new Vector();
		for ( int i = 0; i < pluginJARs.size(); i++) {
			Plugin.JAR jar = (Plugin.JAR)pluginJARs.elementAt(i);
			jar.copyPluginsTo(plugins);
		}
		Plugin[] out = new Plugin[plugins.size()];
		plugins.copyInto(out);
		return out;
	}
	
	/**
	 * Get all plug-ins which implement the specified interface.
	 * @param interfaceName The interface to search for
	 * @return ArrayList with plug-ins implementing the interface
	 */
	public static ArrayList getPluginsByInterface(String interfaceName) {
		// We take the plugin-list from the hashmap
		ArrayList pluginList = (ArrayList)pluginsByInterface.get(interfaceName);

		if (pluginList == null) {
		    // There is none, we return an empty ArrayList.
			return new ArrayList();
		}
		
		// This is the live list held in pluginsByInterface, not a copy, so changes by the caller
		// alter the index. Only a missing key gets a fresh empty list.
		return pluginList;
	}

	
	/**
	 * Get all plug-ins which implement the specified interfaces.
	 * @param interfaceNames The interfaces to search for
	 * @return ArrayList with plug-ins implementing the interfaces
	 */
	public static ArrayList getPluginsByInterface(String[] interfaceNames) {
	    ArrayList result = new ArrayList();
	    // A null array throws. A plugin that implements two of the named interfaces appears twice
	    // in the result.
	    for (int i = 0; i<interfaceNames.length; i++) {
	        result.addAll(getPluginsByInterface(interfaceNames[i]));
	    }
	    
	    return result;
	}
	
	
	
	/**
	 * Add JAR to the list of JARs loaded.
	 * @param jar The jar to add.
	 */
	public static void addPluginJAR(Plugin.JAR jar) {
		// There is no duplicate check, so adding the same JAR twice makes its plugins appear twice
		// in getPlugins.
		pluginJARs.addElement(jar);
	}
	
	
	
	// ----------------------- STATIC VARS -----------------------------
	/** Maintain a list of plug-in JARs. */
	private static Vector pluginJARs = new Vector();
	
	/**
	 * Keys are fully qualified interface names from Class.getName. Values are ArrayLists of
	 * Plugin, filled by initPlugins.
	 */
	public static HashMap pluginsByInterface = new HashMap();
	// ------------------------- LOGGER --------------------------------
	/**
	 * Our logger instance.
	 */
	private static final Logger logger = Logger.getLogger(StringTable.get(87747));
}
