/*
 * Serves the administration system-setup pages: viewing and editing server settings, managing host
 * licenses, testing host base URLs, showing cluster details, downloading logs and running
 * maintenance tasks guarded by a request key. Every request first passes execute, which sends
 * non-super users to the no-access page before any handler runs. View handlers copy stored values
 * from SystemGlobals into the shared SetupForm through loadSettingsIntoForm and, for license
 * pages, loadLicenseForm. They then call populateSuperForm with a page code that picks the action
 * menu and page header, and forward to a named screen. Edit handlers validate the submitted form,
 * save through SystemGlobals and redirect back to a view, while maintenance handlers compare the
 * "key" parameter with SETUP_KEY and re-render the settings view with a status message.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.business.ClusterMember;
import com.bridalix.survey.business.CacheManager;
import com.bridalix.survey.business.FileManager;
import com.bridalix.survey.business.LicenseInfo;
import com.bridalix.survey.business.LockManager;
import com.bridalix.survey.business.ServerConfig;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.d.TrashCleaner;
import com.bridalix.survey.business.lucene.SearchIndexManager;
import com.bridalix.survey.database.ConnectionPool2;
import com.bridalix.survey.util.ConfigFlags;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.TimeUtil;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminActionForm;
import com.bridalix.survey.view.admin.AdminViewDispatchAction;
import com.bridalix.survey.view.admin.TableListGenerator;
import com.bridalix.survey.view.util.TableBean;
import com.bridalix.survey.view.util.Util;

import java.io.File;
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
 * Struts action for the setup area; the handler methods share one SetupForm instance per request,
 * so each view handler must fill that form fully before calling populateSuperForm, which reads
 * flags such as isClustering from it.
 */
public final class SetupAction extends AdminViewDispatchAction
{
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.setup.SetupAction");

    // key required by the maintenance actions (trash cleaner, cache clearing, re-indexing)
    private static final String SETUP_KEY = "SETUP_KEY_PLACEHOLDER";

    /**
     * Forward names given to prepareForward; VIEW_SETUP_SCREEN and EDIT_SETUP_SCREEN are also
     * action-menu keys in populateSuperForm, and VIEW_SETUP_SCREEN is the "action" value of the
     * redirect built after settings are saved.
     */
    public static final String VIEW_SETUP_SCREEN = "viewSystemSettings";
    public static final String EDIT_SETUP_SCREEN = "editSystemSettings";
    public static final String LICENSES_SCREEN = "licenses";
    /**
     * Used only as an action-menu key, chosen instead of LICENSES_SCREEN when the form reports
     * clustering on the license, URL-test and cluster pages.
     */
    public static final String LICENSES_SCREEN_CLUSTERED = "licensesCluster";
    public static final String TEST_BASE_URL_SCREEN = "testBaseUrl";
    public static final String CLUSTER_INFO = "clusterInfo";

    /**
     * Page codes for populateSuperForm; the settings view and edit pages use the literal codes -1
     * and -3 instead, so these three positive values must not collide with those.
     */
    private static final int PAGE_LICENSES = 4;
    private static final int PAGE_TEST_BASE_URL = 5;
    private static final int PAGE_CLUSTER_INFO = 6;

    /**
     * Upper bound, exclusive, for the license expiry warning in addLicenseExpiryMessage: a count
     * of 12 shows the warning, while 30 or 0 does not.
     */
    private static int expiryWarningThreshold = 30;
    
    /**
     * Fallback when no handler is named in the request: shows the read-only settings page.
     */
    public ActionForward unspecified(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        return viewSystemSettings(mapping, form, request, response);
    }

    /**
     * Single permission gate for every handler in this class, because the dispatched methods are
     * reached only through super.execute below.
     */
    @Override
    public ActionForward execute(ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        User2 user = ActionUtil.getUser(request);
        SetupForm setupForm = (SetupForm) form;

        // Only super users get past this point; anyone else gets the no-access page and no handler
        // method runs, so nothing is loaded, flushed or saved for them.
        if (!isSuperUser(user)) {
            log.info(getLogStartText(user) + "cannot view/edit setup: permission denied.");
            return prepareNoAccessPage(mapping, request, response, setupForm);
        }

        // Hands the request on to the base class for dispatch to one of the handler methods below.
        return super.execute(mapping, form, request, response);
    }

    /**
     * Read-only settings page; it is also where every maintenance handler ends, so their saved
     * messages appear on this screen.
     */
    public ActionForward viewSystemSettings(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        SetupForm setupForm = (SetupForm) form;

        User2 user = ActionUtil.getUser(request);
        ActionMessages messages = new ActionMessages();
        
        addLicenseExpiryMessage(messages);

        log.info(getLogStartText(user) + "is viewing system settings.");

        // Overwrites whatever the request bound into the form with the stored values, so the page
        // always shows the saved settings rather than submitted input.
        loadSettingsIntoForm(setupForm, user.getPreferences().getLanguage());
        
        // Masking runs after the load so the stored passwords never reach the view screen: a
        // password "secret" is shown as six asterisks, and an empty or null one becomes null. The
        // edit screen skips this step and receives the stored values.
        setupForm.setMainMailServerPassword(maskPassword(setupForm.getMainMailServerPassword()));
        setupForm.setSecondMailServerPassword(maskPassword(setupForm.getSecondMailServerPassword()));

        // Page code -1 selects the view-settings action menu and header in populateSuperForm.
        populateSuperForm(mapping, setupForm, request, response, -1);

        return prepareForward(mapping, request, VIEW_SETUP_SCREEN, messages, null);
    }


