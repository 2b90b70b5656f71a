/*
 * Serves the administrator's system settings pages as a Struts dispatch action. It covers viewing
 * and editing settings, editing licenses, checking system URLs, showing cluster status, running
 * the trash cleaner and flushing caches. execute checks system access before any handler runs, and
 * unspecified falls back to the settings overview. View handlers fill the SetupForm from
 * SystemGlobals through populateForm, populateLicenseForm or populateClusterForm, then call
 * populateSuperForm with a screen code to set page actions, breadcrumbs and header. The two save
 * handlers validate first and redisplay the edit page with messages on failure; otherwise they
 * persist through SystemGlobals and redirect.
 */
package com.bridalix.survey.view.admin.setup;

import app.survey.cleanup.TrashCleaner;

import errors.SurveyException;

import strings.StringTable;

import com.bridalix.survey.business.CacheRegistry;
import com.bridalix.survey.business.StateException;
import com.bridalix.survey.business.SurveySection;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User;
import com.bridalix.survey.business.ValidationRule2;
import com.bridalix.survey.util.ConfigEntry;
import com.bridalix.survey.util.SystemClock;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminDispatchAction;
import com.bridalix.survey.view.admin.AdminTableBuilder;
import com.bridalix.survey.view.admin.AdminViewUtils;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

/**
 * System settings maintenance.
 */
public final class SetupAction extends AdminDispatchAction {

    private static final String productCode = "JSK2AW94SL";

    public static final String VIEW_SETUP_SCREEN      = "viewSystemSettings";
    public static final String EDIT_SETUP_SCREEN      = "editSystemSettings";
    public static final String LICENSES_SCREEN        = "licenses";
    public static final String LICENSES_SCREEN_CLUSTERED = "licensesCluster";
    public static final String TEST_BASE_URL_SCREEN = "testBaseUrl";
    public static final String CLUSTER_INFO           = "clusterInfo";

    /**
     * Screen codes passed to populateSuperForm, which also accepts the literals -1 (settings
     * overview) and -3 (settings edit). Each code selects a different page-action set and header
     * there.
     */
    private static final int licensesScreen      = 4;
    private static final int testUrlsScreen      = 5;
    private static final int clusterScreen       = 6;

    /**
     * Exclusive upper bound for addLicenseLimitWarning: a positive license limit below this value
     * adds a warning. It is static and not final, so one value is shared by every instance of the
     * action.
     */
    private static int cacheSizeThreshold = 30;

    public ActionForward unspecified (ActionMapping mapping, ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response)
        throws Exception {
        // Default entry point: shows the settings overview with the same form, request and
        // response.
        return viewSystemSettings(mapping,form,request,response);
    }

    public ActionForward execute (ActionMapping mapping, ActionForm form,
                                  HttpServletRequest request, HttpServletResponse response)
        throws Exception {
        // The user and form are fetched before dispatch so that the access check and its log line
        // can use them.
        User user = AdminViewUtils.getCurrentUser(request);
        SetupForm theForm = (SetupForm) form;
        // Users without system access are logged and routed to forwardTertiary, so none of the
        // handler methods below runs for them.
        if ((!hasSystemAccess(user))) {
            this.logger.info(buildUserLabel(user) +StringTable.getString(452403));
            return (forwardTertiary(mapping, request, response, theForm));
        } else {
            // Only users who passed the check reach the parent's execute, which selects and
            // invokes the handler method.
            return (super.execute(mapping, form, request, response));
        }
    }


    /**
     * Show system settings and system status info
     */
    public ActionForward viewSystemSettings(ActionMapping mapping,ActionForm form,
                                            HttpServletRequest request,HttpServletResponse response)
            throws Exception {
        SetupForm theForm = (SetupForm) form;
        User user = AdminViewUtils.getCurrentUser(request);
        ActionMessages msgs = new ActionMessages();

        // The warning goes into a local message list that is rendered with this page.
        addLicenseLimitWarning(msgs);

        // Write log message
        this.logger.info(buildUserLabel(user) +StringTable.getString(452375));
        // The form is reloaded from the current SystemGlobals values on every view, so earlier
        // unsaved input is not shown.
        populateForm(theForm, user.getUserInfo().getLanguage());
        // Both mail passwords are replaced by maskPassword's output before rendering. An empty or
        // null password becomes null, and anything else becomes one mask string per character.
        theForm.setMainMailServerPassword(maskPassword(theForm.getMainMailServerPassword()));
        theForm.setSecondMailServerPassword(maskPassword(theForm.getSecondMailServerPassword()));
        // Set up page header and breadcrumb etc
        populateSuperForm(mapping, theForm, request, response, -1);

        // Render page
        return (forwardWithMessages(mapping,request,StringTable.getString(450985),msgs,null));
    }

