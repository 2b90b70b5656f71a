/*
 * Keeps four lazily built lists of template entries, one for each template type from 1 to 4. Each
 * list comes from the subdirectories of a base directory chosen through FileStorage. getCache
 * returns a stored list, or else calls buildCache. buildCache checks again under the lock, reads
 * each subdirectory into an entry with readEntry, moves the root entry to the front and stores the
 * list. readEntry sorts a directory's files by name into the entry's footer, format, colors and
 * path, and loads extra settings from one special file. The registry is a single shared instance,
 * reached through getInstance.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.ChartSettings;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TemplateList;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class TemplateRegistry
{
	private final static Logger logger = Logger.getLogger(I.I_2.I(1698));

	private final static String TEMPLATE_DIR_NAME = "template"; //$NON-NLS-1$

	private final static String JSP_EXTENSION = "jsp"; //$NON-NLS-1$

	private final static String JASPER_DIR = "jasper"; //$NON-NLS-1$

	private final static String DESCRIPTION_KEY = "template.description"; //$NON-NLS-1$

	private final static String NAME_KEY = "template.name"; //$NON-NLS-1$

	private final static String THUMB_PREFIX = "thumb."; //$NON-NLS-1$

	private final static String PREVIEW_PREFIX = "preview."; //$NON-NLS-1$

	private final static String PROPERTIES_FILE = "template.properties"; //$NON-NLS-1$

	public final static String STYLE_FILE = "style.css"; //$NON-NLS-1$

	/**
	 * Each of the four caches stays null until buildCache fills it for its type, after which it is
	 * reused and never rebuilt here.
	 */
	private TemplateList defaultCache;

	private TemplateList customCache;

	private TemplateList extraCache;
	
	private TemplateList otherCache;

	private static TemplateRegistry instance = null;

	/**
	 * Use getInstance
	 */
	private TemplateRegistry()
	{
		// A second construction is refused, so only the first instance is ever stored in the
		// static field.
		if (instance != null)
		{
			throw new IllegalStateException(I.I_2.I(151450));
		}

		instance = this;

	} //TemplateRegistry()

	public static TemplateRegistry getInstance()
	{
		if (instance != null)
		{
			return instance;
		}
		else
		{
			return new TemplateRegistry();
		}
	} //getInstance()

	/**
	 * Find a specific template
	 * 
	 * @param user
	 *            The target
	 * @param name
	 *            The directory name
	 * @param templateType
	 *            The template type
	 * @return An item
	 */
	public ChartSettings getItem(User2 user, String name, int templateType)
	{
		TemplateList cache = getCache(user, templateType);

		if (cache != null)
		{
			return cache.findItem(name);
		}

		return null;
	} //getItem()

	/**
	 * Types 1 to 4 each map to a base directory; for any other type, basePath stays null when it
	 * is passed to buildCache.
	 */
	public TemplateList getCache(User2 user, int templateType)
	{
		TemplateList cache = cacheFor(templateType);

		if (cache != null)
		{
			return cache;
		}

		// Each template type (1 to 4) has its own base directory

		File basePath = null;

		switch (templateType)
		{
			case 1:
			{
				basePath = FileStorage.getRawDataDefaultDir();
				break;
			}
			case 2:
			{
				basePath = FileStorage.getRawDataCustomDir();
				break;
			}
			case 3:
			{
				basePath = FileStorage.getRawDataExtraDir();
				break;
			}
			case 4:
			{
				basePath = FileStorage.getRawDataOtherDir();
				break;
			}

		}

		cache = buildCache(basePath, templateType);

		return cache;
	} //getCache()

	/**
	 * Determine name from label
	 * 
	 * @param label
	 *            A path segment
	 * @return The name
	 */
	public String extractName(String label)
	{
		// Returns the text between the end of a fixed prefix and the first occurrence of a marker.
		// A label without that marker makes indexOf return -1, and substring then throws.
		return label.substring(I.I_2.I(151245).length(), label.indexOf(I.I_2.I(151262)));
	} //extractName()

	/**
	 * Title and subtitle start as key strings built from the label. readEntry may later replace
	 * them with values from the special properties file.
	 */
	public ChartSettings createEntry(String label, int templateType)
	{
		ChartSettings ad = new ChartSettings();

		ad.setLabel(label);

		ad.setTitle(listKey(label, templateType));
		ad.setSubtitle(nextKey(label, templateType));

		return ad;
	} //createEntry()

	/**
	 * A null key gives null. Otherwise the label is cut out with the same rule as extractName
	 * before the entry is built.
	 */
	public ChartSettings loadEntry(String key, int templateType)
	{
		String label;

		if (key == null)
		{
			return null;
		}

		ChartSettings ad = new ChartSettings();

		label = stripPrefix(key);

		ad.setLabel(label);
		ad.setTitle(listKey(label, templateType));
		ad.setSubtitle(nextKey(label, templateType));

		return ad;
	} //loadEntry()

	/**
	 * The root entry
	 * 
	 * @param user
	 *            The container
	 * @param templateType
	 *            The template type
	 * @return The entry
	 */
	public ChartSettings getRootEntry(User2 user, int templateType)
	{
		TemplateList cache = getCache(user, templateType);
		// Finds the root entry by its fixed name; buildCache has already moved that entry to index
		// 0.
		return cache.findItem(I.I_2.I(151237));
	} //getRootEntry()

	public String getDefaultName()
	{
		return I.I_2.I(151421);
	} //getDefaultName()

	/**
	 * Read the text of an entry's template file
	 * 
	 * @param ad
	 *            A template entry
	 * @return The template source, or null
	 */
	public String renderTemplate(ChartSettings ad)
	{
		if (ad == null)
		{
			return null;
		}

		// The file to read is the entry's footer path, which readEntry sets from the file that
		// matches the template type.
		Option fsc = new Option(I.I_2.I(151095), ad.getFooter(), true);

		try
		{
			StringBuffer theTemplate = FileStorage.readText(fsc);

			return (theTemplate == null) ? null : theTemplate.toString();
		}
		catch (IOException e)
		{
			// A read failure is logged with the entry's label and the method returns null, so
			// callers cannot tell a missing template from a failed read.
			logger.warn((I.I_2.I(151368) + ad.getLabel() + I.I_2.I(151417)) + Utilities.getStackTraceAsString(e));

			return null;
		}

	} //renderTemplate()

	private TemplateList cacheFor(int templateType)
	{
		switch (templateType)
		{
			case 1:
			{
				return defaultCache;
			}
			case 2:
			{
				return customCache;
			}
			case 3:
			{
				return extraCache;
			}
			case 4:
			{
				return otherCache;
			}

		}

		return null;
	} //cacheFor()

	private synchronized TemplateList buildCache(File base, int templateType)
	{
		// Checked again under the lock so that callers racing for the same type build the list
		// only once; later callers receive the stored list.
		TemplateList cache = cacheFor(templateType);

		if (cache != null)
		{
			return cache;
		}

		// Only subdirectories become entries; plain files at this level are skipped.
		File[] themes = base.listFiles();

		cache = new TemplateList();

		// Build the theme list

		for (int i = 0; i < themes.length; i++)
		{
			File theme = themes[i];

			if (theme.isDirectory())
			{
				cache.addItem(readEntry(theme, templateType));
			}

		} //for

		// Find the root entry and move it to front

		ChartSettings ad = cache.findItem(I.I_2.I(151237));

		if (ad != null)
		{
			// Moving the root entry to position 0 lets callers find it first, whatever order
			// listFiles returned.
			cache.moveItem(ad, 0);
		}

		// Cache it

		storeCache(cache, templateType);

		return cache;
	} //buildCache()

	private void storeCache(TemplateList cache, int templateType)
	{
		switch (templateType)
		{
			case 1:
			{
				defaultCache = cache;
				break;
			}
			case 2:
			{
				customCache = cache;
				break;
			}
			case 3:
			{
				extraCache = cache;
				break;
			}
			case 4:
			{
				otherCache = cache;
				break;
			}

		}

	} //storeCache()

	private ChartSettings readEntry(File theme, int templateType)
	{
		String file;

		file = theme.getName();
		
		ChartSettings ad = createEntry(file, templateType);

		// The legend is set before the file loop because loadProperties builds its file path from
		// it.
		ad.setLegend(buildPath(file, templateType));

		// Loop over the files

		File[] files = theme.listFiles();

		for (int j = 0; j < files.length; j++)
		{
			File firstLevel = files[j];

			// The checks below are independent, so one file can fill several fields. If several
			// files match the same check, the one listed last wins.
			if (!firstLevel.isDirectory())
			{
				String name = firstLevel.getName();

				String pathPrefix = typeKey(templateType); 
				pathPrefix += I.I_2.I(1716) + file;

				if (matchesType(name, templateType))
				{
					ad.setFooter(pathPrefix + I.I_2.I(1716) + name);
				}

				// Title, subtitle and precision from this file overwrite the values that
				// createEntry set.
				if (isSpecialFile(name))
				{
					loadProperties(ad, name);
				}

				if (isPropertiesFile(name))
				{
					ad.setFormat(pathPrefix + I.I_2.I(1716) + name);
				}

				if (isPreviewFile(name))
				{
					ad.setColors(pathPrefix + I.I_2.I(1716) + name);
				}

				if (isNameFile(name))
				{
					ad.setPath(pathPrefix + I.I_2.I(1716) + name);
				}

			} //if

		} //for

		return ad;
	} //readEntry()

	private void loadProperties(ChartSettings ad, String name)
	{
		String key, value;

		// The properties are read from the legend path plus the file name.
		Properties p = Utilities.loadProperties(ad.getLegend() + I.I_2.I(1716) + name);

		Enumeration enumeration = p.propertyNames();

		while (enumeration.hasMoreElements())
		{
			key = (String) enumeration.nextElement();

			value = (String) p.get(key);

			if (I.I_2.I(151284).equals(key))
			{
				ad.setTitle(value);
			}
			else if (I.I_2.I(79454).equals(key))
			{
				ad.setSubtitle(value);
			}

			else if (I.I_2.I(151362).equals(key))
			{
				// Passes 1 as the second argument of Utilities.parseInt. Keys other than the three
				// named ones are stored as they are with putProperty.
				ad.setPrecision(Utilities.parseInt(value,1));
			}

			else
			{
				ad.putProperty(key, value);
			}

		} //while()

	} //loadProperties()

	private boolean isNameFile(String name)
	{
		return I.I_2.I(151095).equals(name);
	} //isNameFile()

	private boolean isSpecialFile(String name)
	{
		return I.I_2.I(151342).equals(name);
	} //isSpecialFile()

	/**
	 * The name is lowercased before the prefix test, so the match ignores case; isPropertiesFile
	 * works the same way.
	 */
	private boolean isPreviewFile(String filename)
	{
		return filename.toLowerCase().startsWith(I.I_2.I(151333));
	} //isPreviewFile()

	private boolean isPropertiesFile(String filename)
	{
		return filename.toLowerCase().startsWith(I.I_2.I(151326));
	} //isPropertiesFile()

	/**
	 * Types 1 to 3 need a shared prefix plus a type-specific suffix. Type 4 matches one exact
	 * name, the same name isNameFile tests for, so such a file sets both footer and path.
	 */
	private boolean matchesType(String filename, int templateType)
	{
		switch (templateType)
		{
			case 1:
			{
				return filename.startsWith(I.I_2.I(151296)) && filename.endsWith(I.I_2.I(151306));
			}
			case 2:
			{
				return filename.startsWith(I.I_2.I(151296)) && filename.endsWith(I.I_2.I(151313));
			}
			case 3:
			{
				return filename.startsWith(I.I_2.I(151296)) && filename.endsWith(I.I_2.I(151317));
			}

			case 4:
			{
				return filename.equals(I.I_2.I(151095));
			}
		}

		return false;
	} //matchesType()



	private String buildPath(String filename, int templateType)
	{
		String pathPrefix = typeKey(templateType);

		pathPrefix = pathPrefix + I.I_2.I(1716) + filename;
		return pathPrefix;
	} //buildPath()

	/**
	 * Returns null for a type outside 1 to 4.
	 */
	private String typeKey(int templateType)
	{
		switch (templateType)
		{
			case 1:
			{
				return FileStorage.buildDefaultKey();
			}
	
			case 2:
			{
				return FileStorage.buildCustomKey();
			}
	
			case 3:
			{
				return FileStorage.buildExtraKey();
			}
			case 4:
			{
				return FileStorage.buildOtherKey();
			}
		}

		return null;
	} //typeKey()      

	/**
	 * listKey and nextKey build the same shape of key and differ only in the final segment, which
	 * is the same key that loadProperties reads title and subtitle from.
	 */
	private String listKey(String part, int templateType)
	{
		StringBuffer buffer = new StringBuffer(I.I_2.I(151268));
		buffer.append(I.I_2.I(78202));
		buffer.append(part);
		buffer.append(I.I_2.I(78202));
		buffer.append(I.I_2.I(151284));
		return buffer.toString();
	} //listKey()

	private String nextKey(String part, int templateType)
	{
		StringBuffer buffer = new StringBuffer(I.I_2.I(151268));
		buffer.append(I.I_2.I(78202));
		buffer.append(part);
		buffer.append(I.I_2.I(78202));
		buffer.append(I.I_2.I(79454));
		return buffer.toString();
	} //nextKey()

	private String stripPrefix(String label)
	{
		return label.substring(I.I_2.I(151245).length(), label.indexOf(I.I_2.I(151262)));
	} //stripPrefix()

} //class TemplateRegistry
