/*
 * Before passing each request down the chain, sets its character encoding from SystemGlobals and
 * adds fixed response headers, then headers carrying the platform name and version. A failure to
 * set the encoding is only logged. Paths accepted by AdminViewUtils.isDefaultName skip the fixed
 * headers but still get the platform and version headers.
 */
package com.bridalix.survey.view;

import strings.StringTable;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.view.admin.AdminViewUtils;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CharsetFilter implements Filter
{
    private static final Logger logger = Logger.getLogger(StringTable.get(244419));

    private FilterConfig filterConfig;


    public void init(FilterConfig filterConfig) throws ServletException
    {
        this.filterConfig = filterConfig;
    }


    public FilterConfig getFilterConfig()
    {
        return this.filterConfig;
    }


    public void setFilterConfig(FilterConfig filterConfig)
    {
        this.filterConfig = filterConfig;
    }


    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException
    {
        String charset = SystemGlobals.getCharacterEncoding();

        // The encoding is set before the chain runs because it only takes effect if no parameters
        // have been read yet. A failure is logged with the charset, and the request goes on.
        try
        {
            request.setCharacterEncoding(SystemGlobals.getCharacterEncoding());
        }
        catch (Exception e)
        {
            logger.warn(StringTable.get(529101)+charset+StringTable.get(811)+e.toString());
        }

        HttpServletResponse httpResponse = (HttpServletResponse) response;
        String path = ((HttpServletRequest) request).getServletPath();
        
        boolean skipHeaders = AdminViewUtils.isDefaultName(path);

        if (!skipHeaders) {
            httpResponse.setHeader(StringTable.get(244497), StringTable.get(244505));
            // setHeader followed by addHeader on the same name leaves exactly two values for that
            // header, replacing any set earlier.
            httpResponse.setHeader(StringTable.get(244534),
                    StringTable.get(244548));
            httpResponse.addHeader(
                    StringTable.get(244534),
                    StringTable.get(244584));
            httpResponse.setHeader(StringTable.get(244610),
                    StringTable.get(244617));
        }
        
        try
        {
            String platformName = SystemGlobals.getPlatformName();
            String versionString = SystemGlobals.getVersionString();

            // Both values use addHeader under one name, so a response can carry two entries; a
            // null value drops its entry.
            if (platformName != null)
                httpResponse.addHeader(StringTable.get(529145),
                        StringTable.get(529149)+platformName+StringTable.get(185709));
            if (versionString != null)
                httpResponse.addHeader(StringTable.get(529145),
                        StringTable.get(529161)+versionString+StringTable.get(185709));
        }
        catch (ClassCastException e)
        {
        	// A ClassCastException here returns without calling the chain, so the request gets no
        	// further processing.
        	return;
        }


        chain.doFilter(request, response);
    }


    public void destroy()
    {
        this.filterConfig = null;
    }
}