    /**
     * Start up trash cleaner manually.
     */
    public ActionForward startTrashCleaner(ActionMapping mapping,ActionForm form,
                                           HttpServletRequest request,HttpServletResponse response)
            throws Exception {
        // Logged at warn level on every call, before the confirmation parameter is checked.
        this.logger.warn(StringTable.getString(452287));

        // The cleanup runs only when this request parameter equals the expected confirmation
        // string. A missing parameter gives null and falls through to the notice branch.
        String doIt = Util.getRequestStringValue(request,StringTable.getString(404354),null);
        ActionMessages msgs = new ActionMessages();
        if (doIt != null && doIt.equals(StringTable.getString(452165))) {
            // Triggers a cleanup pass immediately through the TrashCleaner singleton; any
            // exception it throws propagates out of this handler.
            TrashCleaner.getInstance().runCleanupNow();
            this.logger.warn(StringTable.getString(452340));
            addNoticeMessage(msgs,StringTable.getString(425441));
        } else {
            addNoticeMessage(msgs,StringTable.getString(452263));
        }
        // Messages are saved on the request before delegating, because viewSystemSettings builds a
        // separate ActionMessages of its own.
        saveMessages(request,msgs);
        return(viewSystemSettings(mapping,form,request,response));
    }

    /**
     * Flushes the cache given in the request parameter.
     */
    public ActionForward clearCache (ActionMapping mapping,
                                     ActionForm form,
                                     HttpServletRequest request,
                                     HttpServletResponse response)
        throws Exception {
        this.logger.warn(StringTable.getString(452140));

        // Set only by one of the recognised cache-id branches; it decides whether the success log
        // and notice are added.
        boolean ok = false;
        // Uses the same confirmation parameter and expected value as startTrashCleaner.
        String doIt = Util.getRequestStringValue(request,StringTable.getString(404354),null);
        ActionMessages msgs = new ActionMessages();
        if (doIt != null && doIt.equals(StringTable.getString(452165))) {
            // Names which cache to flush; each recognised id maps to one numeric code passed to
            // CacheRegistry.flushCache.
            String cacheId = Util.getRequestStringValue(request,StringTable.getString(2896),null);
            if (cacheId != null) {
                if (cacheId.equals(StringTable.getString(75652))) {
                    CacheRegistry.flushCache(0);
                    ok = true;
                } else if (cacheId.equals(StringTable.getString(396051))) {
                    CacheRegistry.flushCache(1);
                    ok = true;
                } else if (cacheId.equals(StringTable.getString(268245))) {
                    CacheRegistry.flushCache(2);
                    ok = true;
                } else if (cacheId.equals(StringTable.getString(75640))) {
                    CacheRegistry.flushCache(3);
                    ok = true;
                } else if (cacheId.equals(StringTable.getString(452176))) {
                    // The fifth and sixth branches pass 5 and then 4, so the codes do not follow
                    // branch order; keep each id paired with its current code.
                    CacheRegistry.flushCache(5);
                    ok = true;
                } else if (cacheId.equals(StringTable.getString(271968))) {
                    CacheRegistry.flushCache(4);
                    ok = true;
                } else {
                    this.logger.warn(StringTable.getString(452189) +cacheId +StringTable.getString(452211));
                    addNoticeMessage(msgs,StringTable.getString(452228));
                }
                if (ok) {
                    this.logger.warn(StringTable.getString(452241) +cacheId +StringTable.getString(452249));
                    // The success notice uses the same string id as the trash cleaner's success
                    // notice.
                    addNoticeMessage(msgs,StringTable.getString(425441));
                }
            } else {
                // Confirmed but with no cache id: this returns directly without saving messages,
                // so the overview shows no notice.
                return(viewSystemSettings(mapping,form,request,response));
            }
        } else {
            // Without confirmation nothing is flushed, and the same notice as in startTrashCleaner
            // is shown.
            addNoticeMessage(msgs,StringTable.getString(452263));
        }
        saveMessages(request,msgs);
        return(viewSystemSettings(mapping,form,request,response));
    }


    /**
     * Shows the edit system settings screen.
     */
    public ActionForward viewEditSystemSettings (ActionMapping mapping,
                                                 ActionForm form,
                                                 HttpServletRequest request,
                                                 HttpServletResponse response)
        throws Exception {
        // Fetch the form
        SetupForm theForm = (SetupForm) form;

        // Fetch user info
        User user = AdminViewUtils.getCurrentUser(request);

        ActionMessages msgs = new ActionMessages();

        addLicenseLimitWarning(msgs);

        // Write log message
        this.logger.info(buildUserLabel(user) +StringTable.getString(452107));

        // Update form
        populateForm(theForm,user.getUserInfo().getLanguage());
        // Turns on the form's exit confirmation for the edit page.
        theForm.setConfirmExit(true);

        // Set up page header and breadcrumb etc
        populateSuperForm(mapping, theForm, request, response, -3);

        // Render page
        return (forwardTo(mapping,request, StringTable.getString(451103)));
    }

