/*
 * Finds template folders under four storage roots chosen by lookupType 1 to 4 and describes each
 * subfolder as a ChartSettings entry in a TemplateList. Each list is cached per type inside the
 * singleton. loadIndex returns the cached list if there is one. Otherwise it picks the root
 * folder, and the synchronized buildTemplateList checks the cache again, builds one entry per
 * subfolder through createTemplateInfo, moves the default entry to the front and stores the list.
 * No shown code clears these caches. readTemplate later reads the text found at an entry's footer.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.ChartSettings;
import com.bridalix.survey.util.TemplateList;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class TemplateLoader {
    protected static Logger logger = Logger.getLogger(I.I_2.I(174866));

    private static final String
    TEMPLATE_DIR    = "template",
    JSP_EXTENSION   = "jsp",
    JASPER_DIR      = "jasper",
    THUMB_PREFIX    = "thumb.",
    PREVIEW_PREFIX  = "preview.",
    PROPERTIES_FILE = "template.properties";

    public static final String STYLE_FILE = "style.css";


    /**
     * One cached list per lookupType: 1 is template, 2 is report, 3 is survey and 4 is poll. Each
     * stays null until it is first built. cachedLoader and storeCache must map the types the same
     * way.
     */
    private TemplateList surveyCache = null,
                         templateCache = null,
                         reportCache = null,
                         pollCache = null;

    private static TemplateLoader instance;

    /**
     * registers the singleton instance of this loader.
     */
    private TemplateLoader() {
        // The constructor registers itself as the instance. getInstance therefore builds the
        // loader on its first call and returns that same object afterwards, and any second
        // construction throws IllegalStateException.
        if(instance!=null) throw new IllegalStateException(I.I_2.I(175138));
        instance = this;
    }

    /**
     * retrieve singleton instance of this loader.
     */
    public static TemplateLoader getInstance() {
        return instance!=null? instance : new TemplateLoader();
    }

    /**
     * Gives null only when loadIndex gives null. Otherwise it returns whatever findItem finds for
     * the key.
     */
    public ChartSettings findEntry(User surveyInfo, String key, int lookupType) {
        TemplateList tList = loadIndex(surveyInfo, lookupType);
        if(tList!=null) return tList.findItem(key);
        return null;
    }

    /**
     * lookupType must be 1 to 4. For any other value parentFolder stays null, and
     * buildTemplateList then fails when it calls listFiles on it.
     */
    public TemplateList loadIndex(User surveyInfo, int lookupType) {
        TemplateList cached = cachedLoader(lookupType);
        if(cached!=null) return cached;
        File parentFolder = null;
        switch(lookupType) {
            case 1:
                parentFolder = FileStorage.getRawDataDefaultDir();
            break;
            case 2:
                parentFolder = FileStorage.getRawDataCustomDir();
            break;
            case 3:
                parentFolder = FileStorage.getRawDataExtraDir();
            break;
            case 4:
                parentFolder = FileStorage.getRawDataOtherDir();
            break;
        }
        return buildTemplateList(parentFolder, lookupType);
    }

    /**
     * Takes the text between the length of a fixed prefix and the first occurrence of a marker.
     * The input is assumed to start with that prefix, and a missing marker makes substring throw.
     */
    public String extractName(String string) {
        return string.substring(I.I_2.I(174915).length(), string.indexOf(I.I_2.I(174932)));
    }

    /**
     * The title and subtitle start as generated keys. loadProperties may overwrite them later with
     * values read from the folder's properties file.
     */
    public ChartSettings createEntry(String definitionName, int lookupType) {
        ChartSettings tInfo = new ChartSettings();
        tInfo.setLabel(definitionName);
        tInfo.setTitle(descriptionKey(definitionName, lookupType));
        tInfo.setSubtitle(nameKey(definitionName, lookupType));
        return tInfo;
    }

    /**
     * Builds the same entry as createEntry, except that the name is first cut out of the path. A
     * null path gives null.
     */
    public ChartSettings createEntryForPath(String path, int lookupType) {
    	if(path == null)
    		return null;

        ChartSettings tInfo = new ChartSettings();
        String name = extractNameFromPath(path);
        tInfo.setLabel(name);
        tInfo.setTitle(descriptionKey(name, lookupType));
        tInfo.setSubtitle(nameKey(name, lookupType));
        return tInfo;
    }

    /**
     * Looks up the same default key that buildTemplateList moves to the front of the list.
     */
    public ChartSettings findTemplateEntry(User dummy, int lookupType) {
        return loadIndex(dummy, lookupType).findItem(I.I_2.I(175048));
    }

    public String getDirectoryName() {
        return I.I_2.I(175109);
    }

    public String readTemplate(ChartSettings tInfo) {
        if(tInfo == null) return null;
        // The template is read from the entry's footer, its template file path. An IOException is
        // logged and gives null, as does a missing file text.
        Option loc = new Option(I.I_2.I(174987), tInfo.getFooter(), true);
        try {
            StringBuffer buf = FileStorage.readText(loc);
            // readText may give a null buffer, and that case also returns null.
            return (buf!= null)? buf.toString() : null;
        } catch(IOException e) {
            logger.warn(I.I_2.I(175056) + tInfo.getLabel() + I.I_2.I(175105) + Utilities.getStackTraceAsString(e));
        }
        return null;
    }

    private TemplateList cachedLoader(int lookupType) {
        switch(lookupType) {
            case 1:
                return templateCache;
            case 2:
                return reportCache;
            case 3:
                return surveyCache;
            case 4:
                return pollCache;
        }
        return null;
    }

    /**
     * The cache is checked again under the lock because another thread may have built the list
     * after loadIndex checked it. parentFolder must be an existing directory, because listFiles
     * returns null otherwise and the loop would throw.
     */
    private synchronized TemplateList buildTemplateList(File parentFolder, int lookupType) {
        TemplateList cached = cachedLoader(lookupType);
        if(cached!=null) return cached;

        File[] files = parentFolder.listFiles();
        TemplateList tList = new TemplateList();
        for(int i=0; i < files.length; i++) {
            File file = files[i];
            // Only subdirectories become entries, and plain files at the root are skipped. The
            // entry order follows listFiles, which does not guarantee any particular order.
            if(file.isDirectory()) {
                tList.addItem(createTemplateInfo(file, lookupType));
            }
        }
        // ensure that default is listed on top.
        ChartSettings deflt = null;
        // For example, entries found as a, default, b end up with default in position 0, ahead of
        // the others.
        if((deflt = tList.findItem(I.I_2.I(175048)))!=null) {
            tList.moveItem(deflt, 0);
        }
        // The list is stored inside the lock, so every later caller for this type gets this same
        // list object.
        storeCache(tList, lookupType);
        return tList;
    }

    private void storeCache(TemplateList tList, int lookupType) {
        switch(lookupType) {
            case 1:
                templateCache = tList;
            break;
            case 2:
                reportCache = tList;
            break;
            case 3:
                surveyCache = tList;
            break;
            case 4:
                pollCache = tList;
            break;
        }
    }

    /**
     * Every plain file in the folder is tested against all five checks, each on its own, so one
     * file can set several fields. For type 4 the template test and isMainFile compare against the
     * same constant, so that single file sets both the footer and the path. When several files
     * pass the same test, the one listed last wins.
     */
    private ChartSettings createTemplateInfo(File current, int lookuptype) {
        String name = current.getName();
        ChartSettings tInfo = createEntry(name, lookuptype);
        // The legend holds the folder path. loadProperties uses it to find the properties file, so
        // it must be set before the loop.
        tInfo.setLegend(buildPath(name, lookuptype));
        File[] files = current.listFiles();
        for(int i=0; i<files.length; i++) {
            File file = files[i];
            if(!file.isDirectory()) {
                String	fName = file.getName(),
                        base = baseUrl(lookuptype),
                        url = base + I.I_2.I(3199) + name;
                if(isTemplateFile(fName, lookuptype)) tInfo.setFooter(url + I.I_2.I(3199) + fName);
                if(isPropertiesFile(fName)) loadProperties(tInfo, fName);
                if(isThumbFile(fName)) tInfo.setFormat(url + I.I_2.I(3199) + fName);
                if(isPreviewFile(fName)) tInfo.setColors(url + I.I_2.I(3199) + fName);
                if(isMainFile(fName)) tInfo.setPath(url + I.I_2.I(3199) + fName);
            }
        }
        return tInfo;
    }

    /**
     * The properties file is read from the legend path set earlier. The title and subtitle keys
     * are the same constants that descriptionKey and nameKey use as their last part. A third key
     * is parsed into the precision, with 1 passed as the fallback, and every other key is kept as
     * a plain property.
     */
    private void loadProperties(ChartSettings tInfo, String name) {
        Properties props = Utilities.loadProperties(tInfo.getLegend() + I.I_2.I(3199) + name);
        Enumeration values = props.propertyNames();
        while(values.hasMoreElements()) {
            String key = (String) values.nextElement();
            String val = (String) props.get(key);
            if(I.I_2.I(174954).equals(key)) {
                tInfo.setTitle(val);
            } else if(I.I_2.I(92390).equals(key)) {
                tInfo.setSubtitle(val);
            } else if(I.I_2.I(175042).equals(key)) {
                tInfo.setPrecision(Utilities.parseInt(val, 1));
            } else {
                tInfo.putProperty(key, val);
            }
        }
    }

    private boolean isMainFile(String fName) {
        return I.I_2.I(174987).equals(fName);
    }

    private boolean isPropertiesFile(String fName) {
        return I.I_2.I(175022).equals(fName);
    }

    private boolean isPreviewFile(String fName) {
        // Only the file name is lowercased, so the prefix constant must itself be lowercase to
        // ever match. isThumbFile works the same way.
        return fName.toLowerCase().startsWith(I.I_2.I(175013));
    }

    private boolean isThumbFile(String fName) {
        return fName.toLowerCase().startsWith(I.I_2.I(175006));
    }

    /**
     * depending on the type of template, check to see if the name reflects the
     * correct type.
     */
    private boolean isTemplateFile(String fName, int type) {
        // Types 1 to 3 need a shared prefix plus a suffix specific to the type. Type 4 needs the
        // exact main file name, and any other type never matches.
        switch(type) {
            case 1:
                return fName.startsWith(I.I_2.I(174966)) && fName.endsWith(I.I_2.I(174976));
            case 2:
                return fName.startsWith(I.I_2.I(174966)) && fName.endsWith(I.I_2.I(174983));
            case 3:
                return fName.startsWith(I.I_2.I(174966)) && fName.endsWith(I.I_2.I(174997));
            case 4:
                return fName.equals(I.I_2.I(174987));
        }
        return false;
    }

    private String buildPath(String name, int type) {
        String basePath = baseUrl(type);
        return basePath + I.I_2.I(3199) + name;
    }

    /**
     * Any type outside 1 to 4 gives null here.
     */
    private String baseUrl(int type) {
        switch(type) {
            case 1:
                return FileStorage.buildDefaultKey();
            case 2:
                return FileStorage.buildCustomKey();
            case 3:
                return FileStorage.buildExtraKey();
            case 4:
                return FileStorage.buildOtherKey();
        }
        return null;
    }

    /**
     * The key depends only on the name, built as a fixed prefix, a separator, the name, a
     * separator and a suffix. Folders with the same name under different types therefore get
     * identical keys, and nameKey follows the same pattern.
     */
    private String descriptionKey(String name, int lookupType) {
        StringBuffer buf = new StringBuffer(I.I_2.I(174938));
        buf.append(I.I_2.I(27870)).append(name).append(I.I_2.I(27870)).append(I.I_2.I(174954));
        return buf.toString();
    }

    private String nameKey(String name, int lookupType) {
        StringBuffer buf = new StringBuffer(I.I_2.I(174938));
        buf.append(I.I_2.I(27870)).append(name).append(I.I_2.I(27870)).append(I.I_2.I(92390));
        return buf.toString();
    }

    /**
     * Works exactly like extractName, with the same prefix and marker rule.
     */
    private String extractNameFromPath(String propertyKey) {
        return propertyKey.substring(I.I_2.I(174915).length(), propertyKey.indexOf(I.I_2.I(174932)));
    }
}
