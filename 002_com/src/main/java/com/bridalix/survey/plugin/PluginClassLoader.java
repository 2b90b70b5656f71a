/*
 * Opens a plugin zip, loads properties and class entries from it, and defines plugin classes from
 * the zip's bytes. The constructor scans entries, records in a static table which loader serves
 * each class name, keeps the plugin candidates, and registers its JAR with PluginLoader.
 * loadPlugins then turns each candidate into a Plugin in that JAR. loadClass consults the shared
 * table first, so a listed class is defined by the loader that last listed it, and a name that
 * failed once fails again without a second lookup.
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

import strings.StringTable;

/**
 * Loads plugin classes from a zip file and registers the plugins found in it.
 */
public class PluginClassLoader extends ClassLoader {

  private static final Logger log = Logger
      .getLogger(StringTable.get(92402));
  /**
   * Sentinel stored in classLoaders for names that no zip and no parent could supply; a plain
   * Object can never be mistaken for a loader.
   */
  private static final Object missingMarker = new Object();

  /**
   * Static, so shared by every plugin loader: maps a class name to the loader whose zip holds it,
   * or to missingMarker. A later zip listing the same name replaces the mapping.
   */
  private static Hashtable classLoaders = new Hashtable();
  private Plugin.JAR jar;
  private Vector pluginClassNames = new Vector(); // String
  private ZipFile zipFile;

  public PluginClassLoader() {
  }

  public PluginClassLoader(String zipFilePath) throws IOException {
    log.info(StringTable.get(93308) + zipFilePath);
    zipFile = new ZipFile(zipFilePath);
    jar = new Plugin.JAR(zipFilePath, this);

    for (Enumeration e = zipFile.entries(); e.hasMoreElements();) {
      ZipEntry entry = (ZipEntry) e.nextElement();
      String entryName = entry.getName();
      log.debug(StringTable.get(93339) + entryName);
      // Entries are sorted by three string-table suffixes. Entries matching the first (the entry
      // name is lowercased) feed SystemGlobals.loadProperties. Entries matching the second map to
      // this loader, and those that also match the third become plugin candidates.
      if (entryName.toLowerCase().endsWith(StringTable.get(93372))) {
        SystemGlobals.loadProperties(zipFile.getInputStream(entry));
      } else if (entryName.endsWith(StringTable.get(93379))) {
        // Remember that this loader provides the entry's class.
        classLoaders.put(Utilities.toClassName(entryName), this);
        if (entryName.endsWith(StringTable.get(93386))) {
          log.debug(StringTable.get(93399) + zipFilePath
              + StringTable.get(93422));
          pluginClassNames.addElement(entryName);
        }
      }
    }
    // The JAR is registered only after all names are mapped, and it holds no plugins until
    // loadPlugins runs.
    PluginLoader.addJar(jar);
  }

  public ZipFile getZipFile() {
    return zipFile;
  }

  static Class pluginClass;

  /**
   * A mapped name always goes to its plugin zip, so a zip class shadows a parent class of the same
   * name; only unmapped names reach the parent loader, or the system loader when the parent is the
   * bootstrap loader (null).
   */
  public Class loadClass(String name, boolean resolve)
      throws ClassNotFoundException {
    Object previousClassLoader = classLoaders.get(name);
    if (previousClassLoader == missingMarker) {
      throw new ClassNotFoundException(name);
    }

    if (previousClassLoader instanceof ClassLoader) {
      // Could be this class loader, or another plugin class loader.
      PluginClassLoader impl = (PluginClassLoader) previousClassLoader;
      log.debug(StringTable.get(93253));
      return impl.loadFromZip(name, resolve);
    } else {
      try {
        ClassLoader parent = getClass().getClassLoader();
        Class clazz;
        if (parent != null)
          clazz = parent.loadClass(name);
        else
          clazz = findSystemClass(name);
        return clazz;
      } catch (ClassNotFoundException e) {
        // The miss is cached so the next request throws at once; a zip opened later that lists the
        // name overwrites the marker.
        classLoaders.put(name, missingMarker);
        throw e;
      }
    }
  }

  /**
   * A second call returns at once. A close failure is only logged and the field is cleared either
   * way, so later loadFromZip calls fail and surface as ClassNotFoundException.
   */
  public void close() {
    if (zipFile == null) {
      return; // closed already
    }
    try {
      zipFile.close();
    } catch (IOException e) {
      log
          .warn(StringTable.get(93189)
              + zipFile.getName()
              + StringTable.get(1953)
              + Utilities.getStackTraceAsString(e));
    }
    zipFile = null;
  }

  ////////////////////////////////////////////////////////////////////////////// package methods
  void loadPlugins() {
    // Any Throwable from one candidate, errors included, is logged and the loop moves on to the
    // next entry.
    for (int i = 0; i < pluginClassNames.size(); i++) {
      String className = Utilities
          .toClassName((String) pluginClassNames.elementAt(i));
      try {
        addPlugin(className);
      } catch (Throwable e) {
        log
            .error(StringTable.get(93121) + className
                + StringTable.get(93169)
                + Utilities.getStackTraceAsString(e));
        // Register a broken placeholder for the class that failed to load.
        jar.addPlugin(new Plugin.Broken(className));
        String[] data = new String[] { e.toString() };
      }
    }
  }

