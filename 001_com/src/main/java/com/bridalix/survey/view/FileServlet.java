/*
 * Serves resources by path info. It streams a matching web-application resource when one exists.
 * Otherwise, if login is enabled, it asks ClusterNotifier for a remote location, downloads that
 * into a cache directory under the base path, and sends the bytes to the client while writing the
 * cache file. Paths that would resolve outside the cache root are refused.
 */
package com.bridalix.survey.view;

import strings.StringTable;

import com.bridalix.survey.business.ClusterNotifier;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.StringTokenizer;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class FileServlet extends HttpServlet
{
    private static final Logger logger = Logger.getLogger(StringTable.get(485));

    public void destroy()
    {
        logger.info(StringTable.get(529077));
    }


    /**
     * Accepts POST but writes nothing, leaving an empty response.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    }


    public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // get response body stream
        ServletOutputStream os = response.getOutputStream();

        // when this parameter matches, the remote copy is never fetched
        String p = request.getParameter(StringTable.get(528618));
        boolean skipFetch = p != null && p.equals(StringTable.get(511004)) ? true : false;

        String resourcePath = request.getPathInfo();
        // A null MIME type is only logged and leaves the content type unset; the bytes are still
        // sent.
        String mimeType = getServletContext().getMimeType(resourcePath);
        if (mimeType == null)
            logger.warn(StringTable.get(528621)+resourcePath+StringTable.get(528654));
        else
            response.setContentType(mimeType);
        
        InputStream is = getServletContext().getResourceAsStream(StringTable.get(528673)+resourcePath);
        if (is != null)
        {
            byte[] buffer = new byte[1024];
            int count;
            // Copies in 1024-byte chunks until read returns -1.
            while ((count = is.read(buffer)) >= 0)
                os.write(buffer, 0, count);

            is.close();
            os.close();
            
            if (logger.isDebugEnabled())
                logger.debug(StringTable.get(528681)+resourcePath+StringTable.get(528711));
        }
        else
        { 
            // A missing resource with fetching skipped or login disabled ends with an empty body,
            // as does a null remote location below.
            if (!skipFetch && SystemGlobals.isLoginEnabled()) {
                String globalUrl = ClusterNotifier.getInstance().fetchValue(resourcePath);
                
                if (logger.isDebugEnabled()) {
                    logger.debug(StringTable.get(528681)+resourcePath+StringTable.get(528737)+
                            globalUrl);
                }

                if (globalUrl == null) {
                    logger.info(StringTable.get(528777)+resourcePath+StringTable.get(528796));
                    return;
                }
                
                InputStream in = null;
                FileOutputStream cache = null;
                String fileName = null;
                File cachedFile = null;
                try {
                    File globalFile = new File(globalUrl);
                    
                    // Every token but the last becomes a nested directory under the cache root,
                    // and the last is the file name, so three tokens give two directory levels and
                    // a file.
                    StringTokenizer paths = new StringTokenizer(resourcePath, StringTable.get(340595));
                    File basePath = new File(SystemGlobals.getBasePath());
                    File cacheRoot = new File(basePath, StringTable.get(1783));
                    File localFilePath = cacheRoot;
                                            
                    int cnt = paths.countTokens();

                    for (int i=0; i<cnt; i++) {
                        String path = paths.nextToken();
                        if (i == cnt-1) {
                            fileName = path;
                        }
                        else {
                            localFilePath = new File(localFilePath, path);
                        }
                    }
                    
                    File targetFile = new File(localFilePath, fileName);
                    // Canonical paths resolve dot-dot segments and links, so a path that climbs
                    // out of the cache root is refused before any directory is created.
                    if (!isInside(cacheRoot, targetFile)) {
                        logger.info(StringTable.get(528777)+resourcePath+StringTable.get(528796));
                        return;
                    }
                    
                    if (!localFilePath.exists()) {                        
                        localFilePath.mkdirs();
                    }
                    
                    cachedFile = targetFile;

                    if (!cachedFile.exists()) {
                        logger.debug(StringTable.get(528825)+
                                cachedFile.getAbsolutePath());
                        
                        // The remote location plus a fixed suffix forms the download URL;
                        // globalFile only appears in log messages.
                        URL url = new URL(globalUrl + StringTable.get(2128));
                        in = new BufferedInputStream(url.openStream());
                        // Reading the first byte before opening the cache file means an empty
                        // download creates no file and is only logged.
                        int b = in.read();
                        if (b != -1) {                            
                            cache = new FileOutputStream(cachedFile);
                            
                            // Each byte goes to both the cache file and the client, so the first
                            // requester gets the content while it is being cached.
                            do {
                                cache.write(b);
                                os.write(b);
                                b = in.read();
                            } while (b != -1);
                            
                            if (logger.isDebugEnabled()) {
                                logger.debug(StringTable.get(528863)+globalFile+
                                        StringTable.get(528889)+
                                        cachedFile.getAbsoluteFile());
                            }
                        }
                        else {
                            logger.warn(StringTable.get(528935)+
                                    globalFile+StringTable.get(2264));
                        }
                    }
                }
                catch (Exception e) {                
                    // On a failure the partly written cache file is deleted, so a later request
                    // does not find a truncated copy.
                    Utilities.logError(null, e, StringTable.get(528777)+resourcePath+
                    StringTable.get(528978)+globalUrl);
                    
                    try {
                        cachedFile.delete();
                    }
                    catch (Exception ge) {
                        logger.warn(StringTable.get(529041)+
                                cachedFile.getAbsolutePath());
                    }
                }
                finally {                    
                    // Closes the cache file, the remote stream and the client stream on every exit
                    // from the try, including the refusal of a path outside the cache root.
                    if (cache != null)
                        cache.close();
                    if (in != null)
                        in.close();
                    if (os != null)
                        os.close();
                }
            }
        }
    }

    public void init() throws ServletException
    {
        logger.info(StringTable.get(528593));
    }

    /**
     * Adds a trailing separator to the base before the prefix test, so a sibling directory whose
     * name starts with the base's name fails, and so does the base itself.
     */
    private static boolean isInside(File base, File file) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
}
