/*
 * Opens a plugin JAR, loads its property entries into the system globals, and records each class
 * it holds in a table shared by all instances. Through that table, a request for one of those
 * names from any instance is sent to the loader of the JAR registered for it. The JAR is then
 * registered with the plugin manager. Later, startAllPlugins instantiates each concrete Plugin
 * subclass whose entry name ends in "Plugin.class", and records any failure as a broken plugin.
 * Class bytes are read lazily from the open zip file, so after closeZipFile runs, classes not yet
 * defined can no longer be read from this JAR.
 */
package com.bridalix.survey.plugin;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Utility class for loading a plugin from a JAR and injecting them to PluginManager. 
 * 
 * Using this classloader to load plugins enable the framework to check 
 * dependencies of plugins and build plugin lists.<br><br>
 * 
 * When this class loader is created all entries in the JAR are examined. If a class 
 * ends with "Plugin.class" it is considered to be an implementation of a 
 * plugin.
 * 
 */
public class PluginJARClassLoader extends ClassLoader {
	
	protected static Logger log = Logger.getLogger("com.bridalix.survey.plugin.PluginJARClassLoader");
	/**
	 * Sentinel stored in the shared table for names that neither a JAR nor the parent loader could
	 * supply, so a repeat lookup fails at once without searching again.
	 */
	private static final Object missingClassMarker = new Object();
	/**
	 * Maps a fully qualified class name to the loader whose JAR contains it, or to the sentinel.
	 * It is static so every plugin JAR can resolve classes from the others; a name found in
	 * several JARs maps to the one opened last.
	 */
	private static Hashtable classLoaderByName = new Hashtable();
	private Plugin.JAR pluginJAR;
	/**
	 * Holds raw JAR entry names, including the ".class" suffix, which are converted to class names
	 * only when the plugins start.
	 */
	private Vector pluginClassNames = new Vector();
	private ZipFile zipFile;
	
	public PluginJARClassLoader() {
		
	}
	
	/**
	 * Creates a classloader from a path to a plugin JAR which maybe 
	 * abstract or UNC.
	 * 
	 * The class names in the JAR are added to a static table of class loaders so 
	 * that they may be loaded when there are inter plug-in dependencies.
	 * 
	 * @param jarPath path to the JAR file
	 * @throws IOException if the JAR file can't be opened
	 */
	public PluginJARClassLoader(String jarPath) throws IOException {
		
		log.info("PluginJARClassLoader: loading " + jarPath);
		zipFile = new ZipFile(jarPath);
		pluginJAR = new Plugin.JAR(jarPath, this);
		
		for (Enumeration e = zipFile.entries(); e.hasMoreElements(); ) {
			
			ZipEntry entry = (ZipEntry)e.nextElement();
			String name = entry.getName();
			log.debug("PluginJARClassLoader: jar entry " + name);
			
			// Property entries are loaded into the global settings and not registered as classes;
			// the suffix test ignores case.
			if (name.toLowerCase().endsWith(".props")) {
				SystemGlobals.loadProperties(zipFile.getInputStream(entry));
				continue;
			}
			
			if (name.endsWith(".class")) {
				// Every class is registered, not only plugins, so a plugin's helper classes load
				// from this JAR even when another plugin's loader requests them.
				classLoaderByName.put(Utilities.toClassName(name), this);
				if (name.endsWith("Plugin.class")) {
					log.debug("PluginJARClassLoader: " + jarPath + " added");
					pluginClassNames.addElement(name);
				}
			}
		}
		
		// Registration comes after the scan, so a JAR whose scan throws is never listed.
		PluginManager.addPluginJAR(pluginJAR);
	}
	
	public ZipFile getZipFile() {
		return zipFile;
	}
	
	@Override
	public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		
		// Lookup order: a cached failure first, then the owning JAR's loader, then the loader of
		// this class or the system loader.
		Object o = classLoaderByName.get(name);
		if (o == missingClassMarker)
			throw new ClassNotFoundException(name);
		
		if (o instanceof ClassLoader) {
			PluginJARClassLoader p = (PluginJARClassLoader)o;
			log.debug("PluginJARClassLoader.loadClass(): calling _loadClass()");
			// The owner may be another instance, which defines the class once so that plugins
			// share it.
			return p.loadClassFromJar(name, resolve);
		}
		