    /**
     * Runs the trash cleaner on demand; a missing or wrong key only adds a not-authorized message,
     * and the settings page is rendered in both cases.
     */
    public ActionForward startTrashCleaner(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws IllegalAccessException
    {
        log.warn("Trash cleaner being attempted to be started manually");
        String key = Util.getRequestStringValue(request, "key", null);
        ActionMessages messages = new ActionMessages();
        // A null key fails here before equals is reached, so a request without the parameter is
        // treated the same as a wrong key.
        if (key == null || ! key.equals(SETUP_KEY)) {
            addSystemInfoMessage(messages, "notauthorized.pageTitle");
        } else {
            TrashCleaner.getInstance().runCleanupNow();
            log.warn("Trash cleaner was started manually");
            addSystemInfoMessage(messages, "global.confirm.operationSuccessful");
        }

        // Stores this handler's own messages on the request before viewSystemSettings builds its
        // separate message set for the forward.
        saveMessages(request, messages);
        return viewSystemSettings(mapping, form, request, response);
    }

    /**
     * Flushes one named cache after the same key check as the other maintenance actions.
     */
    public ActionForward clearCache(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        log.info("Empty cache is attempted");
        String key = Util.getRequestStringValue(request, "key", null);
        ActionMessages messages = new ActionMessages();
        if (key == null || ! key.equals(SETUP_KEY)) {
            addSystemInfoMessage(messages, "notauthorized.pageTitle");
        } else {
            String cacheName = Util.getRequestStringValue(request, "cache", null);
            // With a valid key but no "cache" parameter nothing is flushed and no message is
            // saved; the view is shown directly.
            if (cacheName ==  null) {
                return viewSystemSettings(mapping, form, request, response);
            }
            boolean clear = true;
            // Each accepted name maps to one numeric cache id for CacheManager.flushCache; for
            // example cache=folder flushes id 1 and adds the success message. Adding a cache means
            // adding a branch here with its id.
            if (cacheName.equals("survey")) {
                CacheManager.flushCache(0);
            } else if (cacheName.equals("folder")) {
                CacheManager.flushCache(1);
            } else if (cacheName.equals("dropdown")) {
                CacheManager.flushCache(2);
            } else if (cacheName.equals("report")) {
                CacheManager.flushCache(3);
            } else if (cacheName.equals("reportPortal")) {
                CacheManager.flushCache(5);
            } else if (cacheName.equals("respondent")) {
                CacheManager.flushCache(4);
            } else {
                // An unknown name flushes nothing and clears the flag so only the error message,
                // not the success message, is added.
                log.info("clearCache(): Cache [" + cacheName + "] does not exist");
                addSystemInfoMessage(messages, "global.error");
                clear = false;
            }

            if (clear) {
                log.info("Cache [" + cacheName + "] was cleared");
                addSystemInfoMessage(messages, "global.confirm.operationSuccessful");
            }

        }

        saveMessages(request, messages);
        return viewSystemSettings(mapping, form, request, response);
    }

    /**
     * Writes the lock manager's description of current survey locks to the log and reports
     * success; no state is changed.
     */
    public ActionForward logSurveyLocks(
                        ActionMapping mapping,
                        ActionForm form,
                        HttpServletRequest request,
                        HttpServletResponse response)
    {
        log.info("Survey Locks: " + LockManager.getInstance().describeLocks());
        Util.getRequestStringValue(request, "key", null);
        ActionMessages messages = new ActionMessages();
        addSystemInfoMessage(messages, "global.confirm.operationSuccessful");
        saveMessages(request, messages);
        return viewSystemSettings(mapping, form, request, response);
    }

    /**
     * Starts a full rebuild of the search index after the key check, logging the user who started
     * it.
     */
    public ActionForward indexAll(
                            ActionMapping mapping,
                            ActionForm form,
                            HttpServletRequest request,
                            HttpServletResponse response)
    {
        log.warn("Re-index of lucene index attempted.");
        User2 user = ActionUtil.getUser(request);
        String key = Util.getRequestStringValue(request, "key", null);
        ActionMessages messages = new ActionMessages();
        if (key == null || ! key.equals(SETUP_KEY)) {
            addSystemInfoMessage(messages, "notauthorized.pageTitle");
        } else {
            // The rebuild runs on its own thread, given this action, so the response does not wait
            // for indexing; the message therefore says the process started, not that it finished.
            IndexAllThread indexAllThread = new IndexAllThread(this, "SetupActionIndexAll");
            indexAllThread.start();
            log.info("User " + user.getLogin() + " has started rebuilding search index.");
            addSystemInfoMessage(messages, "global.confirm.processStarted");
        }

        saveMessages(request, messages);
        return viewSystemSettings(mapping, form, request, response);
    }

    /**
     * Edit form for system settings, filled with the stored values, including unmasked passwords.
     */
    public ActionForward viewEditSystemSettings(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        SetupForm setupForm = (SetupForm) form;
        User2 user = ActionUtil.getUser(request);
        
        ActionMessages messages = new ActionMessages();
        addLicenseExpiryMessage(messages);

        log.info(getLogStartText(user) + "is viewing edit system settings.");
        loadSettingsIntoForm(setupForm, user.getPreferences().getLanguage());
        setupForm.setConfirmExit(true);

        // Page code -3 selects the edit-settings menu and header.
        populateSuperForm(mapping, setupForm, request, response, -3);

        return prepareForward(mapping, request, EDIT_SETUP_SCREEN);
    }


    /**
     * License administration page listing the main host and any sub-hosts.
     */
    public ActionForward viewEditLicenses(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        SetupForm setupForm = (SetupForm) form;

        User2 user = ActionUtil.getUser(request);
        String language = user.getPreferences().getLanguage();
        ActionMessages messages = new ActionMessages();
        addLicenseExpiryMessage(messages);

        log.info(getLogStartText(user) + "is viewing administrate licenses.");
        loadSettingsIntoForm(setupForm, language);
        // Sorting decides which host lands at index 0, and loadLicenseForm treats that entry as
        // the main host.
        ArrayList hosts = SystemGlobals.getHosts(); 
        sortHosts(hosts);
        // Also sets isClustering from the main license, which populateSuperForm reads to choose
        // between the clustered and plain license menus.
        loadLicenseForm(setupForm, user, hosts, request);
        setupForm.setConfirmExit(true);

        populateSuperForm(mapping, setupForm, request, response, PAGE_LICENSES);

        // Messages here go in the last prepareForward argument, while viewSystemSettings passes
        // them in the one before.
        return prepareForward(mapping, request, LICENSES_SCREEN, null, messages);
    }
    public ActionForward viewTestSystemUrls(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        SetupForm setupForm = (SetupForm) form;

        User2 user = ActionUtil.getUser(request);

        log.info(getLogStartText(user) + "is viewing test system urls.");
        ArrayList hosts = SystemGlobals.getHosts(); 
        sortHosts(hosts);
        // Run for the license fields and the isClustering flag that populateSuperForm needs; the
        // host table it sets is then replaced below.
        loadLicenseForm(setupForm, user, hosts, request);

        // Replace the licenses group in the form with the host status group
        setupForm.setHosts( TableListGenerator.getHostsStatus( user ));

        populateSuperForm(mapping, setupForm, request, response, PAGE_TEST_BASE_URL);

        return prepareForward(mapping, request, TEST_BASE_URL_SCREEN);
    }

    public ActionForward viewClusterInfo(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        SetupForm setupForm = (SetupForm) form;

        User2 user = ActionUtil.getUser(request);

        log.info(getLogStartText(user) + "is viewing cluster info page.");

        // loadClusterInfo forces isClustering to true, so this page always gets the clustered
        // license menu.
        loadClusterInfo(setupForm, user);

        populateSuperForm(mapping, setupForm, request, response, PAGE_CLUSTER_INFO);

        return prepareForward(mapping, request, CLUSTER_INFO);
    }


    /**
     * Validates and saves the system settings form, then redirects to the view page; on field
     * errors the edit page is shown again with the submitted values.
     */
    public ActionForward editSystemSettings(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        SetupForm setupForm = (SetupForm) form;
        User2 user = ActionUtil.getUser(request);

        // All field errors are gathered before anything is saved, and validateSettings may also
        // blank some mail-server fields on the form.
        ActionMessages messages = validateSettings(setupForm);
        if (fieldErrorsExist(messages)) {
            // The error path does not reload stored settings, so the user's input stays in the
            // form for correction.
            populateSuperForm(mapping, (AdminActionForm) form, request, response, -3);
            return prepareForward(mapping, request, EDIT_SETUP_SCREEN, null, messages);
        }

        // Cannot throw here because validateSettings has already rejected an empty or non-integer
        // cache size.
        int cache_size = Integer.parseInt(setupForm.getCache_size());
        int errorVisibility = setupForm.getErrorVisibility();
        int maxStoreAttempt = setupForm.getMaxStoreAttempt();
        String mainMailServer = Utilities.normalizeValue(setupForm.getMainMailServer());
        String mainMailServerUserName = setupForm.getMainMailServerUserName();
        String mainMailServerPassword = setupForm.getMainMailServerPassword();
        String mainMailServerEncryptionMethod = setupForm.getMainMailServerEncryptionMethod();
        String mainMailServerPort = setupForm.getMainMailServerPort();
        String secondMailServer = Utilities.normalizeValue(setupForm.getSecondMailServer());
        String secondMailServerUserName = setupForm.getSecondMailServerUserName();
        String secondMailServerPassword = setupForm.getSecondMailServerPassword();
        String secondMailServerEncryptionMethod = setupForm.getSecondMailServerEncryptionMethod();
        String secondMailServerPort = setupForm.getSecondMailServerPort();
        String emailForErrors = Utilities.normalizeValue(setupForm.getEmailForErrors());

        // The saved configuration is built only from form values plus the login attempt limit, not
        // from the stored configuration.
        ServerConfig si = new ServerConfig();

        si.setMainMailServer(mainMailServer);
        si.setMainMailServerUserName(mainMailServerUserName);
        si.setMainMailServerPassword(mainMailServerPassword);
        si.setMainMailServerEncryptionMethod(mainMailServerEncryptionMethod);
        si.setMainMailServerPort(mainMailServerPort);
        si.setSecondMailServer(secondMailServer);
        si.setSecondMailServerUserName(secondMailServerUserName);
        si.setSecondMailServerPassword(secondMailServerPassword);
        si.setSecondMailServerEncryptionMethod(secondMailServerEncryptionMethod);
        si.setSecondMailServerPort(secondMailServerPort);
        // FromName and FromEmail are stored in the database url/user fields
        si.setDatabaseUrl(setupForm.getFromName());
        si.setDatabaseUser(Utilities.normalizeValue(setupForm.getFromEmail()));

        // check if any of the indexType checkBoxes have changed
        boolean hasIndexingChanged = SystemGlobals.isSurveyIndexed() != setupForm.getSurveyToBeIndexed() 
            || SystemGlobals.isFolderIndexed() != setupForm.getFolderToBeIndexed() 
            || SystemGlobals.isUserIndexed() != setupForm.getUserToBeIndexed();

        // store whether the index types have changed, and which resources are to be indexed
        si.setTempPath(hasIndexingChanged + "");
        // Each flag is stored as the text "true" or "false"; for example, ticking surveys when
        // survey indexing was off gives tempPath "true" and storagePath "true".
        si.setStoragePath(setupForm.getSurveyToBeIndexed() + "");
        si.setReportPath(setupForm.getFolderToBeIndexed() + "");
        si.setUploadPath(setupForm.getUserToBeIndexed() + "");


        si.setLanguage(setupForm.getLanguage());

        // The cache size field is saved as the session timeout, matching loadSettingsIntoForm,
        // which fills cache_size from getSessionTimeout.
        si.setSessionTimeout(cache_size);
        si.setErrorVisibility(errorVisibility);
        si.setSystemBaseUrl(setupForm.getSystemBaseUrl());
        si.setPreferredIP(setupForm.getPreferredIP());
        si.setEmailForErrors(emailForErrors);

        si.setMaxStoreAttempt(maxStoreAttempt);
        si.setCharacterEncoding(setupForm.getCharacterEncoding());
        si.setHideSurveysIfNoAccess(setupForm.getHideSurveysIfNoAccess());
        // Max sessions is not on the form; it is carried over from the current login attempt limit
        // on each save.
        si.setMaxSessions(SystemGlobals.getLoginAttemptLimit()); 

        SystemGlobals.saveSystemInfo(user, si, true);
        log.info(getLogStartText(user) + "has updated system settings.");
        
        // After a save the browser is redirected to the view action rather than forwarded to a
        // screen.
        return prepareConfirmSavedRedirect(mapping, request, Util.createUrl(mapping, "setup_do", new String[][] {
            {"action", VIEW_SETUP_SCREEN},
        }));
    }


    /**
     * Validates and saves the main host license and up to sixteen sub-host licenses posted from
     * the license page.
     */
    public ActionForward editLicenses(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        SetupForm setupForm = (SetupForm) form;

        User2 user = ActionUtil.getUser(request);
        String language = user.getPreferences().getLanguage();
        ActionMessages messages = new ActionMessages();

        // license code for current host
        String hostId;
        String baseURL;
        String licenseKey;
        // Keeps the missing host-id error to at most one, whether it comes from the main host or
        // from any sub-host slot.
        boolean hostIdReturned = false;
        LicenseInfo li;
        ArrayList licenses = new ArrayList();

        // main host
        hostId = SystemGlobals.getHostId();
        baseURL = setupForm.getIpBasedSystemUrl();
        licenseKey = setupForm.getLicenseCode();
        if (Utilities.isNullOrEmpty(hostId) && ! hostIdReturned) {
            addFieldError(messages, "systemInfo.hosts.missing.hostId", "hostId");
            hostIdReturned = true;
        }
        if (Utilities.isNullOrEmpty(baseURL)) {
            addFieldError(messages, "systemInfo.hosts.missing.baseURL", hostId, "ipBasedSystemUrl");
        }
        li = new LicenseInfo();
        li.setHostId(hostId.trim());
        li.setOwner(baseURL.trim());
        li.setLicenseKey(licenseKey.trim());
        // Computes the license status; status 1, which loadLicenseForm shows as "not valid",
        // becomes a field error on the license code.
        li.checkLicense();
        licenses.add(li);
        if (li.getStatus() == 1) {
            addFieldError(messages, "systemInfo.hosts.license_not_valid_for_host", hostId, "licenseCode");
        }

        // sub-hosts/domains
        if (li.isValid()) {
            // Sub-host slots use parameters hostId_0 to hostId_15, baseUrl_0 to baseUrl_15 and
            // license_0 to license_15, and are read only when the main license is valid.
            for (int a = 0; a < 16; a++) {
                String hostIdName  = "hostId_" + a;
                String baseUrlName = "baseUrl_" + a;
                String licenseName = "license_" + a;
                String hostId2  = request.getParameter(hostIdName);
                String baseUrl2 = request.getParameter(baseUrlName);
                String licenseKey2 = request.getParameter(licenseName);
                // A slot with all three values blank is skipped; for example, filling only
                // hostId_3 and license_3 reads slot 3 and adds a missing base URL error for
                // baseUrl_3.
                if (!(Utilities.isNullOrEmpty(hostId2) && Utilities.isNullOrEmpty(baseUrl2) && Utilities.isNullOrEmpty(licenseKey2))) {
                    if (Utilities.isNullOrEmpty(hostId2) && !hostIdReturned) {
                        addFieldError(messages, "systemInfo.hosts.missing.hostId", hostIdName);
                        hostIdReturned = true;
                    }
                    if (Utilities.isNullOrEmpty(baseUrl2)) {
                        addFieldError(messages, "systemInfo.hosts.missing.baseURL", hostId2, baseUrlName);
                    }
                    LicenseInfo li2 = new LicenseInfo();
                    li2.setHostId(hostId2.trim());
                    li2.setOwner(baseUrl2.trim());
                    li2.setLicenseKey(licenseKey2.trim());
                    li2.checkLicense();
                    // The list keeps the main host first and the sub-hosts in slot order, which
                    // loadLicenseForm relies on by reading index 0 as the main host.
                    licenses.add(li2);
                    if (li2.getStatus() == 1) {
                        addFieldError(messages, "systemInfo.hosts.license_not_valid_for_host", hostId2, licenseName);
                    }
                }
            }
        }


        // On errors the page is rebuilt from the just-entered licenses rather than the stored
        // hosts, so the user sees their own input next to the errors.
        if (fieldErrorsExist(messages)) {
            loadSettingsIntoForm(setupForm, language);
            loadLicenseForm(setupForm, user, licenses, request);
            populateSuperForm(mapping, (AdminActionForm) form, request, response, PAGE_LICENSES);
            return prepareForward(mapping, request, LICENSES_SCREEN, null, messages);
        }

        // Licenses are saved only when no field error exists, and the license state is then
        // checked again through SystemGlobals.
        SystemGlobals.saveLicenses(user, licenses);
        SystemGlobals.checkLicense();

        log.info(getLogStartText(user) + "has updated license(s).");

        return prepareConfirmSavedRedirect(
                mapping, request, Util.createUrl(mapping, "setup_do", new String[][] {
                        {"action", "viewEditLicenses"}
        }));
    }


    /**
     * Returns field errors for the settings form and, as a side effect, blanks second-server and
     * orphaned password fields on the form so they are not saved.
     */
    private ActionMessages validateSettings(SetupForm setupForm)
    {
        ActionMessages messages = new ActionMessages();

        String cache_size = setupForm.getCache_size();
        String mainMailServer = setupForm.getMainMailServer();
        String mainMailServerUserName = setupForm.getMainMailServerUserName();
        String mainMailServerPassword = setupForm.getMainMailServerPassword();
        String secondMailServer = setupForm.getSecondMailServer();
        String secondMailServerUserName = setupForm.getSecondMailServerUserName();
        String secondMailServerPassword = setupForm.getSecondMailServerPassword();
        String fromEmail = setupForm.getFromEmail();
        String emailForErrors = setupForm.getEmailForErrors();

        // The main mail server is required; a user name given for it also requires a password.
        if (Utilities.isNullOrEmpty(mainMailServer)) {
            addFieldError(messages, "systemInfo.error.mainMailServer.required", "mainMailServer");
        } else {
            if (!Utilities.isNullOrEmpty(mainMailServerUserName)) {
                if (Utilities.isNullOrEmpty(mainMailServerPassword)) {
                    addFieldError(messages, "systemInfo.error.mainMailServerPassword.required", "mainMailServerPassword");
                }
            }
        }

        // A password without a user name is discarded on the form instead of being reported as an
        // error.
        if (Utilities.isNullOrEmpty(mainMailServerUserName) && !Utilities.isNullOrEmpty(mainMailServerPassword)) {
            setupForm.setMainMailServerPassword("");
            mainMailServerUserName = "";
            mainMailServerPassword = "";
        }

        // Without a second mail server its credentials are blanked on the form, so the saved
        // configuration holds empty strings for them.
        if (Utilities.isNullOrEmpty(secondMailServer)) {
            setupForm.setSecondMailServerUserName("");
            setupForm.setSecondMailServerPassword("");
            secondMailServerUserName = "";
            secondMailServerPassword = "";
        } else {
            if (!Utilities.isNullOrEmpty(secondMailServerUserName)) {
                if (Utilities.isNullOrEmpty(secondMailServerPassword)) {
                    addFieldError(messages, "systemInfo.error.secondMailServerPassword.required", "secondMailServerPassword");
                }
            }
        }

        // Same rule as for the main server: a password without a user name is dropped.
        if (Utilities.isNullOrEmpty(secondMailServerUserName) && !Utilities.isNullOrEmpty(secondMailServerPassword)) {
            setupForm.setSecondMailServerPassword("");
            secondMailServerUserName = "";
            secondMailServerPassword = "";
        }

        // The cache size must parse as an int; "20" passes and "20m" gives the invalid error.
        // There is no range check, so "-5" also passes.
        if (Utilities.isNullOrEmpty(cache_size)) {
            addFieldError(messages, "systemInfo.error.cacheSize.required", "cache_size");
        } else {
            try {
                Integer.parseInt(cache_size);
            } catch (Exception e) {
                addFieldError(messages, "systemInfo.error.cacheSize.invalid", "cache_size");
            }
        }

        // Both email fields are optional, but any value entered must be a valid address.
        if (!Utilities.isNullOrEmpty(fromEmail) && !Utilities.isValidEmail(fromEmail)) {
            addFieldError(messages, "global.error.invalidEmailParam", fromEmail, "fromEmail");
        }

        if (!Utilities.isNullOrEmpty(emailForErrors) && !Utilities.isValidEmail(emailForErrors)) {
            addFieldError(messages, "global.error.invalidEmailParam", emailForErrors, "emailForErrors");
        }

        return messages;
    }


    /**
     * Zips the log files, sends the zip as a download and deletes it, returning no forward.
     */
    public ActionForward downloadLogFile(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response)
    {
        AdminActionForm adminForm = (AdminActionForm) form;
        User2 user = ActionUtil.getUser(request);

        // The page is populated before the permission check so the refusal page below still has
        // its menu and header.
        populateSuperForm(mapping, adminForm, request, response, -1);

        // Repeats the super-user check already done in execute; a refusal shows the view screen
        // with a user message.
        if (! isSuperUser(user)) {
            ActionMessages messages = new ActionMessages();
            addUserInfoMessage(messages, "exception.downloadLog.notSuperUser");
            return prepareForward(mapping, request, VIEW_SETUP_SCREEN, messages, null);
        }


        String logFile = "Opinio_logs.zip";
        String logFilePath = Utilities.getLogFolderPath() + "/" + logFile;

        log.info(getLogStartText(user) + "is downloading log files from " + Utilities.getLogFolderPath() + ", file " + logFile);

        // The zip is named logFile, and the path sent and deleted below is that name under the log
        // folder.
        FileManager.zipHomeFolder(logFile);
        Util.setDownloadFile(response, logFilePath, logFile);
        // The zip is removed once it has been written to the response, so each download builds a
        // fresh archive.
        new File(logFilePath).delete();

        // A null forward tells Struts the response has already been written.
        return null;
    }


    /**
     * Copies stored system, database, Java runtime and search index details into the form for
     * display; it sets the stored values, so it overwrites any submitted input.
     */
    private void loadSettingsIntoForm(SetupForm setupForm, String language)
    {
        setupForm.setMainMailServer(SystemGlobals.getMainMailServer());
        setupForm.setMainMailServerUserName(SystemGlobals.getMainMailServerUserName());
        setupForm.setMainMailServerPassword(SystemGlobals.getMainMailServerPassword());
        setupForm.setMainMailServerEncryptionMethod(SystemGlobals.getMainMailServerEncryptionMethod());
        setupForm.setMainMailServerPort(SystemGlobals.getMainMailServerPort());
        setupForm.setSecondMailServer(SystemGlobals.getSecondMailServer());
        setupForm.setSecondMailServerUserName(SystemGlobals.getSecondMailServerUserName());
        setupForm.setSecondMailServerPassword(SystemGlobals.getSecondMailServerPassword());
        setupForm.setSecondMailServerEncryptionMethod(SystemGlobals.getSecondMailServerEncryptionMethod());
        setupForm.setSecondMailServerPort(SystemGlobals.getSecondMailServerPort());
        setupForm.setVersion(SystemGlobals.getVersion());
        setupForm.setEdition(Utilities.getEditionName(SystemGlobals.getEdition(), language));
        // Language, error email and character encoding are HTML-encoded before display, unlike the
        // mail-server fields.
        setupForm.setLanguage(Util.htmlEncode(SystemGlobals.getLanguage()));
        setupForm.setSystemBaseUrl(SystemGlobals.getSystemBaseUrl());
        setupForm.setPreferredIP(SystemGlobals.getPreferredIP()) ;
        // The session timeout is shown in the cache size field, the reverse of the mapping in
        // editSystemSettings.
        setupForm.setCache_size("" + SystemGlobals.getSessionTimeout());
        // Edition 0 marks the lite edition and 1 the corporate one; any other value sets neither
        // flag.
        setupForm.setIsLite(SystemGlobals.getEdition() == 0);
        setupForm.setIsCorporate(SystemGlobals.getEdition() == 1); 
        setupForm.setErrorVisibility(SystemGlobals.getErrorVisibility()) ;

        setupForm.setEmailForErrors(Util.htmlEncode(SystemGlobals.getEmailForErrors())) ;

        setupForm.setMaxStoreAttempt(SystemGlobals.getMaxStoreAttempt());
        setupForm.setHideSurveysIfNoAccess(SystemGlobals.getHideSurveysIfNoAccess());
        setupForm.setCharacterEncoding(Util.htmlEncode(SystemGlobals.getCharacterEncoding()));
        setupForm.setHostId(SystemGlobals.getHostId());
        
        setupForm.setFromName(SystemGlobals.getSupportEmail());
        setupForm.setFromEmail(SystemGlobals.getFallbackBaseUrl());

        // Database product, driver, URL and connection details all come from the ConfigFlags
        // object returned here.
        ConfigFlags cf = SystemGlobals.getErrorReporter();
        setupForm.setDatabaseProductVersion(cf.getDatabaseProductVersion());
        setupForm.setDatabaseProductName(cf.getDatabaseProductName());
        setupForm.setDriverMinorVersion(cf.getDriverMinorVersion());
        setupForm.setDriverMajorVersion(cf.getDriverMajorVersion());
        setupForm.setDriverName(cf.getDriverName());
        setupForm.setDriverVersion(cf.getDriverVersion());
        setupForm.setDatabaseURL(cf.getDatabaseURL());
        setupForm.setOpenConnections(ConnectionPool2.getActiveConnectionCount());

        setupForm.setJavaVersion(System.getProperty("java.version"));
        setupForm.setJavaVendor(System.getProperty("java.vendor"));
        
        String indexPath = SearchIndexManager.getInstance().getIndexPath();
        // show Windows paths (drive letter) with backslashes
        if (indexPath.charAt(1) == ':') {
            // A drive-letter path such as "C:/data/index" becomes "C:\data\index"; other paths are
            // left unchanged.
            indexPath = indexPath.replace("/", "\\");
        }
        setupForm.setSearchIndexPath(indexPath);

        SearchIndexManager indexManager = SearchIndexManager.getInstance();
        setupForm.setSurveyToBeIndexed(indexManager.isSurveyToBeIndexed());
        setupForm.setFolderToBeIndexed(indexManager.isFolderToBeIndexed());
        setupForm.setUserToBeIndexed(indexManager.isUserToBeIndexed());

        // Each enabled index type appends its localized label plus ", ", and the final separator
        // is trimmed; with surveys and users enabled the result is the two labels joined by ", ",
        // and with none enabled it is empty.
        String resourcesIndexed = "";
        resourcesIndexed += indexManager.isSurveyToBeIndexed() ?  Utilities.getMessage("global.surveys", language) + ", " : "";
        resourcesIndexed += indexManager.isFolderToBeIndexed() ? Utilities.getMessage("global.folders", language) + ", " : "";
        resourcesIndexed += indexManager.isUserToBeIndexed() ? Utilities.getMessage("global.users", language) + ", " : "";

        // remove the last ", " from the string
        if (resourcesIndexed.endsWith(", ")) resourcesIndexed = resourcesIndexed.substring(0, resourcesIndexed.length() - 2);

        setupForm.setResourcesIndexed(resourcesIndexed);

        setupForm.setIndexingChanged(SystemGlobals.isIndexing());

        setupForm.setIsLite(SystemGlobals.getEdition() == 0); 
        setupForm.setHostId(SystemGlobals.getHostId());
    }

    /**
     * Fills the license part of the form from a list whose element 0 is the main host, so the list
     * must not be empty.
     */
    private void loadLicenseForm(SetupForm setupForm, User2 user, ArrayList licenses, HttpServletRequest request)
    {
        String language = user.getPreferences().getLanguage();
        setupForm.setConfirmMsg(Utilities.getMessage("systemInfo.hosts.testBaseUrl.alert", language));
        // The main license is checked again so its status, expiry and user limit reflect the
        // current date and key.
        LicenseInfo li = (LicenseInfo) licenses.get(0);
        li.checkLicense();
        String owner = li.getOwner();
        String organization = li.getOrganization();
        // When the license has no owner URL but has an organization, a URL is resolved from the
        // request and the organization and shown instead.
        if (owner == null && organization != null) {
            li.setOwner(Utilities.resolveHostUrl(request, organization));
        }
        setupForm.setIpBasedSystemUrl(li.getOwner());
        setupForm.setLicenseCode(li.getLicenseKey());

        // The expiry line is set only for a positive day count, so an expired or non-expiring
        // license shows no count.
        int daysUntilExpiration = li.getDaysUntilExpiration();
        if (daysUntilExpiration > 0) {
            setupForm.setDaysUntilExpirationMsg(Utilities.getMessage("systemInfo.hosts.daysUntilExpiration", "" + daysUntilExpiration, language));
        }
        String licenseNrOfUsers = "";
        int maxUsers = li.getMaxUsers();
        // Integer.MAX_VALUE marks an unlimited user count, which is shown as the localized
        // "unlimited" text instead of the number.
        if (maxUsers < Integer.MAX_VALUE) {
            licenseNrOfUsers = "" + maxUsers;
        } else {
            licenseNrOfUsers = Utilities.getMessage("systemInfo.hosts.unlimited", language);
        }
        setupForm.setMaxNoOfUsers("" + licenseNrOfUsers);
        setupForm.setMobileInterviewer(li.isFree());
        // A valid main license turns on clustering for the form, which decides both the menu in
        // populateSuperForm and whether the hosts table is built below.
        setupForm.setIsClustering(li.isValid());

        // Statuses 0 and 3 count as valid, 1 and 2 as not valid; any other status leaves the text
        // "-" and does not change isLicenseValid.
        String licenseStatus = "-";
        /*-- license status */
        switch (li.getStatus()) {
            case 0:
                licenseStatus = Utilities.getMessage("systemInfo.hosts.license_ok", language);
                setupForm.setIsLicenseValid(true);
                break;
            case 1:
                licenseStatus = Utilities.getMessage("systemInfo.hosts.license_not_valid", language);
                setupForm.setIsLicenseValid(false);
                break;
            case 2:
                setupForm.setIsLicenseValid(false);
                licenseStatus = Utilities.getMessage("systemInfo.hosts.license_expired", language);
                break;
            case 3:
                setupForm.setIsLicenseValid(true);
                licenseStatus = Utilities.getMessage("systemInfo.hosts.license_new_host", language);
                break;
        }
        setupForm.setLicenseStatusMessage(licenseStatus);


        // The first row of the generated hosts table is removed before the table is stored on the
        // form.
        if (li.isValid()) {
            TableBean hostsList = TableListGenerator.getHosts(request, licenses, user);
            hostsList.remove(0);
            setupForm.setHosts(hostsList);
        }
    }

    /**
     * Fills the cluster page: local and cluster time, member response times, scheduled tasks and
     * cached respondents.
     */
    private void loadClusterInfo(SetupForm setupForm, User2 user) {
        String language = user.getPreferences().getLanguage();
        // Forced on so populateSuperForm always picks the clustered menu for this page.
        setupForm.setIsClustering(true);
        setupForm.setConfirmMsg(Utilities.getMessage("systemInfo.hosts.testBaseUrl.alert", language));
        SimpleDateFormat dateFormat = Utilities.createDateFormat(user, 2, 0);

        // Local time and the time from TimeUtil are formatted with the same pattern so the two can
        // be compared side by side on the page.
        Date localSystemTime = new Date(System.currentTimeMillis());
        Date clusterTime = new Date(TimeUtil.getLongTime());


        String localSystemTimeStr = dateFormat.format(localSystemTime);
        String clusterTimeStr = dateFormat.format(clusterTime);

        setupForm.setLocalSystemTime(localSystemTimeStr);
        setupForm.setClusterTime(clusterTimeStr);

        ClusterMember clustMember = ClusterMember.getInstance();
        // With no cluster member instance the hosts table is left unset, while the scheduled tasks
        // and respondent lists below are still filled.
        if (clustMember != null) {
            TableBean hostStatusList = TableListGenerator.getClusterMembers(clustMember.getResponseTestTimes());
            setupForm.setHosts(hostStatusList);
        }

        setupForm.setScheduledTasks(TableListGenerator.getScheduledTasks());
        setupForm.setCachedRespondents(TableListGenerator.getRespondentList(user));
    }

    /**
     * Adds the expiry warning only when SystemGlobals reports a license count that is positive and
     * below expiryWarningThreshold; a null count adds nothing.
     */
    private void addLicenseExpiryMessage(ActionMessages messages) {
        // expired license days
        Integer licenseCount = SystemGlobals.getLicenseCount();
        if (licenseCount != null) {
            int licenseCountInt = licenseCount;
            boolean showLicenseExpires = 0 < licenseCountInt && licenseCountInt < expiryWarningThreshold;
            if (showLicenseExpires) {
                addMessage(messages, "systemMessages", "login.error.licenseExpires", Integer.toString(licenseCountInt));
            }
        }
    }
    
    // sorts the host list
    private static void sortHosts(ArrayList hosts) {
        // Sorts the list in place with HostComparator, so callers see the new order in their own
        // list.
        Collections.sort(hosts, new HostComparator());
    }
    
    /**
     * Returns one asterisk per character, so "abc" becomes "***"; null or empty input yields null
     * rather than an empty string.
     */
    private String maskPassword(String password) {
        if (Utilities.isNullOrEmpty(password))
            return null;
        String masked = "";
        
        for (int i = 0; i < password.length(); i++) {
            masked += "*";
        }
        
        return masked;
    }

    /**
     * Builds the page chrome shared by every setup page, namely context guide, crumbs and a
     * recent-item link back to the view screen, then sets the menu and header chosen by the page
     * code.
     */
    @Override
    protected void populateSuperForm(
            ActionMapping mapping,
            AdminActionForm form,
            HttpServletRequest request,
            HttpServletResponse response,
            int page)
    {
        SetupForm setupForm = (SetupForm) form;
        String language = ActionUtil.getUserLanguage(request);

        /*-- context guide */
        setContextGuide(mapping, form, request, "setup", (String[][]) null, true);

        setCrumbs(mapping, form, request, 0L, 4);
        setRecentItem(mapping, request, "images/medium/box_content/setup_16_16.gif",
                Utilities.getMessage("systemInfo.title", language),
                "setup_do", new String[][] {
            {"action", VIEW_SETUP_SCREEN},
        });

        // An unlisted page code leaves the action menu and page header unset.
        switch(page) {
            case -3:
                setActionMenu(mapping, form, request, EDIT_SETUP_SCREEN, (String[][]) null);

                setPageAttributes(form, "images/big/edit_setup_48_48.png",
                        "systemInfo.boxtitle.editSetup", null);
                break;

            case -1:
                setActionMenu(mapping, form, request, VIEW_SETUP_SCREEN, (String[][]) null);

                setPageAttributes(form, "images/big/setup_48_48.png",
                        "systemInfo.boxtitle.viewSetup", null);
                break;

            // These three pages choose the clustered or plain menu from the form, so
            // loadLicenseForm or loadClusterInfo must run before this method.
            case PAGE_LICENSES:
                if (setupForm.getIsClustering()) {
                    setActionMenu(mapping, form, request, LICENSES_SCREEN_CLUSTERED, (String[][]) null);
                } else {
                    setActionMenu(mapping, form, request, LICENSES_SCREEN, (String[][]) null);
                }

                setPageAttributes(form, "images/big/license_48_48.png",
                        "systemInfo.menu.administrateLicenses", null);
                break;

            case PAGE_TEST_BASE_URL:
                if (setupForm.getIsClustering()) {
                    setActionMenu(mapping, form, request, LICENSES_SCREEN_CLUSTERED, (String[][]) null);
                } else {
                    setActionMenu(mapping, form, request, LICENSES_SCREEN, (String[][]) null);
                }

                // The URL-test and cluster pages pass the system key as the header parameter; the
                // other pages pass null.
                setPageAttributes(form, "images/big/cluster_test_48_48.png",
                        "systemInfo.hosts.testBaseUrl.title", SystemGlobals.getSystemKey());
                break;

            case PAGE_CLUSTER_INFO:
                if (setupForm.getIsClustering()) {
                    setActionMenu(mapping, form, request, LICENSES_SCREEN_CLUSTERED, (String[][]) null);
                } else {
                    setActionMenu(mapping, form, request, LICENSES_SCREEN, (String[][]) null);
                }

                setPageAttributes(form, "images/big/cluster_info_48_48.png",
                        "systemInfo.clusterInfo.action", SystemGlobals.getSystemKey());
                break;
        }
    }
}
