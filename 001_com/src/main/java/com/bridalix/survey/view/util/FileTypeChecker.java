package com.bridalix.survey.view.util;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.plugin.interfaces.IFileTypeDetector;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.ffident.FfidentFileTypeDetector;
import app.strings.StringTable;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.MimetypesFileTypeMap;

/**
 * Singleton that decides a file's kind by its detected content type first. It falls back to a
 * file-name prefix only when detection yields nothing.
 */
public class FileTypeChecker {
	/**
	 * This must stay above the instance field. Static fields initialize in textual order, and the
	 * constructor logs through setDetector, so moving it below would leave log null at that point.
	 */
	private static Logger log = Logger.getLogger(StringTable.lookup(244419));
	
	/**
	 * file name prefixes checked when the 
	 * detector finds no content type 
	 */
	public static final String[] stylesheetPrefixes = {
		(StringTable.lookup(244946))
	};
	public static final String[] htmlPrefixes = {
		(StringTable.lookup(244955))
	};
	public static final String[] imagePrefixes = {
		(StringTable.lookup(244961))
	};
	
	private static FileTypeChecker instance = new FileTypeChecker(); 
	
	private IFileTypeDetector detector; 
	private boolean loggingEnabled = true;
	 
	
	private FileTypeChecker(){
		// True only when the property has a value. matchesPrefixes answers false whenever this is
		// false.
		this.loggingEnabled = !Utilities.isNullOrEmpty( 
				SystemGlobals.getProperty(StringTable.lookup(244968)));
		setDetector();
	}
	
	public static FileTypeChecker getInstance(){
		return instance;
	}
	
	public String getMimeType(String fileNameHint){
		// Looks only at the name's extension. A name with no known extension gives
		// application/octet-stream.
		return new MimetypesFileTypeMap().getContentType(fileNameHint);
	}
	
	/**
	 * looks for content type or file extension to indicate a 
	 * stylesheet.
	 * 
	 * @param stream
	 * @param fileNameHint
	 * @throws IOException
	 */
	public boolean isStylesheet( InputStream stream 
			, String fileNameHint ) throws IOException {
		// A non-empty detected type decides the answer outright. The file name is consulted only
		// when the type is null or empty.
		String contentType = detector.getContentType( stream );
		if( !Utilities.isNullOrEmpty( contentType )) {
			return detector.isCSS( contentType );
		}
		return matchesPrefixes( fileNameHint , stylesheetPrefixes );
	}
	
	/**
	 * looks for content type or file extension to indicate an 
	 * image. 
	 * 
	 * @param stream
	 * @param fileNameHint
	 * @throws IOException
	 */
	public boolean isImageContent( InputStream stream 
			, String fileNameHint ) throws IOException{
		String contentType = detector.getContentType( stream );
		if( !Utilities.isNullOrEmpty( contentType )) {
			return detector.isImage( contentType );
		}
		return matchesPrefixes( fileNameHint , imagePrefixes );
	}
	
	/**
	 * looks for content type or file extension to indicate html.
	 * 
	 * @param stream
	 * @param fileNameHint
	 * @throws IOException
	 */
	public boolean isHtmlContent( InputStream stream 
			, String fileNameHint ) throws IOException{
		String contentType = detector.getContentType( stream );
		if( !Utilities.isNullOrEmpty( contentType )) {
			return detector.isHtml( contentType );
		}
		return matchesPrefixes( fileNameHint , htmlPrefixes );
	}
	
	/**
	 * 
	 * @param fileNameHint
	 * @param prefixes
	 * @return true if the file name starts with one of the prefixes, 
	 * if {@link FileTypeChecker#loggingEnabled} is true.
	 */
	private boolean matchesPrefixes(String fileNameHint, String[] prefixes) {
		if( loggingEnabled ) {
			return startsWithAny( prefixes , fileNameHint );
		} else {
			return false;
		}
	}

	private boolean startsWithAny(String[] prefixes
			, String fileNameDetected) {
		// A null name never matches. An empty prefix array also gives false, and the comparison is
		// case-sensitive.
		if( fileNameDetected == null ) {
			return false;
		}
		for( int i=0;i<prefixes.length;i++ ) {
			if( fileNameDetected.startsWith( prefixes[i] ) ){
				return true;
			}
		}
		return false;
	}

	private void setDetector() {
		String className = SystemGlobals.getProperty( 
				StringTable.lookup(245011) );
		// Every failing path below falls back to the bundled detector, so detector is set whenever
		// construction completes.
		if( Utilities.isNullOrEmpty( className )){
			detector = new FfidentFileTypeDetector();
			log.info(StringTable.lookup(245050));
		} else {
			Object obj = null;
			try {
				// The configured class needs a public no-argument constructor and must implement
				// IFileTypeDetector. Otherwise the bundled detector is used and an error is
				// logged.
				obj = Class.forName( className ).newInstance();
				if( obj instanceof IFileTypeDetector ) {
					detector = (IFileTypeDetector)obj;
					log.info(StringTable.lookup(245095) + className );
				} else {
					detector = new FfidentFileTypeDetector();
					log.error(StringTable.lookup(245140) + className 
							+ StringTable.lookup(245190) + IFileTypeDetector.class.getName() 
							+ StringTable.lookup(245288));
				}
			} catch (Exception e) {
				log.error(StringTable.lookup(245140) + className + StringTable.lookup(245328) 
						+ Utilities.getStackTraceAsString(e));
				detector = new FfidentFileTypeDetector();
			}
		}
	}

}
