package com.bridalix.survey.view.util;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.plugin.interfaces.IFileTypeDetector;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.ffident.FfidentFileTypeDetector;

import java.io.InputStream;

import javax.activation.MimetypesFileTypeMap;
import java.io.IOException;

/**
 * FileTypeManager detects file types.
 * 
 */
public class FileTypeManager {
	/**
	 * Logger for logging.
	 */
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.util.FileTypeManager");
	/**
	 * Supported CSS file types.
	 */
	public static final String cssTypes[] = { "text/css" };
	/**
	 * Supported text file types.
	 */
	public static final String textTypes[] = { "text/" };
	/**
	 * Supported image types.
	 */
	public static final String imageTypes[] = { "image/" };
	/**
	 * Supported zip types.
	 */
	public static final String zipTypes[] = { "application/zip" };
	/**
	 * Singleton instance.
	 */
	private static FileTypeManager instance = new FileTypeManager();
	/**
	 * Actual implementation of the file type detection mechanism.
	 */
	private IFileTypeDetector detector;

	/**
	 * When set, the passed content type is checked against the supported types if the content could not be detected.
	 */
	private boolean trustSupportedTypesOnly = true;

	
	/**
	 * Default constructor.
	 */
	private FileTypeManager() {
		
		// Properties are read only once, when the singleton is created at class load. Later
		// property changes are not seen by this instance.
		trustSupportedTypesOnly = !Utilities.isTrue( SystemGlobals.getProperty("bridalix.files.trustSupportedTypesOnly")); 
		
		// The named class needs a public no-argument constructor and must implement
		// IFileTypeDetector; otherwise the Ffident detector is used.
		String detectorClassName = SystemGlobals.getProperty("bridalix.files.contentTypeDetector");

		if (Utilities.isNullOrEmpty(detectorClassName) ) {
			this.detector = new FfidentFileTypeDetector();
			log.info("Default content type detection class is used");
		} else {
			try {
				Class detectorClass = Class.forName(detectorClassName);
				Object detectorObj = detectorClass.newInstance();
				if (detectorObj instanceof IFileTypeDetector)
				{
					this.detector = (IFileTypeDetector)detectorObj;
					log.info("Custom content type detection class loaded: " + detectorClassName);
				} else {
					this.detector = new FfidentFileTypeDetector();
					log.error(
						"Unable to load class for content type detection '" 
						+ detectorClassName +"': class doesn't implement interface " 
						+ IFileTypeDetector.class.getName() +" . Default implementation will be used.");
				}	
			} catch (Exception e) {
				// Any failure to load or instantiate the class falls back to the default detector,
				// so a bad class name never stops construction.
				log.error("Unable to load class for content type detection '" 
						+ detectorClassName +"'. Default implementation will be used." 
						+ " \n Error: "+ Utilities.getStackTraceAsString(e));
				this.detector = new FfidentFileTypeDetector();
			}
		}
	}


	/**
	 * 
	 * @return Instance of FileTypeManager.
	 */
	public static FileTypeManager getInstance() {
		return instance;
	}
	
	
	/**
	 * Guesses the Mime Type of content from the filename extension.
	 * 
	 * @param filename Name of the file being tested.
	 * @return Mime type of content from the filename extension.
	 */
	public String guessContentType(String filename) {
		// A new map is built on every call. Extensions it does not know yield
		// "application/octet-stream".
		MimetypesFileTypeMap map = new MimetypesFileTypeMap(); 
		return map.getContentType(filename);
	}


	/**
	 * 
	 * Check if a File is a CSS file.
	 * @param in InputStream to be tested
	 * @param filename name of the file being tested
	 * @return true when the input stream is content of type text/css else false
	 */
	public boolean isCss(InputStream in, String filename) throws IOException {
		// A detected content type always decides the answer. Only a null or empty detection result
		// falls back to matchesTypeFilter.
		String contentType = this.detector.getContentType(in);

		if (!Utilities.isNullOrEmpty(contentType))
			return this.detector.isCSS(contentType);

		return matchesTypeFilter(filename, cssTypes);
	}

	/**
	 * 
	 * Check if a File is an image file.
	 * @param in InputStream to be tested
	 * @param filename name of the file being tested
	 * @return true when the input stream is image content else false
	 */
	public boolean isImage(InputStream in, String filename) throws IOException {
		String contentType = this.detector.getContentType(in);

		if (!Utilities.isNullOrEmpty(contentType))
			return this.detector.isImage(contentType);

		return matchesTypeFilter(filename, imageTypes);
	}

	/**
	 * 
	 * Check if a File is a HTML document.
	 * @param in InputStream to be tested
	 * @param filename name of the file being tested
	 * @return true when the input stream is content of type text/html else false
	 */
	public boolean isHtml(InputStream in, String filename) throws IOException {
		String contentType = this.detector.getContentType(in);

		if (!Utilities.isNullOrEmpty(contentType))
			return this.detector.isHtml(contentType);

		return matchesTypeFilter(filename, textTypes);
	}

	
	/**
	 * 
	 * Check if a File is a ZIP file.
	 * @param in InputStream to be tested
	 * @param filename name of the file being tested
	 * @return true when the input stream is content of type application/zip else false
	 */
	public boolean isZip(InputStream in, String filename) throws IOException {
		String contentType = this.detector.getContentType(in);

		if (!Utilities.isNullOrEmpty(contentType))
			return this.detector.isZip(contentType);

		return matchesTypeFilter(filename, zipTypes);
	}


	/**
	 * 
	 * @param filename Name of the file being tested.
	 * @param typeFilter Array of content types.
	 * @return <code>true</code> when trustSupportedTypesOnly is set and the passed value starts with one of the types
	 */
	private boolean matchesTypeFilter(String filename, String[] typeFilter) {
		// Always false while trustSupportedTypesOnly is off, whatever the prefixes.
		return (this.trustSupportedTypesOnly ? startsWithAny(typeFilter, filename) : false);
	}


	/**
	 * 
	 * @param prefixes
	 * @param target
	 * @return Does starts with any.
	 */
	private boolean startsWithAny(String[] prefixes, String target) {
		// A null target never matches, and an empty prefix array matches nothing. Comparison is
		// case-sensitive.
		if (target == null ) return false;
		for (int i = 0; i < prefixes.length; i++)
			if (target.startsWith(prefixes[i])) return true;
		return false;
	}

}