  /**
   * Skips a class PluginLoader already has by name, then loads and resolves it. It instantiates
   * only a concrete class that is assignable to the plugin type and has the required resource; a
   * missing resource gives a Broken entry. Non-assignable classes, abstract classes and interfaces
   * leave no entry.
   */
  private void addPlugin(String className) throws Exception {
    log.debug(StringTable.get(92522) + className);

    Plugin[] plugins = PluginLoader.getPlugins();
    for (int i = 0; i < plugins.length; i++) {
      if (plugins[i].getClass().getName().equals(className)) {
        log.warn(StringTable.get(92563) + className
            + StringTable.get(92611));
        return;
      }
    }

    if (!accept(className)) {
      jar.addPlugin(new Plugin.Broken(className));
      return;
    }

    log.info(StringTable.get(92522) + className
        + StringTable.get(92632));
    Object testInstance = null;
    Class objectClass;
    int classModifiers = 0;
    try {
      log.debug(StringTable.get(92649)); 
      objectClass = loadClass(className, true);
      log.debug(StringTable.get(92709)); 
      classModifiers = objectClass.getModifiers();
      log.debug(StringTable.get(92772)); 
    } catch (Exception e) {
      log.error(StringTable.get(92841)
          + e.getMessage());
      // Only the message is carried over, so the original exception type and stack trace stop
      // here.
      throw new Exception(e.getMessage());
    }
    log.debug(StringTable.get(92881)
        + Modifier.isAbstract(classModifiers));
    log.debug(StringTable.get(92913)
        + Modifier.isInterface(classModifiers)); 

    Class pc = (pluginClass == null) ? (pluginClass = classForName(StringTable
        .get(92984))) : pluginClass;       
    log.debug(StringTable.get(92946)
        + pc.isAssignableFrom(objectClass)); 

    // Only concrete classes can be instantiated.
    if (Modifier.isInterface(classModifiers)
        || Modifier.isAbstract(classModifiers))
      return;

    // Instantiate the class only if it is assignable to pluginClass.
    if (((pluginClass == null) ? (pluginClass = classForName(StringTable
        .get(92984))) : pluginClass)
        .isAssignableFrom(objectClass)) {
      // This is a Plugin
      String methodName = StringTable.get(81818);
      Utilities.getClassResource(className, methodName);
      if (Utilities.getClassResource(className, StringTable.get(93022)) == null) {
        log.error(StringTable.get(93030));
        jar.addPlugin(new Plugin.Broken(className));
        return;
      }

      // Needs a no-argument constructor. JAR.addPlugin sets the JAR, calls start, and marks the
      // plugin failed if start throws.
      jar.addPlugin((Plugin) objectClass.newInstance());
      log.info(StringTable.get(93098) + className
          + StringTable.get(93106));
    }
  }

  /**
   * Decides whether the given plugin class may be loaded. Currently every
   * class is accepted.
   */
  private boolean accept(String pluginClassName) { 
    boolean shouldLoad = false;
    shouldLoad = true;
    return shouldLoad;
  }

  /**
   * A class already defined here is returned at once, since one loader cannot define the same name
   * twice.
   */
  private Class loadFromZip(String name, boolean resolve)
      throws ClassNotFoundException {
    // First check if it's already loaded.
    Class clas = findLoadedClass(name);
    if (clas != null) {
      // Already loaded
      if (resolve) {
        resolveClass(clas);
      }
      return clas;
    }

    // Load it from the zip file.
    String zipName = Utilities.toEntryName(name);
    try {
      ZipEntry zipEntry = zipFile.getEntry(zipName);
      if (zipEntry == null) {
        throw new ClassNotFoundException(name);
      } else {
        InputStream in = zipFile.getInputStream(zipEntry);
        // The declared entry size sets the buffer, and each read moves the offset: with 100 bytes,
        // a first read of 60 leaves 40 to read at offset 60.
        int sizeToRead = (int) zipEntry.getSize();
        int numRead = 0;
        byte[] data = new byte[sizeToRead];
        int offset = 0;
        while (numRead < sizeToRead) {
          sizeToRead -= numRead;
          offset += numRead;
          numRead = in.read(data, offset, sizeToRead);
          if (numRead == -1) {
            // The stream ended before all bytes of the class were read.
            throw new ClassNotFoundException(name + StringTable.get(92416)
                + zipFile.getName());
          }
        }
        Class c = defineClass(name, data, 0, data.length);
        if (resolve) {
          resolveClass(c);
        }
        return c;
      }
    } catch (IOException e) {
      log.error(StringTable.get(92423) + name
          + StringTable.get(4702)
          + Utilities.getStackTraceAsString(e));
      throw new ClassNotFoundException(name);
    } catch (Throwable e) {
      log.error(StringTable.get(92475) + name
          + StringTable.get(1953)
          + Utilities.getStackTraceAsString(e));
      throw new ClassNotFoundException(name);
    }
  }

  /**
   * Turns a missing class into an unchecked NoClassDefFoundError that keeps the original exception
   * as its cause.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      NoClassDefFoundError ncdfe = new NoClassDefFoundError();
      ncdfe.initCause(e);
      throw ncdfe;
    }
  }
}
