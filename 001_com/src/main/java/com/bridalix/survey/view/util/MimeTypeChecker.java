/*
 * Decides whether a stream holds CSS, HTML, an image or a ZIP archive, and guesses a MIME type
 * from a file name. A single shared instance chooses its file type detector once: a class named in
 * a system property when that loads and implements IFileTypeDetector, otherwise the Ffident
 * detector. Each isX check asks the detector for the stream's content type and lets it classify
 * that type. Only when no type comes back does it compare the start of a caller-supplied string
 * against a fixed prefix list, and another property can switch that fallback off. getMimeType is
 * separate and looks only at the file name.
 */
package com.bridalix.survey.view.util;

import static strings.StringPool.decode;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.plugin.interfaces.IFileTypeDetector;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.ffident.FfidentFileTypeDetector;

import java.io.IOException;
import java.io.InputStream;

import javax.activation.MimetypesFileTypeMap;

public class MimeTypeChecker {

    protected static Logger logger = Logger.getLogger(decode(315159));
    /**
     * Fallback prefix lists, each with one entry, compared against the start of the probable
     * content when the detector finds no type.
     */
    public static final String cssPrefixes[] = {decode(315209)};
    public static final String htmlPrefixes[] = {decode(315218)};
    public static final String imagePrefixes[] = {decode(315224)};
    public static final String zipPrefixes[] = {decode(315231)};

    /**
     * Created during class initialisation, so the properties are read once, and later changes to
     * them do not affect this instance.
     */
    private static MimeTypeChecker instance = new MimeTypeChecker();
    private IFileTypeDetector detector;
    /**
     * Controls only the prefix fallback; detector results are used whether or not this is set.
     */
    private boolean enabled = true;

    private MimeTypeChecker() {
        // The fallback stays on unless the property reads as true.
        enabled = !Utilities.isTrue(SystemGlobals.getProperty(decode(315247)));

        String typeLoaderClass = SystemGlobals.getProperty(decode(315290));

        if (Utilities.isNullOrEmpty(typeLoaderClass)) {
            detector = new FfidentFileTypeDetector();
            logger.info(decode(315329));
        } else {
            try {
                // newInstance needs a public no-argument constructor; a missing class or a failing
                // constructor lands in the catch below.
                Object oo = (Object) Class.forName(typeLoaderClass).
                        newInstance();

                // A class that loads but does not implement the detector interface is rejected and
                // the default detector is used instead.
                if (oo instanceof IFileTypeDetector) {
                    detector = (IFileTypeDetector) oo;
                    logger.info(decode(315374) + typeLoaderClass);
                } else {
                    detector = new FfidentFileTypeDetector();
                    logger.error(decode(315419) + typeLoaderClass +
                            decode(315469) +
                            IFileTypeDetector.class.getName() +
                            decode(315507));
                }
            } catch (Exception ex) {
                logger.error(decode(315419) + typeLoaderClass + decode(315547) +
                        Utilities.getStackTraceAsString(ex));
                // Every failure path still leaves a detector set, so the isX methods never see a
                // null detector.
                detector = new FfidentFileTypeDetector();
            }
        }
    }

    public static MimeTypeChecker getInstance() {
        return instance;
    }

    /**
     * Returns the mime type for the given file path without reading the file.
     * The file properties are usually determined by Sun's Java Activation
     * Framework based on the file extension.
     */
    public String getMimeType(String fileName) {
        // A new map is built on each call, and the result depends only on the name, not on the
        // file contents.
        MimetypesFileTypeMap mm = new MimetypesFileTypeMap();
        return mm.getContentType(fileName);
    }

    public boolean isCss(InputStream is, String probableCss)
            throws IOException {
        // Each isX call hands the stream to the detector on its own, so every check reads from the
        // stream.
        String cssContentType = detector.getContentType(is);
        boolean found = !Utilities.isNullOrEmpty(cssContentType);

        if (found) { // check content type from the detector
            return detector.isCSS(cssContentType);
        } else {
            // Reached only when the detector returns null or an empty type.
            return checkPrefixes(probableCss, cssPrefixes);
        }
    }

    public boolean isImage(InputStream is, String probableContent)
            throws IOException {
        String imageContentType = detector.getContentType(is);
        boolean found = !Utilities.isNullOrEmpty(imageContentType);

        if (found) { // check content type from the detector
            return detector.isImage(imageContentType);
        } else {
            return checkPrefixes(probableContent, imagePrefixes);
        }
    }

    public boolean isHtml(InputStream is, String probableContent)
            throws IOException {
        String htmlContentType = detector.getContentType(is);
        boolean found = !Utilities.isNullOrEmpty(htmlContentType);

        if (found) { // check content type from the detector
            return detector.isHtml(htmlContentType);
        } else {
            return checkPrefixes(probableContent, htmlPrefixes);
        }
    }

    public boolean isZip(InputStream is, String probableContent)
            throws IOException {
        String zipContentType = detector.getContentType(is);
        boolean found = !Utilities.isNullOrEmpty(zipContentType);

        if (found) { // check content type from the detector
            return detector.isZip(zipContentType);
        } else {
            return checkPrefixes(probableContent, zipPrefixes);
        }
    }

    private boolean checkPrefixes(String probableContent, String prefixes[]) {
        // With the fallback disabled, content the detector cannot identify is never recognised.
        if (enabled) {
            return startsWithAny(prefixes, probableContent);
        } else {
            return false;
        }
    }

    private boolean startsWithAny(String prefixes[], String probableContent) {
        // A null probable string counts as no match instead of failing in startsWith.
        if (probableContent == null) {
            return false;
        }
        for (int i = 0; i < prefixes.length; i++) {
            if (probableContent.startsWith(prefixes[i])) {
                return true;
            }
        }
        return false;
    }

}
