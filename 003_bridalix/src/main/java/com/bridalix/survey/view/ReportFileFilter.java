/*
 * Blocks requests whose URI ends in html, pdf or zip by redirecting them to the context's
 * noAccess.do page. All other requests, and any request that is not HTTP, go on down the filter
 * chain. The stored FilterConfig is only kept and cleared.
 */
package com.bridalix.survey.view;

import com.bridalix.survey.util.Logger;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ReportFileFilter implements Filter
{
	protected static Logger log = Logger.getLogger("com.bridalix.survey.view.ReportFileFilter");
	private FilterConfig filterConfig;


	public void init(FilterConfig filterConfig) {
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

	public void doFilter(ServletRequest sRequest, ServletResponse sResponse, FilterChain chain)
		throws IOException, ServletException
	{
		if (log.isDebugEnabled())
			log.debug("ReportFileFilter.doFilter(): Executing ReportFileFilter");

		if ((sResponse instanceof HttpServletResponse) && (sRequest instanceof HttpServletRequest))
		{
			HttpServletResponse response = (HttpServletResponse)sResponse;
			HttpServletRequest request = (HttpServletRequest)sRequest;

			// The redirect returns without calling the chain, so the matched file is never served.
			if (isDirectAccess(request) == true)
			{
				if (log.isInfoEnabled())
					log.info("ReportFileFilter: direct access denied, file: " + request.getRequestURL());

				response.sendRedirect(request.getContextPath() + "/noAccess.do");
				return;
			}
		}

		chain.doFilter(sRequest, sResponse);
	}

	private boolean isDirectAccess(HttpServletRequest request)
	{
		boolean directAccess = false;

		String uri = request.getRequestURI();
		// The check is a case-sensitive suffix with no dot, so "/r/a.html" and "/r/a.shtml" match
		// but "/r/a.PDF" does not. getRequestURI excludes the query string, so "/a.pdf?x=1"
		// matches too.
		directAccess = uri.endsWith("html");
		if (directAccess == false)
		{
			directAccess = uri.endsWith("pdf");
		}
		if (directAccess == false)
		{
			directAccess = uri.endsWith("zip");
		}

		return directAccess ;
	}

	public void destroy()
	{
		this.filterConfig = null;
	}
}
