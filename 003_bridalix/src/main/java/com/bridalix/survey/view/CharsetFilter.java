/*
 * Servlet filter that prepares each request before the application sees it: it picks the request
 * character encoding, UTF-8 for servlet paths ending in Ajax.do and the configured encoding
 * otherwise, sets no-cache headers for all but report paths, adds P3P headers from configured
 * values and, when enabled, an X-FRAME-OPTIONS SAMEORIGIN header, then passes the request down the
 * chain. The encoding step has to happen here because it only takes effect before any parameter is
 * read.
 */
package com.bridalix.survey.view;

import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.view.admin.ActionUtil;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Sets the request character encoding and the caching, P3P and frame headers.
 */
public class CharsetFilter implements Filter {
	/** Wrapped log for the class */
	protected static Logger log = Logger.getLogger(
	"com.bridalix.survey.view.CharsetFilter");

	/**
	 * Stored by init and cleared by destroy; doFilter does not read it.
	 */
	private FilterConfig filterConfig;

	public void init(FilterConfig filterConfig)
	{
		this.filterConfig = filterConfig;
	}

	public FilterConfig getFilterConfig() {
		return (this.filterConfig);
	}

	public void setFilterConfig(FilterConfig filterConfig) {
		this.filterConfig = filterConfig;
	}

	public void doFilter(ServletRequest request, ServletResponse response,
	FilterChain chain) throws IOException, ServletException
	{
		HttpServletResponse hres = (HttpServletResponse) response;
		HttpServletRequest req = (HttpServletRequest) request;
		
		//We have to skip multipart/form-data;.
		String contentType = req.getContentType();
		String prefix = "multipart/form-data;";
		if (contentType != null && contentType.startsWith(prefix) && contentType.length() > 105){
			return;
		}

		String characterEncoding;
		
		//Ajax requests are always read as UTF-8
		if (req.getServletPath().endsWith("Ajax.do")){
			characterEncoding = "UTF-8";
		} else {
			characterEncoding = SystemGlobals.getCharacterEncoding();
		}

		try
		{
			// A failure here is only logged, and the request continues with the container's
			// default encoding.
			request.setCharacterEncoding(characterEncoding);
		}
		catch (Exception e)
		{
			log.warn("ERROR: Unable to set character encoding to " + 
					characterEncoding + ": " + e.toString());
		}
		if (!ActionUtil.isReportPath(req.getServletPath())){
			// A date in the past marks the response as already expired.
			hres.setHeader("Expires", "Sat, 6 May 1995 12:00:00 GMT");
			hres.setHeader("Cache-Control", "no-store, no-cache, "
					+ "must-revalidate");
			// addHeader appends a second Cache-Control header instead of replacing the one set
			// just above.
			hres.addHeader("Cache-Control", "post-check=0, pre-check=0");
			hres.setHeader("Pragma", "no-cache");			
		}

		try {
			String policyRefUrl = SystemGlobals.getP3PPolicyRef();
			String compactPolicy = SystemGlobals.getP3PCompactPolicy();
			// Each P3P value is sent only when configured; when both are set, the response carries
			// two P3P headers.
			if (policyRefUrl != null){
				hres.addHeader("P3P", "policyref=\"" + policyRefUrl + "\"");
			}
			if (compactPolicy != null){
				hres.addHeader("P3P", "CP=\"" + compactPolicy + "\"");
			}
		} catch (ClassCastException e){
			return;
		}
		// Comparing from the literal side means a missing property counts as false.
		if ("true".equalsIgnoreCase(SystemGlobals.getProperty("bridalix.allowXFramesOnSameOriginOnly"))){
			hres.addHeader("X-FRAME-OPTIONS", "SAMEORIGIN");
		}
		
		// The chain is called last so every header is in place before later handlers write the
		// body.
		chain.doFilter(request, response);
	}

	/**
	 * Clean up resources allocated during the filter's operation.
	 */
	public void destroy()
	{
		this.filterConfig = null;
	}

}
