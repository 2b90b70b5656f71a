package com.bridalix.survey.view;

import strings.StringTable;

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

/**
 * <p>When a report file is requested, the file filter logs the request
 * and redirects to another page of the application.
 */

public class ReportFileFilter implements Filter {

    private static final Logger log = Logger.getLogger(StringTable.get(244419));
    private FilterConfig filterConfig;

    /**
     * Called by the container when the filter is place into service
     *
     * @param filterConfig fc
     * @throws javax.servlet.ServletException sex
     */
    public void init(FilterConfig filterConfig) throws ServletException {
        this.filterConfig = filterConfig;
    }

    /**
     * Returns the filter's configuration object.
     */
    public FilterConfig getFilterConfig() {
        return filterConfig;
    }

    /**
     * Sets a filter's configuration object.
     *
     * @param filterConfig fc
     */
    public void setFilterConfig(FilterConfig filterConfig) {
        this.filterConfig = filterConfig;
    }

    /**
     * Filter method.
     *
     * @param request  rq
     * @param response rs
     * @param chain    fc
     * @throws java.io.IOException     ioex
     * @throws javax.servlet.ServletException sex
     */
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {

        log.debug(StringTable.get(527944));
        HttpServletResponse httpResponse;
        HttpServletRequest httpRequest;

        // Process the request
        if ((response instanceof HttpServletResponse) && (request instanceof HttpServletRequest)) {
            httpResponse = (HttpServletResponse) response;
            httpRequest = (HttpServletRequest) request;
            if (isReportFile(httpRequest)) {
                log.info(StringTable.get(528000) + httpRequest.getRequestURL());
                // Returning without calling the chain means the requested file is never served.
                // The redirect target is relative to the context path.
                httpResponse.sendRedirect(httpRequest.getContextPath() + StringTable.get(389058));
                return;
            }
        }

        // Pass control on to the next filter
        chain.doFilter(request, response);
    }

    /**
     * Check the HttpServletRequest if it is the report file
     */
    private boolean isReportFile(HttpServletRequest request) {
        // getRequestURI excludes the query string, so only the path is matched.
        String url = request.getRequestURI();
        boolean endsWithFirst, endsWithSecond, endsWithThird;
        endsWithFirst = url.endsWith(StringTable.get(76255));
        // The checks short-circuit, and the result equals a plain OR of the three suffix tests.
        endsWithSecond = (endsWithFirst) ? false : url.endsWith(StringTable.get(340615));
        endsWithThird = (endsWithSecond) ? false : url.endsWith(StringTable.get(340757));
        return (endsWithFirst || endsWithSecond || endsWithThird);
    }

    /**
     * Called by the container when the filter is taken out of service.
     */
    public void destroy() {
        this.filterConfig = null;
    }
}
