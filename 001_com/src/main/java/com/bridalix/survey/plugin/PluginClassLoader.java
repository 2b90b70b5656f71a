package com.bridalix.survey.plugin;

import strings.StringTable;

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
 * Class loader for a single plugin zip file. Every loader registers the
 * classes of its file in a shared table so that each class is defined by
 * the loader of the file that contains it.
 */

public class PluginClassLoader extends PluginJARClassLoader
{

    /**
     * Leaves zipFile, jar and the pending list empty, so this instance can't define plugin classes
     * from a file.
     */
    public PluginClassLoader()
    {
    }

    /**
     * Create an instance of the loader for a source on disk.
     * 
     * @param zipFileName
     *            the filename of the zip file giving rise to the loader
     *            instance.
     * @exception IOException
     *                if we fail to open zip file.
     */
    public PluginClassLoader( String zipFileName ) throws IOException
    {
        log.info( StringTable.get(90230) + zipFileName );

        this.zipFile = new ZipFile( zipFileName );
        this.jar = new Plugin.JAR( zipFileName, this );

        // Map the class entries to this loader and remember the entries that
        // are registered as plugins later.
        Enumeration entries = this.zipFile.entries();
        while( entries.hasMoreElements() )
        {
            ZipEntry entry = (ZipEntry)entries.nextElement();
            String entryName = entry.getName();
            log.debug( StringTable.get(90261) + entryName );
            // Properties entries are loaded into SystemGlobals while the file is opened, before
            // any plugin class loads.
            if( entryName.toLowerCase().endsWith(StringTable.get(90294) ))
            {
                SystemGlobals.loadProperties(this.zipFile.getInputStream( entry ));                
            }
            else if( entryName.endsWith(StringTable.get(90301)) )
            {
                String className = Utilities.toClassName( entryName );
                // Overwrites any earlier entry, including a cached not-found marker, so a class
                // that failed before can be found once a zip containing it is opened.
                classLoaders.put( className, this);
                if (entryName.endsWith(StringTable.get(90308))) {
                    log.debug(StringTable.get(90321) + zipFileName + StringTable.get(90344));
                    // Only the names are kept here; the classes load later in registerPlugins,
                    // once every zip is mapped.
                    this.pendingEntries.addElement( entryName );
                }
            }
        }
        PluginRegistry.registerJar( this.jar );
    }

    public ZipFile getZipFile()
    {
        return this.zipFile;
    }

    /**
     * Classes known to come from a plugin zip file are loaded by the loader
     * of that file; all others are delegated to the loader of this class,
     * and classes that can't be found are remembered.
     */
    public Class loadClass( String name, boolean resolve )
            throws ClassNotFoundException
    {
        // (1) Check for cached negative results (no duplicate effort for
        // classes that we can't find.
        Object object = null;
        // The table is static and shared, so one lookup serves every loader.
        object = classLoaders.get( name );
        if (object == notFoundMarker) {
            // Somebody else has already queried the class and got
            // a class not found exception. No need to try again.
            throw new ClassNotFoundException( name );
        }

        // (2) If we have prior knowledge
        Class classObj = null;
        if (object instanceof ClassLoader) {
            // Only PluginClassLoader instances are stored as loaders in the table, so this cast
            // holds.
            PluginClassLoader maybeLoader = (PluginClassLoader)object;
            log.debug(StringTable.get(90175));
            classObj = maybeLoader.loadFromZip( name, resolve );
            return classObj;
        }

        try {
            // (3) Delegate to the loader of this class
            ClassLoader loader = getClass().getClassLoader();
            if (loader != null) {
                classObj = loader.loadClass( name );
            }
            else {
                classObj = findSystemClass( name );
            }
            return classObj;
        }
        catch( ClassNotFoundException e ) {
            // A failed lookup is cached for all loaders and not retried until a newly opened zip
            // maps that name.
            classLoaders.put( name, notFoundMarker);
            throw e;
        }
    }

    public void closeZipFile()
    {
        // Calling this again does nothing. After closing, classes not yet defined can no longer be
        // read from this file and loading them fails with ClassNotFoundException.
        if( this.zipFile == null )
            return;
        try
        {
            this.zipFile.close();
        }
        catch( IOException io )
        {
            log.warn( StringTable.get(90111) + this.zipFile.getName() + StringTable.get(811)
                    + Utilities.getStackTraceAsString( io ) );
        }
        this.zipFile = null;
    }

    void registerPlugins()
    {
        // Any Throwable is caught for each entry, so one bad class is recorded as Broken and the
        // rest still load.
        for( int i=0; i<this.pendingEntries.size(); i++)
        {
            String className = Utilities.toClassName( (String)this.pendingEntries.elementAt(i) );
            try {
                loadPlugin( className );
            }
            catch( Throwable e )
            {
                // Register the class as a broken plugin.
                log.error( StringTable.get(90043) + className + StringTable.get(90091) + Utilities.getStackTraceAsString( e ));
                jar.addPlugin( new Plugin.Broken(className) );
                String[] value = {e.toString()};
            }
        }
    }

