/*
 * Serves two AJAX calls from the setup screen, and each writes a JSON result straight to the
 * response writer. A super user starts a search index rebuild on a background thread. The page
 * then polls updateSetupInfo for the index progress held by the SearchIndexManager singleton.
 */
package com.bridalix.survey.view.admin.setup;

import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.lucene.SearchIndexManager;
import com.bridalix.survey.util.Logger;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.admin.AdminAjaxDispatchAction;
import com.bridalix.survey.view.json.JsonUtil;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class SetupActionAjax extends AdminAjaxDispatchAction
{
    protected static Logger log = Logger.getLogger("com.bridalix.survey.view.admin.setup.SetupActionAjax");

    public void buildSearchIndex(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException
    {
        User2 user = ActionUtil.getUser(request);
        String language = ActionUtil.getUserLanguage(request);
        PrintWriter writer = response.getWriter();

        log.info(getLogStartText(user) +" is rebuilding search index.");
        // Only super users may rebuild. Anyone else gets result code 7 with the localized
        // no-access text, and no thread is started.
        if (!isSuperUser(user))
        {
            writer.print(JsonUtil.createResultJsonString(7, Utilities.getMessage("global.noAccess", language), null));
            return;
        }

        // The rebuild runs on its own thread, so this request answers with code 0 at once instead
        // of waiting for indexing to finish. Progress is read later through updateSetupInfo.
        new BuildSearchIndexThread(this,"SetupActionAjaxBuildSearchIndex").start();
        writer.print(JsonUtil.createResultObject(0, null, null).toJSONString());
    }

    public void updateSetupInfo(
            ActionMapping mapping,
            ActionForm form,
            HttpServletRequest request,
            HttpServletResponse response) throws IOException
    {
        User2 user = ActionUtil.getUser(request);
        PrintWriter writer = response.getWriter();

        // Any logged-in user may poll, with no super-user check. A request with no user gets code
        // 3 and no progress value.
        if (user == null)
        {
            writer.print(JsonUtil.createResultObject(3, null, null).toJSONString());
            return;
        }

        log.debug(getLogStartText(user) +" refreshing setup info.");
        JSONObject json = JsonUtil.createResultObject(0, null, null);
        // The progress value is added next to the result fields of the code-0 object, so the
        // client reads it as indexProgress.
        json.put("indexProgress", SearchIndexManager.getInstance().getIndexProgress());
        writer.print(json.toJSONString());
    }
}
