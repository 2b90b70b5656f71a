/*
 * A static, process-wide registry of plugin archives and their plugins. loadPlugins opens a
 * PluginClassLoader for each matching file, and each of those constructors calls registerJar. It
 * then has every loader register its plugins and indexes each plugin under the interfaces its
 * class declares. The lookups read this shared state, so they see plugins only after loadPlugins
 * has run.
 */
package com.bridalix.survey.plugin;

import strings.StringTable;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

import org.apache.log4j.Logger;

public class PluginRegistry
{
    /**
     * Get an array of the matching files below the base path that are not
     * registered yet.
     */
    public static String[] listPluginFiles()
    {
        Vector files = new Vector();
        String basePath = SystemGlobals.getSystemHome();
        // With no system home the result is an empty array. A missing folder also gives an empty
        // array, because File.list then returns null.
        if (basePath != null)
        {
            String pluginPath = Utilities.joinPath(basePath, StringTable.get(90546));
            String[] list = new File(pluginPath).list();
            if (list != null)
            {
                collectJars(files, pluginPath, list);
            }
        }
        String[] array = new String[files.size()]; 
        files.copyInto(array);
        return array;
    }

    public static Plugin findPlugin( String className )
    {
        // A null name returns null. Otherwise the first plugin with an equal class name wins,
        // searched in jar registration order.
        if( className == null )
            return null;
        Plugin[] plugins = getPlugins();
        for (int i = 0; i < plugins.length; ++i)
            if (plugins[i].getClassName().equals(className))
                return plugins[i];
        return null;
    }

    public static Plugin.JAR findJar( String name )
    {
        for (int i = 0; i < jars.size(); ++i)
        {
            Plugin.JAR jar = (Plugin.JAR)jars.elementAt(i);
            // Uses an exact string match on the stored path, so the same file under a different
            // path spelling is not found.
            if (jar.getPath().equals(name)) 
                return jar;
        }
        return null;
    }
    
    public static Plugin.JAR[] getJars()
    {
        Plugin.JAR[] array = new Plugin.JAR[jars.size()];
        jars.copyInto(array);
        return array;
    }
    
    public static Plugin[] getPlugins()
    {
        // Builds a new array on each call, jar by jar in registration order; the array is empty
        // when no jars are registered.
        Vector v = new Vector();
        for (int i = 0; i < jars.size(); ++i)
            ((Plugin.JAR)jars.elementAt(i)).copyPluginsInto(v);
        Plugin[] plugins = new Plugin[v.size()];
        v.copyInto(plugins);
        return plugins;
    }

    /**
     * Get the list of plugins implementing a certain interface.
     */
    public static ArrayList getPluginsFor( String interfaceName )
    {
        // Returns the registry's own list, so changes to it show in later calls. An unknown name
        // gets a fresh empty list.
        ArrayList ret = (ArrayList)pluginsByInterface.get( interfaceName );
        if( ret == null )
        {
            return new ArrayList();
        }
        return ret;
    }

    public static void registerJar( Plugin.JAR jar )
    {
        // There is no duplicate check: registering a jar twice lists its plugins twice.
        jars.addElement(jar);
    }

    public static void loadPlugins()
    {
        File file = new File( SystemGlobals.getPluginsFolder() );
        // The result of mkdir is ignored. If the folder is still missing, loadJarsFrom logs an
        // error and loads nothing.
        if( !file.exists() )
            file.mkdir();
        loadJarsFrom( file.getPath() );

        // Plugins are registered only after every archive is opened, so the shared class table
        // already maps the classes of all files. The cast requires every registered loader to be a
        // PluginClassLoader.
        for (int i = 0; i < jars.size(); ++i)
            ((PluginClassLoader)((Plugin.JAR)jars.elementAt(i)).getClassLoader()).registerPlugins();
        Plugin[] plugins = getPlugins();
        if (log.isDebugEnabled())
        	log.debug(StringTable.get(90420) + plugins.length + StringTable.get(90450));
        
        // register our plugins with their interfaces
        for (int i = 0; i < plugins.length; ++i)
        {
            Plugin p = plugins[i];
            Class clazz = p.getClass();
            // getInterfaces lists only the interfaces the class itself declares, so interfaces
            // inherited from a superclass do not index the plugin.
            Class[] classes = clazz.getInterfaces();
            for( int j=0; j<classes.length; j++ )
            {
                String interfaceName = classes[j].getName();
                if (log.isDebugEnabled())
                    log.debug(StringTable.get(90495) + p.getClassName() + StringTable.get(90532) + interfaceName);
                ArrayList aPlugins = (ArrayList)pluginsByInterface.get( interfaceName );
                if( aPlugins == null )
                {
                    aPlugins = new ArrayList();
                    pluginsByInterface.put( interfaceName, aPlugins );
                }
                aPlugins.add( p );
            }
        }
    }