    private void loadPlugin( String className ) throws Exception
    {
        log.debug(StringTable.get(89444) + className );

        // Skip classes that are already registered as plugins.
        Plugin[] plugins = PluginRegistry.getPlugins();
        // Checks the plugins of all JARs, so a class already registered from another file is
        // skipped with a warning.
        for( int i=0; i<plugins.length; i++ )
        {
            if( plugins[i].getClass().getName().equals(className) )
            {
                log.warn( StringTable.get(89485) + className
                        + StringTable.get(89533));
                return;
            }
        }

        // isPluginClass always returns true, so every pending entry goes on to the class load
        // below.
        if( !isPluginClass(className) )
        {
            this.jar.addPlugin( new Plugin.Broken(className) );
            return;
        }
        
        log.info(StringTable.get(89444) + className + StringTable.get(89554));
        Class clazz = null;
        int modifiers = 0;
        try
        {
            log.debug(StringTable.get(89571));
            clazz = loadClass( className, true );
            log.debug(StringTable.get(89631));
            modifiers = clazz.getModifiers();
            log.debug(StringTable.get(89694));
        }
        catch( Exception e )
        {
            log.error(StringTable.get(89763) + e.getMessage() );
            throw new Exception( e.getMessage() );
        }

        log.debug(StringTable.get(89803) + Modifier.isAbstract(modifiers) );
        log.debug(StringTable.get(89835) + Modifier.isInterface(modifiers) );
        log.debug(StringTable.get(89868) + Plugin.class.isAssignableFrom(clazz) );
        // Interfaces, abstract classes and classes that aren't Plugins are skipped and not
        // recorded, not even as Broken.
        if (!Modifier.isInterface(modifiers) &&
            !Modifier.isAbstract(modifiers) &&
            Plugin.class.isAssignableFrom(clazz)) {
            // A plugin class without the required attribute is broken
            Utilities.getProperty( className, StringTable.get(79454));
            // A null value for this attribute marks the plugin as Broken and it is not
            // instantiated.
            String attributeValue = Utilities.getProperty( className, StringTable.get(89944));
            if( attributeValue == null )
            {
                log.error(StringTable.get(89952));
                this.jar.addPlugin( new Plugin.Broken(className) );
                return;
            }
            // Needs an accessible no-arg constructor; if newInstance throws, registerPlugins
            // records the class as Broken.
            this.jar.addPlugin((Plugin)clazz.newInstance());
            log.info(StringTable.get(90020) + className + StringTable.get(90028));
        }
    }
    
    private boolean isPluginClass( String className )
    {
        return true;
    }
    
    /**
     * Load class from a previously opened zip file.
     *  
     */
    private Class loadFromZip( String className, boolean resolve )
            throws ClassNotFoundException
    {
        Class classObj = null;
        // Checked first because defining the same name twice in one loader throws a LinkageError.
        classObj = findLoadedClass( className);

        if (classObj != null) {
            if (resolve) {
                resolveClass( classObj );
            }
            return classObj;
        }

        byte[] classData = null;
        String entryName = Utilities.toClassFileName( className);
        try
        {
            ZipEntry entry = this.zipFile.getEntry( entryName );
            if( entry == null )
                throw new ClassNotFoundException( className );
            InputStream is = this.zipFile.getInputStream(entry);
            // The size comes from the zip entry header; if it is unknown (-1), the array
            // allocation throws and the catch below turns it into ClassNotFoundException.
            int classSize = (int)entry.getSize();
            classData = new byte[classSize];
            int numRead = 0;
            int headIndex = 0;
            while (numRead < classSize) {
                classSize -= numRead;
                headIndex += numRead;
                numRead = is.read(classData, headIndex, classSize );
                // A stream that ends early fails the load instead of defining a partial class.
                if( numRead == -1 )
                    throw new ClassNotFoundException(className + StringTable.get(89338) 
                            + this.zipFile.getName() );
            }

            classObj = defineClass( className, classData, 0, classData.length);
            if (resolve) {
                resolveClass( classObj );
            }
        }
        catch( IOException e )
        {
            log.error( StringTable.get(89345) + className + StringTable.get(3107) + Utilities.getStackTraceAsString( e ));
            throw new ClassNotFoundException( className);
        }
        catch( Throwable e )
        {
            log.error( StringTable.get(89397) + className + StringTable.get(811) + Utilities.getStackTraceAsString( e ));
            throw new ClassNotFoundException( className );
        }
        return classObj;
    }

    // A NotFound indicator for negative caching.
    private static final Object notFoundMarker = new Object();

    // Zip file handle.
    private ZipFile zipFile;

    // Table of class names and their defining class loaders or the NotFound indicator.
    private static Hashtable classLoaders = new Hashtable();

    private static final Logger log = Logger.getLogger(StringTable.get(89324));
    private Vector pendingEntries = new Vector();
    private Plugin.JAR jar;
}
