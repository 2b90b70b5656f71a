/*
 * Builds and caches sets of templates read from disk, one set per module number 1 to 4. Each
 * module number picks a common folder, a base path and a main-file rule through FileManager-backed
 * switches, plus one of four cache fields. getTemplateSet returns the cached set or has
 * loadTemplateSet scan the folder, where each subfolder becomes a PortalTemplate whose URLs and
 * properties come from the files inside it. A template named "default" is moved to the front of
 * its set, and the shared instance is reached through getInstance.
 */
package com.bridalix.survey.business;

import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.PortalLayoutInfo;
import com.bridalix.survey.util.PortalTemplate;
import com.bridalix.survey.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class TemplateManager {

	protected static Logger log = Logger.getLogger(
			"com.bridalix.survey.business.TemplateManager");

	private static final String templateExt = "template";
	private static final String jspExt = "jsp";
	private static final String jasperExt = "jasper";
	private static final String thumbPrefix = "thumb.";
	private static final String previewPrefix = "preview.";
	private static final String templatePropertiesFile = "template.properties";
	public static final String styleCssFile = "style.css";
	
	private PortalLayoutInfo jasperSet;
	private PortalLayoutInfo jspSet;
	private PortalLayoutInfo cssSet;
	private PortalLayoutInfo templateSet;

	private static TemplateManager instance;
	
	/**
	 * Records the first instance in the static field; any later construction throws
	 * IllegalStateException, so callers go through getInstance.
	 */
	private TemplateManager() {
		if (instance == null) {
			instance = this;
		} else {
			throw new IllegalStateException("A TemplateManager instance is already created");
		}
	}
	
	public static TemplateManager getInstance() {
		if (instance != null)
			return instance;
		else
			return new TemplateManager();
	}
	
	public PortalTemplate getTemplate(User2 user, String name, int module) {
		PortalTemplate template = null;
		PortalLayoutInfo templates = getTemplateSet(user, module);	
		if (templates != null) {
			template = templates.getByName(name);
		}
		return template;
	}
	
	/**
	 * A cached set is returned without locking. On a miss, the module must be 1 to 4: any other
	 * number leaves dir null, and the scan in loadTemplateSet cannot list it.
	 */
	public PortalLayoutInfo getTemplateSet(User2 user, int module) {
		PortalLayoutInfo templates = getCachedTemplateSet(module);
		if (templates != null) {
			return templates;
		}

		File dir = null;
		switch (module) {
		case 1:
			dir = FileManager.ensureCommonReportFolder();
			break;
		case 2:
			dir = FileManager.ensureCommonReportPortalFolder();
			break;
		case 3:
			dir = FileManager.ensureCommonSurveyFolder();
			break;
		case 4:
			dir = FileManager.ensureCommonPollFolder();
			break;
		}
		
		return loadTemplateSet(dir, module);
	}
	
	/**
	 * Cuts the name out of a name key. For "report.template.default.name", "report.template." is
	 * 16 characters and ".name" starts at index 23, so substring(16, 23) gives "default". The
	 * first ".name" ends the name, and a key without it throws StringIndexOutOfBoundsException.
	 */
	public String extractTemplateName(String string) {
		return string.substring("report.template.".length(), string.indexOf(".name"));
	}
	
	/**
	 * Derives default message keys from the name alone, so "blue" gets "report.template.blue.name"
	 * and "report.template.blue.description" in every module; template.properties may replace them
	 * later.
	 */
	public PortalTemplate createTemplate(String name, int module) {
		PortalTemplate template = new PortalTemplate();
		template.setName(name);
		template.setDescriptionKey(buildDescriptionKey(name, module));
		template.setNameKey(buildNameKey(name, module));
		return template;
	}
	
	
	public PortalTemplate createTemplateFromKey(String key, int module) {
		if (key == null) 
			return null;
		
		PortalTemplate t = new PortalTemplate();
		String name = parseTemplateName(key);
		t.setName(name);
		t.setDescriptionKey(buildDescriptionKey(name, module));
		t.setNameKey(buildNameKey(name, module));
		
		return t;
	}
	
	public PortalTemplate getDefaultTemplate(User2 user, int module) {
		PortalLayoutInfo templateSet = getTemplateSet(user, module);
		return templateSet.getByName("default");
	}
	
	public String getDefaultTemplateKey() {
		return "report.template.default.name";
	}
	
	/**
	 * Reads style.css next to the template's URL and returns its text. A null template, null
	 * contents or a failed read all give null, and only the failed read is logged.
	 */
	public String getTemplateCss(PortalTemplate template) {
		if (template == null)
			return null;
		
		UploadedFile2 userFile = new UploadedFile2(styleCssFile, template.getUrl(), true);
		
		try {
			StringBuffer contents = FileManager.readFileToStringBuffer(userFile);
			if (contents == null)
				return null;
			return contents.toString();
		} catch (Exception e) { // the IOException of readFileToStringBuffer, thrown undeclared
			log.warn("Unable to return template css source, template '" + 
					template.getName() + "': " + Utilities.getStackTraceAsString(e));
			return null;
		}
	}
	
	// private
	private PortalLayoutInfo getCachedTemplateSet(int module) {
		switch (module) {
		case 1:
			return jasperSet;
		case 2:
			return jspSet;
		case 3:
			return templateSet;
		case 4:
			return cssSet;
		}
		return null;
	}
	
	/**
	 * Synchronized and rechecking the cache, so two threads that both missed the cache in
	 * getTemplateSet do not both scan and replace the set. Only direct subfolders of dir become
	 * templates; plain files there are ignored.
	 */
	private synchronized PortalLayoutInfo loadTemplateSet(File dir, int module) {
		PortalLayoutInfo layoutInfo = getCachedTemplateSet(module);
		if (layoutInfo != null)
			return layoutInfo;
		
		File[] files = dir.listFiles();
		layoutInfo = new PortalLayoutInfo();
		
		for (int i = 0; i < files.length; i++) {
			File folder = files[i];
			
			if (folder.isDirectory()) {
				PortalTemplate template = loadTemplate(folder, module);
				layoutInfo.addTemplate(template);
			}
		}
		
		// if contains a default, move to 1st place
		PortalTemplate t = layoutInfo.getByName("default");
		if (t != null) {
			layoutInfo.addTemplateAt(t, 0);
		}
		
		// The set stays cached for the life of the instance, and nothing in this class clears
		// these fields, so folders added later are not picked up.
		cacheTemplateSet(layoutInfo, module);
		return layoutInfo;
	}
	
	private void cacheTemplateSet(PortalLayoutInfo tset, int module) {
		switch (module) {
		case 1:
			jasperSet = tset;
			break;
		case 2:
			jspSet = tset;
			break;
		case 3:
			templateSet = tset;
			break;
		case 4:
			cssSet = tset;
			break;
		}
	}
	
	private PortalTemplate loadTemplate(File templateFolder, int module) {
		String dir = templateFolder.getName();
		PortalTemplate t = createTemplate(dir, module);
		// The path must be set before the loop, since loadTemplateProperties reads the properties
		// file from t.getPath().
		t.setPath(getTemplatePath(dir, module));

		File[] files = templateFolder.listFiles();
		
		for (int i = 0; i < files.length; i++) {
			File file = files[i];
			
			if (file.isDirectory())
				continue;
			
			String name = file.getName();
			String base = getTemplateBaseDir(module);
			String url = base + "/" + dir;
			
			// The checks are independent, so one file can set several URLs: in module 4, style.css
			// is both the main file and the style file. If several files match one check, the last
			// one listed wins.
			if (isMainTemplateFile(name, module)) {
				t.setUrl(url + "/" + name);
			}
			
			if (isTemplatePropertiesFile(name)) {
				loadTemplateProperties(t, name);
			}
			
			if (isThumbFile(name)) {
				t.setThumbUrl(url + "/" + name);
			}
			
			if (isPreviewFile(name)) {
				t.setPreviewUrl(url + "/" + name);
			}
			
			if (isStyleCssFile(name)) {
				t.setStyleCssUrl(url + "/" + name);
			}		
		}
		
		return t;
	}
	
	private void loadTemplateProperties(PortalTemplate t, String path) {
		Properties props = Utilities.loadProperties(t.getPath() + "/" + path);
		
		Enumeration names = props.propertyNames();
		while (names.hasMoreElements()) {
			String key = (String)names.nextElement();
			String value = (String)props.get(key);
			
			// "name" and "description" override the default keys from createTemplate, and "zones"
			// is split into an array. Every other key is kept as a template property, which is
			// where TemplateUtils finds its barchart. and piechart. settings.
			if ("description".equals(key)) {
				t.setDescriptionKey(value);
			} else if ("name".equals(key)) {
				t.setNameKey(value);
			} else if ("zones".equals(key)) {
				String[] arr = Utilities.splitValues(value, 1);
				t.setZones(arr);
			} else {
				t.setProperty(key, value);
			}
		}
	}
	
	private boolean isStyleCssFile(String string) {
		return styleCssFile.equals(string);
	}
	
	private boolean isTemplatePropertiesFile(String string) {
		return templatePropertiesFile.equals(string);
	}
	
	/**
	 * These prefix checks ignore case, so "Thumb.PNG" counts as a thumbnail, while style.css and
	 * template.properties must match exactly.
	 */
	private boolean isPreviewFile(String string) {
		return string.toLowerCase().startsWith(previewPrefix);
	}

	private boolean isThumbFile(String string) {
		return string.toLowerCase().startsWith(thumbPrefix);
	}

	/**
	 * Modules 1 to 3 need a name like "template.main.jsp" that ends in the module's extension.
	 * Module 4 uses style.css as its main file, and any other module matches nothing.
	 */
	private boolean isMainTemplateFile(String name, int module) {
		switch (module) {
		case 1:
			return name.startsWith("template.") && name.endsWith(jasperExt);
		case 2:
			return name.startsWith("template.") && name.endsWith(jspExt);
		case 3:
			return name.startsWith("template.") && name.endsWith(templateExt);
		case 4:
			return name.equals(styleCssFile);
		}
		return false;
	}
	
	private String getTemplatePath(String dir, int module) {
		String base = getTemplateBaseDir(module);
		return base + "/" + dir;
	}
		
	private String getTemplateBaseDir(int module) {
		switch (module) {
		case 1:
			return FileManager.getReportCommonPath();
		case 2:
			return FileManager.getCommonReportPortalPath();
		case 3:
			return FileManager.getCommonSurveyPath();
		case 4:
			return FileManager.getCommonPollPath();
		}
		return null;
	}
	
	private String buildDescriptionKey(String name, int module) {
		StringBuffer sb = new StringBuffer("report.template");
		sb.append(".");
		sb.append(name);
		sb.append(".");
		sb.append("description");
		return sb.toString();
	}
	
	private String buildNameKey(String name, int module) {
		StringBuffer sb = new StringBuffer("report.template");
		sb.append(".");
		sb.append(name);
		sb.append(".");
		sb.append("name");
		return sb.toString();
	}
	
	private String parseTemplateName(String _key) {
		return _key.substring("report.template.".length(), _key.indexOf(".name"));
	}
}