    public static void stopPlugins()
    {
        // One try wraps the whole loop, so the first stop call that throws leaves the remaining
        // plugins unstopped.
        try
        {
            Plugin[] plugins = PluginRegistry.getPlugins();
            for( int i=0; i<plugins.length; i++ )
            {
                Plugin p = plugins[i];
                p.stop();
                log.info( StringTable.get(90020) + p.getClassName() + StringTable.get(90351));
            }
        }
        catch( Exception e )
        {
            log.warn( StringTable.get(90364) + Utilities.getStackTraceAsString( e ) );
        }
    }
    
    /**
     * Collect the matching files that aren't already registered into a vector
     * given an array of file names.
     */
    private static void collectJars(Vector result, String path, String[] files)
    {
        for (int i = 0; i < files.length; i++)
        {
            String name = files[i];
            if (name.toLowerCase().endsWith(StringTable.get(89237)))
            {
                String fileName = Utilities.joinPath(path, name);
                boolean alreadyLoaded = false;
                for (int j = 0; j < jars.size(); ++j)
                {
                    String jarName = ((Plugin.JAR)jars.elementAt(j)).getPath();
                    if (fileName.equals(jarName)) 
                    {
                        alreadyLoaded = true;
                        break;
                    }
                    // Moves on to the next jar unless the registered file no longer exists and
                    // name is empty; only then is the file treated as loaded.
                    if (new File(jarName).exists() || !name.equals(""))
                        continue;
                    alreadyLoaded = true;
                    break;
                }
                if (!alreadyLoaded)
                    result.addElement(fileName);
            }
        }
    }

    private static void loadJarsFrom( String path )
    {
        log.debug(StringTable.get(89082));
        log.debug(StringTable.get(89117) + path);
        File file = new File( path );
        if( !file.exists() || !file.isDirectory() )
        {
            log.error(StringTable.get(89130) + path + StringTable.get(89175));
            return;
        }
        String[] files = file.list();
        if( files == null )
            return;
        
        log.debug(StringTable.get(89191) + files.length + StringTable.get(325));
        // The case-insensitive sort fixes the loading order, so a file named alpha registers its
        // jar before one named Beta.
        Utilities.sort( files, new Utilities.StringIgnoreCaseCompare() );

        for( int i=0; i<files.length; i++ )
        {
            String fileName = files[i];
            if( !fileName.toLowerCase().endsWith( StringTable.get(89237)))
                continue;
            String pluginName = Utilities.joinPath( path, fileName );
            try 
            {
                log.debug(StringTable.get(89242) + pluginName);
                // The constructor registers its own jar, so no reference is kept here. An
                // IOException skips only this file and the loop goes on.
                new PluginClassLoader( pluginName );
            }
			catch( IOException e )
			{
                log.error(StringTable.get(89302) + Utilities.getStackTraceAsString( e ));
			}
        }
    }

    private static final Logger log = Logger.getLogger(StringTable.get(89059));
    private static Vector jars = new Vector();
    /**
     * Maps an interface name to the plugins that declare it; within this class only loadPlugins
     * fills it.
     */
    public static HashMap pluginsByInterface = new HashMap();
}