		try {
			ClassLoader cl = getClass().getClassLoader();
			return cl != null ? cl.loadClass(name) : findSystemClass(name);
			
		} catch (ClassNotFoundException e) {
			// Caches the failure, so later requests for this name through any instance fail
			// without asking the parent again.
			classLoaderByName.put(name, missingClassMarker);
			throw e;
		}
	}
	
	public void closeZipFile() {
		if (zipFile == null)
			return;
		try {
			zipFile.close();
		} catch (IOException e) {
			log.warn("PluginJARClassLoader.closeZipFile(): " + "Can't load close zip file " + zipFile.getName() + ": " + Utilities.getStackTraceAsString(e));
		}
		// Nulling the field makes a second call return early.
		zipFile = null;
	}
	
	/**
	 * Called once per JAR after all JARs were scanned, so classes from other JARs are already in
	 * the shared table. Each Throwable is caught per plugin, so one bad class does not stop the
	 * rest.
	 */
	void startAllPlugins() {
		for (int i = 0; i < pluginClassNames.size(); i++) {
			String plugin = Utilities.toClassName((String)pluginClassNames.elementAt(i));
			try {
				loadPluginClass(plugin);
			} catch (Throwable t) {
				log.error("PluginJARClassLoader.startAllPlugins(): " + "Plugin " + plugin + " - unable to load.\n" + Utilities.getStackTraceAsString(t));
				pluginJAR.addPlugin(new Plugin.Broken(plugin));
			}
		}
	}
	
	private void loadPluginClass(String plugin) throws Exception {
		log.debug("PluginJARClassLoader.loadPluginClass(): " + plugin);
		// Matches by class name across all JARs, so the same plugin class in a second JAR is
		// skipped with a warning.
		Plugin[] plugins = PluginManager.getPlugins();
		for (int i = 0; i < plugins.length; i++) {
			if (plugins[i].getClass().getName().equals(plugin)) {
				log.warn("PluginJARClassLoader.loadPluginClass(): " + "Plugin " + plugin + " is already loaded. ");
				return;
			}
		}
		
		if (!checkDependencies(plugin)) {
			pluginJAR.addPlugin(new Plugin.Broken(plugin));
			return;
		}
		
		log.info("PluginJARClassLoader.loadPluginClass(): " + plugin + " dependencies OK");
		
		Class clazz;
		int modifiers;
		
		try {
			log.debug("PluginJARClassLoader.loadPluginClass(): calling loadclass()");
			clazz = loadClass(plugin, true);
			log.debug("PluginJARClassLoader.loadPluginClass(): calling getModifiers()");
			modifiers = clazz.getModifiers();
			log.debug("PluginJARClassLoader.loadPluginClass(): after calling getModifiers()");
		} catch (Exception e) {
			log.error("PluginJARClassLoader.loadPluginClass() " + e.getMessage());
			throw new Exception(e.getMessage());
		}
		
		log.debug("Modifier.isAbstract(modifiers) " + Modifier.isAbstract(modifiers));
		log.debug("Modifier.isInterface(modifiers) " + Modifier.isInterface(modifiers));
		log.debug("Plugin.class.isAssignableFrom(clazz) " + Plugin.class.isAssignableFrom(clazz));
		
		// Interfaces, abstract classes and non-Plugin classes whose names end in "Plugin" are
		// skipped without a Broken entry.
		if (!Modifier.isInterface(modifiers) && !Modifier.isAbstract(modifiers) && Plugin.class.isAssignableFrom(clazz)) {
			
			if (Utilities.getProperty(plugin, "version") == null) {
				log.error("PluginJARClassLoader.loadPluginClass(): " + "Version number is not set. ");
				pluginJAR.addPlugin(new Plugin.Broken(plugin));
				return;
			}
			
			// Needs an accessible no-argument constructor; instantiation errors propagate to
			// startAllPlugins, which records the plugin as broken.
			pluginJAR.addPlugin((Plugin)clazz.newInstance());
			log.info("Plugin " + plugin + " has started. ");
		}
	}
	
	private boolean checkDependencies(String plugin) {
		return true;
	}
	
	private Class loadClassFromJar(String name, boolean resolve) throws ClassNotFoundException {
		
		// Returns an already defined class, because defining the same name twice in one loader
		// throws LinkageError.
		Class c = findLoadedClass(name);
		
		if (c != null) {
			if (resolve)
				resolveClass(c);
			return c;
		}
		
		String entry = Utilities.toClassFileName(name);
		try {
			ZipEntry jarEntry = zipFile.getEntry(entry);
			if (jarEntry == null) {
				throw new ClassNotFoundException(name);
			}
			
			InputStream is = zipFile.getInputStream(jarEntry);
			int size = (int)jarEntry.getSize();
			byte[] buffer = new byte[size];
			
			// keep reading until a read returns all remaining bytes
			int read = 0;
			int offset = 0;
			// Example with 100 bytes: the first read returns 60, so size becomes 40 and offset 60;
			// the next read returns 40, equal to size, which ends the loop. A result of -1 means
			// the stream ended early.
			while (read < size) {
				size -= read;
				offset += read;
				read = is.read(buffer, offset, size);
				if (read == -1) {
					throw new ClassNotFoundException(name + " from " + zipFile.getName());
				}
			}
			
			c = defineClass(name, buffer, 0, buffer.length);
			
			if (resolve)
				resolveClass(c);
			return c;
			
		} catch (IOException ioe) {
			log.error("PluginJARClassLoader._loadClass(): " + "Class not found " + name + ":\n" + Utilities.getStackTraceAsString(ioe));
			throw new ClassNotFoundException(name);
			
		} catch (Throwable th) {
			log.error("PluginJARClassLoader._loadClass(): " + "Can't load " + name + ": " + Utilities.getStackTraceAsString(th));
			throw new ClassNotFoundException(name);
		}
	}
}