    /**
     * Shows the edit licenses screen.
     */
    public ActionForward viewEditLicenses (ActionMapping mapping,
                                           ActionForm form,
                                           HttpServletRequest request,
                                           HttpServletResponse response)
        throws Exception {
        // Fetch the form
        SetupForm theForm = (SetupForm) form;

        // Fetch user info
        User user = AdminViewUtils.getCurrentUser(request);
        String language = user.getUserInfo().getLanguage();
        ActionMessages msgs = new ActionMessages();

        addLicenseLimitWarning(msgs);

        // Write log message
        this.logger.info(buildUserLabel(user) +StringTable.getString(452073));

        // Update form
        populateForm(theForm,language);

        // Prepare license info for UI
        ArrayList licenses = SystemGlobals.getLicenses();
        // The list is sorted before use because populateLicenseForm reads index 0 as the default
        // license.
        sortList(licenses);
        // This sets the clustering flag on the form, which populateSuperForm reads to choose the
        // page actions for licensesScreen.
        populateLicenseForm(theForm,user,licenses,request);

        theForm.setConfirmExit(true);

        // Set up page header and breadcrumb etc
        populateSuperForm(mapping, theForm, request, response, licensesScreen);

        // Here the messages go in the fifth argument of forwardWithMessages, the same slot the
        // save handlers use for their errors.
        return (forwardWithMessages(mapping, request, StringTable.getString(451168), null, msgs));
    }

    /**
     * Shows the test base URL screen.
     */
    public ActionForward viewTestSystemUrls (ActionMapping mapping,
                                             ActionForm form,
                                             HttpServletRequest request,
                                             HttpServletResponse response)
        throws Exception {
        // Fetch the form
        SetupForm theForm = (SetupForm) form;

        // Fetch user info
        User user = AdminViewUtils.getCurrentUser(request);

        // Write log message
        this.logger.info(buildUserLabel(user) +StringTable.getString(452032));

        // Update form
        ArrayList licenses = SystemGlobals.getLicenses();
        // Licenses are loaded and the license form is filled so that the clustering flag is set
        // before populateSuperForm reads it.
        sortList(licenses);
        populateLicenseForm(theForm,user,licenses,request);
        // This runs after populateLicenseForm, so the URL-check table replaces any hosts table
        // that populateLicenseForm set for a clustering license.
        theForm.setHosts(AdminTableBuilder.buildUrlCheckTable(user));
        // Set up page header and breadcrumb etc
        populateSuperForm(mapping, theForm, request, response, testUrlsScreen);

        return (forwardTo(mapping, request, StringTable.getString(452061)));
    }

