/*
 * Finds plugin JAR files in the plugins folder, loads their plugin classes and indexes the plugins
 * by the Java interfaces they implement. All state is static and shared: jars holds the known JAR
 * records in the order they were added, and pluginsByInterface maps an interface name to a list of
 * plugins. loadPlugins must run before the lookups return anything. It scans the folder through
 * append, asks each JAR's class loader to load its plugins, then fills the interface map from
 * getPlugins. stopPlugins walks the same flattened plugin list to stop each plugin.
 */
package com.bridalix.survey.plugin;

import encoder.StringTable;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PluginLoader {

	private static final Logger log = Logger.getLogger(StringTable.get(92137));

	/**
	 * Every lookup reads the known JAR records by index, so their order decides which plugin
	 * findPlugin returns first and the order of getPlugins.
	 */
	private static Vector jars = new Vector();
	/**
	 * Public and mutable: getPluginsForInterface hands out the stored lists themselves, so a
	 * change a caller makes to a returned list changes the index.
	 */
	public static HashMap pluginsByInterface = new HashMap();
	
	/**
	 * List the JAR files below the plugin root that are not yet known.
	 */
	public static String[] listJarFiles() {
		// Collects the full paths of JAR files under the system home that match no known JAR. An
		// unset system home, or a folder that File.list cannot read, gives an empty array rather
		// than null.
		Vector v = new Vector();
		
		String dir = SystemGlobals.getSystemHome();

		if( dir != null ) {		
			dir = Utilities.joinPath( dir , StringTable.get(93624) );
			
			String[] jarFiles = new File( dir ).list();
			if( jarFiles != null )
				addElement( v, dir, jarFiles);
		}
		
		String[] array = new String[v.size()];
		v.copyInto(array);
		
		return array;
	}

	public static Plugin findPlugin(String className) {
		if ( className == null ) {
			return null;
		}
		Plugin[] plugins = getPlugins();
		for( int i = 0; i < plugins.length; i++ )  {
			// The first match in JAR order wins, so if two JARs hold the same class name only the
			// plugin from the earlier JAR is found.
			if ( plugins[i].getClassName().equals(className) ) {
				return plugins[i];
			}
		}
		return null;
	}
	
	/**
	 * Find the JAR file with the specified path. 
	 * @param path
	 * @return The jar file, or null if not found.
	 */
	public static Plugin.JAR findJar(String path) {
		for( int i=0; i<jars.size(); i++ ) {
			Plugin.JAR jar = (Plugin.JAR)jars.elementAt(i);
			if( jar.getPath().equals(path) )
				return jar;
		}
		return null;
	}

	public static Plugin.JAR[] getJars() {
		Plugin.JAR[] array = new Plugin.JAR[ jars.size() ];
		jars.copyInto(array);
		return array;
	}

	public static Plugin[] getPlugins() {
		Vector result = new Vector();
		for( int i = 0; i < jars.size(); i++ ) { 
			Plugin.JAR jar = (Plugin.JAR) jars.elementAt(i);
			// Flattens the plugins of every JAR into one list, JAR by JAR, in the order the JARs
			// were added.
			jar.copyPluginsInto(result);
		}
		Plugin[] array = new Plugin[result.size()];
		result.copyInto(array);
		return array;
	}
	
	public static ArrayList getPluginsForInterface(String name) {
		ArrayList plugins = (ArrayList)pluginsByInterface.get(name);
		// An unknown name yields a new empty list, so callers need no null check; adding to that
		// list registers nothing.
		if( plugins==null )
			return new ArrayList();
		return plugins;
	}

	public static ArrayList getPluginsForInterfaces(String[] names) {
		ArrayList plugins = new ArrayList();
		for( int i=0; i<names.length; i++ ) {
			// Lists are joined without removing duplicates, so a plugin that implements two of the
			// named interfaces appears twice.
			plugins.addAll(getPluginsForInterface(names[i]));
		}
		return plugins;
	}

	public static void addJar(Plugin.JAR jar) {
		jars.addElement( jar );
	}

	/** 
	 * Find, load and take note of Plugins in plugins directory 
	 */
	public static void loadPlugins() {
		// add available JAR files in the plugin directory to the list
		File pluginDir = new File( SystemGlobals.getPluginsFolder() );		
		// Creates the folder on first run. The result of mkdir is not checked; if the folder is
		// still missing, append logs an error and returns without loading anything.
		if ( !pluginDir.exists() ) {
			pluginDir.mkdir();
		}
		append( pluginDir.getPath() );

		// load Plugin classes with the class loader of each JAR
		for(int i=0; i<jars.size(); i++) 
			((Plugin.JAR)jars.elementAt(i)).getClassLoader().loadPlugins();
		
		// build map of plugins based on the interface(s) they implement
		Plugin[] plugins = getPlugins();
		if( log.isDebugEnabled() )
			log.debug( StringTable.get(93498) + plugins.length + StringTable.get(93528) );
		for( int i=0; i<plugins.length; i++ ) {
			Plugin plugin = plugins[i];
			// getInterfaces returns only the interfaces declared directly by the plugin's own
			// class, not those inherited from superclasses. A plugin class declaring A and B is
			// therefore filed under both names and under no others.
			Class[] interfaces = plugin.getClass().getInterfaces();
			for( int ii=0; ii<interfaces.length; ii++ ) {
				String interfaceName = interfaces[ii].getName();
				if( log.isDebugEnabled() )
					log.debug( StringTable.get(93573) + plugin.getClassName() + StringTable.get(93610) + interfaceName );
				ArrayList interfacePlugins = (ArrayList)pluginsByInterface.get(interfaceName);
				// The map is never cleared, so a second run of loadPlugins adds each plugin to its
				// lists again.
				if( interfacePlugins == null ) {
					interfacePlugins = new ArrayList();
					pluginsByInterface.put(interfaceName, interfacePlugins);
				}
				interfacePlugins.add(plugin);
			}
		}
		
	}
	
	/** 
	 * Stop all plugins. 
	 */
	public static void stopPlugins() {
		// One try covers the whole loop, so if any stop call throws, the plugins after it are not
		// stopped and only a warning is logged.
		try {
			Plugin[] plugins = getPlugins();
			for( int i=0; i<plugins.length; i++ ) {
				Plugin plugin = plugins[i];
				plugin.stop();
				log.info( StringTable.get(93098) + plugin.getClassName() + StringTable.get(93429) );
			}
		} catch( Exception ex ) {
			log.warn( StringTable.get(93442) + Utilities.getStackTraceAsString(ex) );
		}
	}

	/** 
	 * Add filepath(s) to Vector
	 * @param v
	 * @param dir
	 * @param files
	 */
	private static void addElement(Vector v, String dir, String[] files) { 
		for ( int i = 0 ; i < files.length ; i ++ ) {
			String file = files[i];
			if( !file.toLowerCase().endsWith(StringTable.get(92315)) )
				continue;
			file = Utilities.joinPath( dir, file );
			
			// only add files that don't already exist
			int index = 0;
			// Scans the known JARs; a break leaves index below jars.size(), which marks the file
			// as already known so it is not added.
			for( ; index<jars.size(); index++) {
				String path = ((Plugin.JAR)jars.elementAt(index)).getPath();
				if( file.equals(path) || (!new File(path).exists() && files[i].equals("")) ) {
					break;
				}
			}
			if( index==jars.size() ) 
				v.addElement( file );
		}
	}
		
	/**
	 * Create a class loader for every JAR file in the specified directory.
	 * @param dir the directory path
	 */
	private static void append( String dir ) {
		log.debug( StringTable.get(92160) );
		log.debug( StringTable.get(92195) + dir );
		
		File pluginDir = new File( dir );		
		if ( !(pluginDir.exists() && pluginDir.isDirectory()) ) { 
			log.error( StringTable.get(92208) + dir + StringTable.get(92253) );
			return;
		}
		String[] jarFiles = pluginDir.list();
		if( jarFiles==null )
			return;
	
		log.debug( StringTable.get(92269) + jarFiles.length + StringTable.get(1234) );
		// The sort ignores case, so class loaders are created in alphabetical order whatever the
		// capitalisation of the file names.
		Utilities.sort( jarFiles, new Utilities.StringIgnoreCaseCompare() );
	
		for( int i = 0 ; i < jarFiles.length ; i ++ ) {			
			String name = jarFiles[i];
			if( !name.toLowerCase().endsWith(StringTable.get(92315)) )
				continue;	
			String path = Utilities.joinPath( dir , name );
			try {
				log.debug( StringTable.get(92320) + path );
				new PluginClassLoader( path );
			} catch ( IOException e ) { 
				log.error( StringTable.get(92380) + Utilities.getStackTraceAsString(e) ); 
			}
		}
	}
}