    /**
     * Shows the cluster info screen.
     */
    public ActionForward viewClusterInfo (ActionMapping mapping,
                                          ActionForm form,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
        throws Exception {

        // Fetch the form
        SetupForm theForm = (SetupForm) form;

        // Fetch user info
        User user = AdminViewUtils.getCurrentUser(request);

        // Write log message
        this.logger.info(buildUserLabel(user) +StringTable.getString(451990));

        // Update form
        populateClusterForm(theForm,user);

        // Set up page header and breadcrumb etc
        populateSuperForm(mapping, theForm, request, response, clusterScreen);

        return (forwardTo(mapping, request, StringTable.getString(452020)));
    }

    /**
     * Validates and saves system settings.
     */
    public ActionForward editSystemSettings (ActionMapping mapping,
                                             ActionForm form,
                                             HttpServletRequest request,
                                             HttpServletResponse response)
        throws Exception {
        // Fetch the form
        SetupForm theForm = (SetupForm) form;

        // Fetch user info
        User user = AdminViewUtils.getCurrentUser(request);

        // Check for any errors
        ActionMessages msgs = validateSettings(theForm);
        // On any validation message the edit page is shown again without reloading the form. The
        // user's input stays, apart from the credentials that validateSettings cleared.
        if (hasAnyMessages(msgs)) {
            populateSuperForm(mapping, (AdminActionForm)form, request, response, -3);
            return (forwardWithMessages(mapping,request, StringTable.getString(451103),
                                        null, msgs));
        }

        // Collect the system settings
        int            cacheSize = Integer.parseInt(theForm.getCache_size());
        int            errorVisibility = theForm.getErrorVisibility();
        int            maxStoreAttempt = theForm.getMaxStoreAttempt();
        // Server and e-mail address fields pass through Utilities.normalizeAddress before saving;
        // user names and passwords are stored as entered.
        String         mainMailServer = Utilities.normalizeAddress(theForm.getMainMailServer());
        String         mainMailServerUserName = theForm.getMainMailServerUserName();
        String         mainMailServerPassword = theForm.getMainMailServerPassword();
        String         secondMailServer = Utilities.normalizeAddress(theForm.getSecondMailServer());
        String         secondMailServerUserName = theForm.getSecondMailServerUserName();
        String         secondMailServerPassword = theForm.getSecondMailServerPassword();
        String         emailForErrors = Utilities.normalizeAddress(theForm.getEmailForErrors());
        // The settings travel to SystemGlobals.saveSystemInfo packed into a SurveySection. The
        // setter each value goes through is the only mapping shown, so moving a value to another
        // setter changes where it is stored.
        SurveySection  sec         = new SurveySection();
        sec.setStartText(mainMailServer);
        sec.setEndText(mainMailServerUserName);
        sec.setHelpText(mainMailServerPassword);
        sec.setUrl(secondMailServer);
        sec.setLabel(secondMailServerUserName);
        sec.setTooltip(secondMailServerPassword);
        sec.setDescription(theForm.getLanguage());
        // cacheSize is stored through the id field, and errorVisibility through columns.
        sec.setId(cacheSize);
        sec.setColumns(errorVisibility);
        sec.setNotes(theForm.getSystemBaseUrl());
        sec.setComment(theForm.getPreferredIP());
        sec.setTitle(emailForErrors);
        sec.setLimit(maxStoreAttempt);
        sec.setName(theForm.getCharacterEncoding());
        sec.setVisible(theForm.getHideSurveysIfNoAccess());
        sec.setHeader(theForm.getFromName());
        sec.setFooter(Utilities.normalizeAddress(theForm.getFromEmail()));
        // The position field is filled from the current SystemGlobals permission level rather than
        // from the form.
        sec.setPosition(SystemGlobals.getPermissionLevel());

        SystemGlobals.saveSystemInfo(user,sec);

        // Write log message
        this.logger.info(buildUserLabel(user) +StringTable.getString(451961));

        // create the URL to redirect to
        String[][] additionalParams =
            { { StringTable.getString(256486), StringTable.getString(450985) } };
        String viewErrorsUrl =
            Util.createUrl(mapping, StringTable.getString(405396), additionalParams);

        // forward
        return (createSuccessRedirect(mapping,request,viewErrorsUrl));
    }


    /**
     * Save modified licenses
     */
    public ActionForward editLicenses (ActionMapping mapping,
                                       ActionForm form,
                                       HttpServletRequest request,
                                       HttpServletResponse response)
        throws Exception {
        // Fetch the form
        SetupForm theForm = (SetupForm) form;

        // Fetch user info
        User user = AdminViewUtils.getCurrentUser(request);

        String language  = user.getUserInfo().getLanguage();
        ActionMessages msgs = new ActionMessages();
        // Ensures that at most one missing-host message is added per request, whether it comes
        // from the primary host or from any cluster row.
        boolean mandatoryMessageDelivered = false;

        ArrayList licenses = new ArrayList();

        // The primary host comes from SystemGlobals, while the primary URL and license code come
        // from the submitted form.
        String primaryClusterHost = SystemGlobals.getClusterHost();
        String primaryIpBasedSystemUrl = theForm.getIpBasedSystemUrl();
        String primaryLicenseCode = theForm.getLicenseCode();

        // Check to see if the cluster host is set
        if (Utilities.isNullOrEmpty(primaryClusterHost) && !mandatoryMessageDelivered) {
            // Reports a missing primary cluster host; the flag then suppresses the same message
            // for later rows.
            addReversedMessage(msgs,StringTable.getString(451749),StringTable.getString(451781));
            mandatoryMessageDelivered = true;
        }

        // Check to see if the IP based URL is set
        if (Utilities.isNullOrEmpty(primaryIpBasedSystemUrl)) {
            // The missing-URL message is not limited by the flag and can be added once for the
            // primary and once per row.
            addPropertyMessage(msgs, StringTable.getString(451788), primaryClusterHost, StringTable.getString(451821));
        }

        // Instantiate the master license
        ValidationRule2 master = new ValidationRule2();
        master.setClusterHost(primaryClusterHost.trim());
        master.setIpBasedUrl(primaryIpBasedSystemUrl.trim());
        master.setLicenseKey(primaryLicenseCode.trim());
        // refresh computes the license status that the check below reads; status 1 is treated as
        // an invalid key here and in populateLicenseForm.
        master.refresh();

        // Note that this check doesn't depend on whether a mandatory message has been delivered
        if (master.getStatus()==1) {
            addPropertyMessage(msgs, StringTable.getString(451838), primaryClusterHost,
                    StringTable.getString(451882));
        }

        // The master is added first so that index 0 is the default license when
        // populateLicenseForm redisplays the list.
        licenses.add(master);

        // See if we are going to do clustering so we can get secondary host/url
        if (master.isClustering()) {
            // Scan all potential records for each host
            for (int i=0; i<10; i++) {
                String hostName;
                String urlName;
                String licName;

                String hostLabel = StringTable.getString(451894)+i;
                String urlLabel  = StringTable.getString(451902)+i;
                String licLabel  = StringTable.getString(451911)+i;

                // read the host, URL and license fields of this row
                hostName = request.getParameter(hostLabel);
                urlName  = request.getParameter(urlLabel);
                licName  = request.getParameter(licLabel);

                // A row with host, URL and license all empty is skipped, so filled rows need not
                // be contiguous; rows 0 and 3 can be filled with 1 and 2 left blank.
                if (Utilities.isNullOrEmpty(hostName) &&
                    Utilities.isNullOrEmpty(urlName) &&
                    Utilities.isNullOrEmpty(licName)) {
                    continue;
                }

                // Check for correct entries
                if (Utilities.isNullOrEmpty(hostName) && !mandatoryMessageDelivered) {
                    // The row's host label is used in the message, so the error points at the
                    // specific row's field.
                    addReversedMessage(msgs,StringTable.getString(451749),hostLabel);
                    mandatoryMessageDelivered = true;
                }

                // Catch if the host/IP pair is still a dud
                if (Utilities.isNullOrEmpty(urlName)) {
                    addPropertyMessage(msgs, StringTable.getString(451788), hostName, urlLabel);
                }

                // Instantiate the license for this host
                ValidationRule2 job = new ValidationRule2();
                job.setClusterHost(hostName.trim());
                job.setIpBasedUrl(urlName.trim());
                job.setLicenseKey(licName.trim());
                job.refresh();

                licenses.add(job);
                if (job.getStatus()==1) {
                    addPropertyMessage(msgs, StringTable.getString(451838), hostName, licLabel);
                }
            }
        }

        // On any message, populateForm reloads the settings fields from SystemGlobals, while the
        // license fields come from the list just built. The licenses screen is then shown again
        // with the errors.
        if (hasAnyMessages(msgs)) {
            populateForm(theForm,language);
            populateLicenseForm(theForm,user,licenses,request);
            populateSuperForm(mapping, (AdminActionForm)form, request, response, licensesScreen);
            return (forwardWithMessages(mapping, request, StringTable.getString(451168),
                                        null, msgs));
        }

        // Saving is followed by loadLicenses, which reloads the licenses in SystemGlobals after
        // the save.
        SystemGlobals.saveLicenses(user,licenses);
        // Reload the licenses
        SystemGlobals.loadLicenses();

        // write log message
        this.logger.info(buildUserLabel(user) +StringTable.getString(451920));

        // create the URL to redirect to
        String[][] additionalParams =
            { { StringTable.getString(256486), StringTable.getString(451944) } };
        String viewErrorsUrl = Util.createUrl(mapping, StringTable.getString(405396), additionalParams );

        // forward
        return (createSuccessRedirect(mapping,request,viewErrorsUrl));
    }

    /**
     * Collects validation messages and also changes the form as it goes. Passwords with no user
     * name are blanked, and second-server credentials are blanked when no second server is given.
     * editSystemSettings reads those changed form values afterwards.
     */
    private ActionMessages validateSettings (SetupForm theForm) {
        ActionMessages res = new ActionMessages();
        String cache_size = theForm.getCache_size();
        String mainMailServer = theForm.getMainMailServer();
        String mainMailServerUserName = theForm.getMainMailServerUserName();
        String mainMailServerPassword = theForm.getMainMailServerPassword();
        String secondMailServer = theForm.getSecondMailServer();
        String secondMailServerUserName = theForm.getSecondMailServerUserName();
        String secondMailServerPassword = theForm.getSecondMailServerPassword();
        String emailForFromField = theForm.getFromEmail();
        String emailForErrors = theForm.getEmailForErrors();
        // Check that the main mail server is set and has a password if a user name is given
        if (Utilities.isNullOrEmpty(mainMailServer)) {
            // A missing main server is reported on its own; the user-name and password pairing is
            // checked only when a server is present.
            addReversedMessage(res,StringTable.getString(451438),StringTable.getString(451479));
        } else if (!Utilities.isNullOrEmpty(mainMailServerUserName) && Utilities.isNullOrEmpty(mainMailServerPassword)) {
            // For example, server given, user name "u" and empty password adds this error, while
            // an empty user name with no password adds none.
            addReversedMessage(res,StringTable.getString(451494),StringTable.getString(451543));
        }
        // Clear the password if no user name is given
        if (Utilities.isNullOrEmpty(mainMailServerUserName) && !Utilities.isNullOrEmpty(mainMailServerPassword)) {
            theForm.setMainMailServerPassword("");
            mainMailServerPassword = "";
        }
        // Validate contents of second mail server fields
        if (Utilities.isNullOrEmpty(secondMailServer)) {
            theForm.setSecondMailServerUserName("");
            theForm.setSecondMailServerPassword("");
            secondMailServerUserName="";
            secondMailServerPassword="";
        } else if (!Utilities.isNullOrEmpty(secondMailServerUserName) && Utilities.isNullOrEmpty(secondMailServerPassword)) {
            addReversedMessage(res,StringTable.getString(451566),StringTable.getString(451617));
        }
        // Same rule as for the main server: a second-server password without a user name is
        // blanked silently.
        if (Utilities.isNullOrEmpty(secondMailServerUserName) && !Utilities.isNullOrEmpty(secondMailServerPassword)) {
            theForm.setSecondMailServerPassword("");
            secondMailServerPassword = "";
        }
        // Check that cache size is ok
        if (Utilities.isNullOrEmpty(cache_size)) {
            addReversedMessage(res,StringTable.getString(451642),StringTable.getString(451678));
        } else {
            try {
                // The parsed value is discarded; the parse only tests the text. Any exception, for
                // example on "12a" or " 12", adds the not-a-number message.
                int cacheSize = Integer.parseInt(cache_size);
            } catch (Exception ex) {
                addReversedMessage(res,StringTable.getString(451689),StringTable.getString(451678));
            }
        }

        // Validate email address
        if (!Utilities.isNullOrEmpty(emailForFromField) && !Utilities.isValidEmail(emailForFromField)) {
            addPropertyMessage(res, StringTable.getString(408718), emailForFromField,
                               StringTable.getString(451724));
        }

        // Validate email address field.
        if (!Utilities.isNullOrEmpty(emailForErrors) && !Utilities.isValidEmail(emailForErrors)) {
            addPropertyMessage(res, StringTable.getString(408718), emailForErrors,
                               StringTable.getString(451734));
        }

        return (res);
    }



    /**
     * Copies current system values into the form: settings from SystemGlobals getters, database
     * and driver details from the ConfigEntry returned by getResourceInfo, and two Java system
     * properties. Each call overwrites what the form held, including any user input.
     */
    private void populateForm (SetupForm theForm,String language) {
        theForm.setMainMailServer(SystemGlobals.getLoggerName());
        theForm.setMainMailServerUserName(SystemGlobals.getServerInfo());
        theForm.setMainMailServerPassword(SystemGlobals.getStackTracePolicy());
        theForm.setSecondMailServer(SystemGlobals.getEncodingName());
        theForm.setSecondMailServerUserName(SystemGlobals.getLocaleName());
        theForm.setSecondMailServerPassword(SystemGlobals.getStoragePath());
        theForm.setVersion(SystemGlobals.getDefaultSettingsName());
        // The edition text is localized for the given language from the numeric license level.
        theForm.setEdition(Utilities.getEditionName(SystemGlobals.getLicenseLevel(),language));
        theForm.setLanguage(SystemGlobals.getFileTypePolicy());
        theForm.setSystemBaseUrl(SystemGlobals.getApplicationUrl());
        theForm.setPreferredIP(SystemGlobals.getMailHost());
        // The pool size is stored as text because the form's cache-size field is a string that
        // validateSettings parses later.
        theForm.setCache_size(""+SystemGlobals.getPoolSize());
        // License level 0 sets the lite flag and level 1 the corporate flag; any other level
        // leaves both false.
        theForm.setIsLite(SystemGlobals.getLicenseLevel()==0);
        theForm.setIsCorporate(SystemGlobals.getLicenseLevel()==1);
        theForm.setErrorVisibility(SystemGlobals.getTraceLevel());
        theForm.setEmailForErrors(SystemGlobals.getLogLevel());
        theForm.setMaxStoreAttempt(SystemGlobals.getUserIdStrategy());
        theForm.setHideSurveysIfNoAccess(SystemGlobals.isVerbose());
        theForm.setCharacterEncoding(SystemGlobals.getCharacterEncoding());
        theForm.setHostId(SystemGlobals.getClusterHost());
        theForm.setFromName(SystemGlobals.getDebugMessage());
        theForm.setFromEmail(SystemGlobals.getInfoMessage());
        ConfigEntry cfg = SystemGlobals.getResourceInfo();
        theForm.setDatabaseProductVersion(cfg.getTitle());
        theForm.setDatabaseProductName(cfg.getName());
        theForm.setDriverMinorVersion(cfg.getCount());
        theForm.setDriverMajorVersion(cfg.getIndex());
        theForm.setDriverName(cfg.getTag());
        theForm.setDriverVersion(cfg.getNote());
        theForm.setDatabaseURL(cfg.getUrl());
        theForm.setJavaVersion(System.getProperty(StringTable.getString(345186)));
        theForm.setJavaVendor(System.getProperty(StringTable.getString(363152)));
        theForm.setIsLite(SystemGlobals.getLicenseLevel()==0);
        theForm.setHostId(SystemGlobals.getClusterHost());

    }

    /**
     * Precondition: licenses is non-empty and element 0 is a ValidationRule2, which is read as the
     * default license; an empty list fails at get(0). It fills the license part of the form and,
     * for a clustering license, the hosts table.
     */
    private void populateLicenseForm (SetupForm theForm,User user,ArrayList licenses,HttpServletRequest request) {

        String language = user.getUserInfo().getLanguage();
        // Set up the confirmation message
        theForm.setConfirmMsg(Utilities.localize(StringTable.getString(451403),language));

        // (Default) system license
        ValidationRule2 defaultLicense = (ValidationRule2) licenses.get(0);

        // Refreshed again here so the status and expiry read below are computed for the current
        // values, including rows just built in editLicenses.
        defaultLicense.refresh();

        String defaultIpBasedUrl = defaultLicense.getIpBasedUrl();
        String defaultLicenseKey = defaultLicense.getLicenseKey();

        // Normally we should have an IP-based URL, but if we don't,
        // we build one instead
        if (defaultIpBasedUrl == null && defaultLicenseKey != null) {
            defaultLicense.setIpBasedUrl(Utilities.buildBaseUrl(request, defaultLicenseKey));
        }

        // Set the license data
        theForm.setIpBasedSystemUrl(defaultLicense.getIpBasedUrl());
        theForm.setLicenseCode(defaultLicense.getLicenseCode());

        // An expiry message is set only for a positive day count; zero or negative leaves the
        // form's existing message in place.
        int days = defaultLicense.getDaysUntilExpiration();
        if (days>0) {
            theForm.setDaysUntilExpirationMsg(Utilities.localizeWithArg(StringTable.getString(394799),
                                                                        ""+days, language));
        }
        String maxUsersStr = "";
        int maxUsers = defaultLicense.getMaxUsers();
        // Integer.MAX_VALUE stands for no user limit and is shown as localized text; any smaller
        // count is shown as a number.
        if (maxUsers < Integer.MAX_VALUE) {
            maxUsersStr = ""+maxUsers;
        } else {
            maxUsersStr = Utilities.localize(StringTable.getString(394836), language);
        }
        theForm.setMaxNoOfUsers(""+maxUsersStr);
        theForm.setIsClustering(defaultLicense.isClustering());
        // Fallback text for status codes other than 0 to 3; for those codes the validity flag is
        // left unchanged.
        String status = StringTable.getString(311136);
        switch (defaultLicense.getStatus()) {
            // Statuses 0 and 3 mark the license valid, and 1 and 2 mark it invalid; each has its
            // own localized message.
            case 0:
                status = Utilities.localize(StringTable.getString(394924), language);
                theForm.setIsLicenseValid(true);
                break;
            case 1:
                status = Utilities.localize(StringTable.getString(394972), language);
                theForm.setIsLicenseValid(false);
                break;
            case 2:
                theForm.setIsLicenseValid(false);
                status = Utilities.localize(StringTable.getString(395019), language);
                break;
            case 3:
                theForm.setIsLicenseValid(true);
                status = Utilities.localize(StringTable.getString(395052), language);
                break;
        }
        theForm.setLicenseStatusMessage(status);

        // Clustering licenses
        if (defaultLicense.isClustering()) {
            // The first row of the built table is removed before it becomes the hosts table, so
            // the list order and the table builder decide which license is dropped from view.
            TableBean t = AdminTableBuilder.buildTaskTable(request,licenses,user);
            t.remove(0);
            theForm.setHosts(t);
        }
    }

    private void populateClusterForm (SetupForm theForm,User user)
        throws StateException, SurveyException {
        String language = user.getUserInfo().getLanguage();
        // Forced to true so populateSuperForm chooses the clustering page actions for the cluster
        // screen.
        theForm.setIsClustering(true);
        theForm.setConfirmMsg(Utilities.localize(StringTable.getString(451403),language));
        // The user-specific format is built with the arguments 2 and 0, and both times below use
        // it so they can be compared side by side.
        SimpleDateFormat sf = Utilities.createDateFormat(user, 2, 0);
        Date now = new Date(System.currentTimeMillis());
        // The JVM's own clock and SystemClock.getCurrentTime are formatted separately, so any gap
        // between them shows on the page.
        Date stdNow = new Date(SystemClock.getCurrentTime());
        String systemTime = sf.format(now);
        String clusterTime = sf.format(stdNow);
        theForm.setLocalSystemTime(systemTime);
        theForm.setClusterTime(clusterTime);
        // Hosts, scheduled tasks and cached respondents are each built as separate tables; only
        // the cache table depends on the user.
        theForm.setHosts(AdminTableBuilder.buildIpAddressTable());
        theForm.setScheduledTasks(AdminTableBuilder.buildTaskManagerTable());
        theForm.setCachedRespondents(AdminTableBuilder.buildCacheTable(user));
    }

    /**
     * Adds a warning if the license limit is set and below the threshold.
     */
    private void addLicenseLimitWarning (ActionMessages msgs) {
        // A null limit means no limit is configured, and no warning is added.
        Integer licLimit = SystemGlobals.getLicenseLimit();
        if (licLimit != null) {
            int limit = licLimit;
            // For example, a limit of 12 adds a warning with "12" as its argument; 0, a negative
            // value, or 30 and above add nothing.
            if (0 < limit && limit < cacheSizeThreshold) {
                addKeyedMessage(msgs,StringTable.getString(407411),
                                StringTable.getString(451376),Integer.toString(limit));
            }
        }
    }

    /**
     * Sorts the license list in place using DefaultFirstComparator.
     *
     * @param licenses  ArrayList, data to sort
     */
    private static void sortList (ArrayList licenses) {
        // Sorts the caller's list in place, so the caller sees the new order; populateLicenseForm
        // relies on index 0 after this sort.
        Collections.sort(licenses, new DefaultFirstComparator());
    }

    /**
     * Returns null for a null or empty password, which blanks the form field. Otherwise it returns
     * one copy of a looked-up mask string per character, so "abc" gives three copies.
     */
    private String maskPassword (String password) {
        if (Utilities.isNullOrEmpty(password)) return null;
        String dummyPass = "";
        for (int i=0; i<password.length(); i++) {
            dummyPass += StringTable.getString(1720);
        }
        return dummyPass;
    }


    /**
     * Populate the form and breadcrumbs
     *
     * @param mapping   ActionMapping, current mapping
     * @param theForm   AdminActionForm, form instance
     * @param request   HttpServletRequest, request
     * @param response  HttpServletResponse, response
     * @param screen    int, mode of operation
     * @throws Exception Something failed
     */
    protected void populateSuperForm(ActionMapping mapping,AdminActionForm theForm,
                                     HttpServletRequest request,HttpServletResponse response,int screen)
        throws Exception {
        // Dig down to our form
        SetupForm form = (SetupForm) theForm;

        // The language is read from the request here because this method receives no User.
        String language = AdminViewUtils.getUserLanguage(request);
        // Set up page actions and breadcrumbs
        loadPageActionsWithFlag(mapping,theForm,request,StringTable.getString(396058),null, true);
        loadBreadcrumbs(mapping,theForm,request,0L,4);

        // Add a recent item
        String[][] params = { { StringTable.getString(256486), StringTable.getString(450985) } };
        String title = Utilities.localize(StringTable.getString(405379),language);
        pushRecentItem(mapping,request, StringTable.getString(451004), title,
                       StringTable.getString(405396), params);

        // Screen codes: -3 edit settings, -1 overview, then licensesScreen, testUrlsScreen and
        // clusterScreen. Any other value gets only the common setup above.
        switch (screen) {
            case -3:
                loadPageActions(mapping,theForm,request,StringTable.getString(451103),null);
                setPageHeader(theForm,StringTable.getString(451046),StringTable.getString(451122),null);
                break;
            case -1:
                loadPageActions(mapping,theForm,request,StringTable.getString(450985),null);
                setPageHeader(theForm,StringTable.getString(451046),StringTable.getString(451073),null);
                break;
            case licensesScreen:
                // The form's clustering flag must be set before this call, which is why the
                // license, URL and cluster handlers fill the form first.
                if (form.getIsClustering()) {
                    loadPageActions(mapping,theForm,request,StringTable.getString(451152),null);
                } else {
                    loadPageActions(mapping,theForm,request,StringTable.getString(451168),null);
                }
                setPageHeader(theForm,StringTable.getString(451177),StringTable.getString(451206),null);
                break;
            case testUrlsScreen:
                if (form.getIsClustering()) {
                    loadPageActions(mapping,theForm,request,StringTable.getString(451152),null);
                } else {
                    loadPageActions(mapping,theForm,request,StringTable.getString(451168),null);
                }
                // The test URL and cluster screens pass the SystemGlobals root URL as the header's
                // third argument, while the other screens pass null.
                setPageHeader(theForm,StringTable.getString(451243),StringTable.getString(451277),SystemGlobals.getRootUrl());
                break;
            case clusterScreen:
                if (form.getIsClustering()) {
                    loadPageActions(mapping,theForm,request,StringTable.getString(451152),null);
                } else {
                    loadPageActions(mapping,theForm,request,StringTable.getString(451168),null);
                }
                setPageHeader(theForm,StringTable.getString(451312),StringTable.getString(451346),SystemGlobals.getRootUrl());
                break;

        }
    }
}
