/*
 * Generates JavaScript source text, as one String, that describes a tree of survey folders,
 * surveys and reports for one user. The node key given to a constructor is parsed once into a mode
 * and a numeric id. buildScript then either emits the whole tree starting at folder -1, when no
 * mode was recognized, or only the children of that single node. Lines are assembled from
 * looked-up text fragments joined with item ids and names, and item names and the node key pass
 * through escapeScriptText first. Folder and survey items are filtered by the user's access, and
 * boolean flags set before buildScript decide which optional lines and child groups appear.
 */
package com.bridalix.survey.view.admin;

import static com.bridalix.survey.util.UploadTypes.NEWLINE;

import errors.SurveyException;

import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.ResourcePermissions;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Utilities;

import java.util.ArrayList;

/**
 * builds a JavaScript tree of folders, surveys and reports.
 */
public class JavaScriptTreeBuilder {
  private static final String RESOURCE_PREFIX = "r_";
  private static final String PREFIX_S = "s_";
  private static final String PREFIX_F = "f_";
  private static final String PREFIX_H = "h_";
  private static final String PREFIX_P = "p_";
  private static final String PREFIX_D = "d_";
  private static final String PREFIX_V = "v_";

  private static final int MODE_NONE = 0;
  private static final int MODE_FOLDER = 1;
  private static final int MODE_SURVEY = 2;
  private static final int MODE_ROOT = 3;

  /**
   * user is passed to every SurveyManager2 and ReportManager call and to findResource.
   * userLanguage is read only for the localized labels in root mode.
   */
  User2 user;
  String userLanguage;

  /**
   * The raw key is stored here; only its escaped form is ever written into the script.
   */
  private String nodeKey;
  private long nodeId;

  /**
   * All five flags start false. Only selectable and expandable can be set through a constructor;
   * the rest must be set with their setters before buildScript is called.
   */
  private boolean withFolders = false;
  private boolean withSubItems = false;
  private boolean selectable = false;
  private boolean expandable = false;
  private boolean withChildren = false;

  /**
   * mode is assigned only by parseNodeKey, so it always reflects the key that was passed to the
   * constructor.
   */
  private int mode = MODE_NONE;

  /**
   * This constructor leaves selectable and expandable at false.
   */
  public JavaScriptTreeBuilder(User2 user, String userLanguage, String nodeKey) {
    this.user = user;
    this.userLanguage = userLanguage;
    this.nodeKey = nodeKey;
    parseNodeKey();
  }

  public JavaScriptTreeBuilder(User2 user, String userLanguage, String nodeKey, boolean selectable, boolean expandable) {
    this.user = user;
    this.userLanguage = userLanguage;
    this.selectable = selectable;
    this.expandable = expandable;
    this.nodeKey = nodeKey;
    parseNodeKey();
  }

  /**
   * Resets mode first, then derives mode and nodeId from the key. A null key or a key with fewer
   * than two parts yields MODE_NONE and id 0, which makes buildScript produce the full tree.
   */
  private void parseNodeKey() {
    mode = MODE_NONE;

    if (this.nodeKey == null) {
      this.nodeId = 0L;
      return;
    }

    // String.split treats the looked-up separator as a regular expression. A key without the
    // separator yields a one-element array, which the length check below catches.
    final String[] ss = nodeKey.split(Strings.StringLookup.lookup(561607));
    if (ss == null) {
      this.nodeId = 0L;
      return;
    }

    if (ss.length <= 1) {
      this.nodeId = 0L;
      return;
    }

    // Each test compares the first part with only the first character of a looked-up string. The
    // tests are not exclusive, so if more than one matched, the last match would decide the mode.
    if (ss[0].equals(Strings.StringLookup.lookup(587786).substring(0, 1))) {
      mode = MODE_FOLDER;
    }

    if (ss[0].equals(Strings.StringLookup.lookup(587789).substring(0, 1))) {
      mode = MODE_SURVEY;
    }

    if (ss[0].equals(Strings.StringLookup.lookup(587792).substring(0, 1))) {
      mode = MODE_ROOT;
    }

    // The mode is already set at this point. For example, a recognized prefix followed by a
    // non-numeric second part keeps that mode but sets nodeId to 0, so the node script then
    // queries id 0.
    try {
      this.nodeId = Long.parseLong(ss[1]);

    } catch (NumberFormatException e) {
      this.nodeId = 0;
    }
  }

  /**
   * Any recognized mode, even one with a failed id parse, goes to the single-node fragment.
   */
  public String buildScript() throws SurveyException, app.exception.SurveyException {
    if (mode == MODE_NONE) {
      // when mode is MODE_NONE it means that we should build whole tree
      return buildFolderScript();
    }

    return buildNodeScript();
  }

  /**
   * Builds the full-tree script: opening fragments, the top folder line with its escaped name, the
   * permitted child items, then closing fragments. Every child line embeds the same looked-up
   * value rp next to the escaped item name.
   */
  private String buildFolderScript() throws app.exception.SurveyException {
    final StringBuffer sb = new StringBuffer();

    sb.append(Strings.StringLookup.lookup(456570));
    sb.append(NEWLINE);
    sb.append(Strings.StringLookup.lookup(587623));
    sb.append(NEWLINE);
    sb.append(Strings.StringLookup.lookup(587661));
    sb.append(NEWLINE);
    sb.append(Strings.StringLookup.lookup(587683));
    sb.append(NEWLINE);

    // The same -1 id is used for the folder fetch here and for the global access check below.
    final long folderId = -1;
    final String rp = Strings.StringLookup.lookup(576616);

    final SurveyFolder f = SurveyManager2.getSurveyFolder(user, folderId);

    sb.append(Strings.StringLookup.lookup(587712) + rp + Strings.StringLookup.lookup(587723) +
        escapeScriptText(f.getFolderName()) + Strings.StringLookup.lookup(587187) +
        Strings.StringLookup.lookup(587338) + Strings.StringLookup.lookup(587731));
    sb.append(NEWLINE);

    // This is evaluated once. If the user has this grant, every item is shown and no per-item
    // resource lookup happens.
    final boolean hasGlobalAccess = SurveyManager2.hasFolderAccess(user, -1, 0);

    // When withFolders is set, this block lists the folder's surveys, not its subfolders, and
    // checks each one against resource type 3.
    if (this.withFolders) {
      final ArrayList dl = f.getSurveys();
      for (int i = 0; i < dl.size(); i++) {
        final boolean globalRightsFolder = hasGlobalAccess;

        final ListItem li = (ListItem) dl.get(i);

        boolean canAccessFolder = globalRightsFolder;

        if (!canAccessFolder) {
          // now check permission for this item:
          final ResourcePermissions rp_ = user.findResource(3, li.getListItemId());
          if (rp_ != null) {
            if (rp_.hasPermission(0) ||
                rp_.hasPermission(1)) {
              canAccessFolder = true;
            }
          }
        }

        // Unless surveys without access are hidden, every item is emitted whatever the permissions say.
        if (canAccessFolder || !SystemGlobals.getHideSurveysIfNoAccess()) {
          final String id_ = li.getListItemId() + "";
          sb.append(Strings.StringLookup.lookup(587169) + id_ + Strings.StringLookup.lookup(464061) +
              rp + Strings.StringLookup.lookup(463909) + escapeScriptText(li.getListItemName()) +
              Strings.StringLookup.lookup(587187) + Strings.StringLookup.lookup(505638) + Strings.StringLookup.lookup(587196));
          sb.append(NEWLINE);
          // The NEWLINE that follows is appended in every case, so when expandable is false an
          // empty line appears in the output.
          if (this.expandable) {
            sb.append(Strings.StringLookup.lookup(587235) + id_ + Strings.StringLookup.lookup(587257));
          }
          sb.append(NEWLINE);
          sb.append(Strings.StringLookup.lookup(587282) + id_ + Strings.StringLookup.lookup(587299));
          sb.append(NEWLINE);
        }
      }
    }

    // Subfolders are listed whatever withFolders says. Each is checked against resource type 2,
    // using the same permission rule as above.
    final ArrayList rl = f.getSubFolders();
    for (int i = 0; i < rl.size(); i++) {
      final ListItem li = (ListItem) rl.get(i);

      final boolean globalRightsReport = hasGlobalAccess;

      boolean canAccessReport = globalRightsReport;

      if (!canAccessReport) {
        // now check permission for this item:
        final ResourcePermissions rp_ = user.findResource(2, li.getListItemId());
        if (rp_ != null) {
          if (rp_.hasPermission(0) ||
              rp_.hasPermission(1)) {
            canAccessReport = true;
          }
        }
      }

      if (canAccessReport || !SystemGlobals.getHideSurveysIfNoAccess()) {
        final String id_ = li.getListItemId() + "";
        sb.append(Strings.StringLookup.lookup(587325) + id_ + Strings.StringLookup.lookup(464061) +
            rp + Strings.StringLookup.lookup(463909) + escapeScriptText(li.getListItemName()) +
            Strings.StringLookup.lookup(587187) + Strings.StringLookup.lookup(587338) + Strings.StringLookup.lookup(587196));
        sb.append(NEWLINE);
        // For these entries the optional line is governed by selectable, whereas the survey
        // entries above use expandable.
        if (this.selectable) {
          sb.append(Strings.StringLookup.lookup(587381) + id_ + Strings.StringLookup.lookup(587257));
        }
        sb.append(NEWLINE);
        sb.append(Strings.StringLookup.lookup(587403) + id_ + Strings.StringLookup.lookup(587299));
        sb.append(NEWLINE);
      }
    }

    sb.append(Strings.StringLookup.lookup(587741));
    sb.append(NEWLINE);
    sb.append(Strings.StringLookup.lookup(587771));
    sb.append(NEWLINE);
    sb.append(Strings.StringLookup.lookup(316267));
    sb.append(NEWLINE);

    return sb.toString();
  }

  /**
   * Builds a fragment holding only the children of the parsed node. The node key is escaped before
   * it is embedded. Unlike the full tree, items here are filtered through SurveyManager2 even when
   * surveys without access are not hidden.
   */
  private String buildNodeScript() throws app.exception.SurveyException {
    final StringBuffer sb = new StringBuffer();

    // nid is taken from the field, so calling setNodeId after construction changes which id is
    // queried but not the key that is embedded.
    final long nid = nodeId;
    // The escaped key is embedded in the header and, in every mode, as a field of each child line.
    final String nodeKey_ = escapeScriptText(nodeKey);

    sb.append(Strings.StringLookup.lookup(456570) + NEWLINE);
    sb.append(Strings.StringLookup.lookup(587112) + NEWLINE);
    sb.append(Strings.StringLookup.lookup(587128) + nodeKey_ + Strings.StringLookup.lookup(463977) + NEWLINE);
    sb.append(Strings.StringLookup.lookup(587138) + NEWLINE);

    // As in the full tree, a single global grant bypasses the per-item checks below.
    final boolean hasGlobalAccess = SurveyManager2.hasFolderAccess(user, -1, 0);

    // Builds only the child lines of the parsed node. MODE_NONE never reaches this method through
    // buildScript, so only the three mode blocks and the shared header and footer apply.
    if (mode == MODE_FOLDER) {
      // if mode if folder: add child folders and/or surveys:
      final SurveyFolder f = SurveyManager2.getSurveyFolder(user, nid);

      // iterate through surveys:
      final ArrayList rl = f.getSurveys();
      for (int i = 0; i < rl.size(); i++) {
        final boolean globalRightsReport = hasGlobalAccess;

        final ListItem li = (ListItem) rl.get(i);

        boolean canAccessReport = globalRightsReport;

        if (!canAccessReport) {
          // Survey access is checked through SurveyManager2 at level 1. In this method items are
          // never shown without access, whatever the hide setting is.
          canAccessReport = SurveyManager2.hasSurveyAccess(user, li.getListItemId(), 1);
        }

        if (canAccessReport) {
          sb.append(Strings.StringLookup.lookup(587169) + li.getListItemId() + Strings.StringLookup.lookup(587182) +
              nodeKey_ + Strings.StringLookup.lookup(587182) + escapeScriptText(li.getListItemName()) +
              Strings.StringLookup.lookup(587187) + Strings.StringLookup.lookup(505638) + Strings.StringLookup.lookup(587196));
          sb.append(NEWLINE);
          // Unlike the full tree, no NEWLINE follows this optional line, so the closing line comes
          // right after it.
          if (this.expandable) {
            sb.append(Strings.StringLookup.lookup(587235) + li.getListItemId() + Strings.StringLookup.lookup(587257));
          }

          sb.append(Strings.StringLookup.lookup(587282) + li.getListItemId() + Strings.StringLookup.lookup(587299));
          sb.append(NEWLINE);
        }
      }

      // In folder mode the surveys are always emitted, while subfolders are added only when
      // withFolders is set.
      if (this.withFolders) {
        // iterate through subfolders:
        final ArrayList dl = f.getSubFolders();
        for (int i = 0; i < dl.size(); i++) {
          final ListItem li = (ListItem) dl.get(i);

          final boolean globalRightsFolder = hasGlobalAccess;

          boolean canAccessFolder = globalRightsFolder;

          if (!canAccessFolder) {
            // now check permission for this folder:
            canAccessFolder = SurveyManager2.hasFolderAccess(user, li.getListItemId(), 1);
          }

          if (canAccessFolder) {
            sb.append(Strings.StringLookup.lookup(587325) + li.getListItemId() + Strings.StringLookup.lookup(587182) +
                nodeKey_ + Strings.StringLookup.lookup(587182) + escapeScriptText(li.getListItemName()) +
                Strings.StringLookup.lookup(587187) + Strings.StringLookup.lookup(587338) + Strings.StringLookup.lookup(587196));
            sb.append(NEWLINE);
            if (this.selectable) {
              sb.append(Strings.StringLookup.lookup(587381) + li.getListItemId() + Strings.StringLookup.lookup(587257));
            }
            sb.append(Strings.StringLookup.lookup(587403) + li.getListItemId() + Strings.StringLookup.lookup(587299));
            sb.append(NEWLINE);
          }
        }
      }
    }

    // Without withSubItems, survey mode outputs only the header and footer.
    if (mode == MODE_SURVEY) {
      if (this.withSubItems) {
        // if mode is survey: add reports

        final SurveyProxy s = SurveyManager2.getSurvey(user, nid);
        // The reports come straight from ReportManager. This method does not check access for each
        // report.
        final ArrayList rl = ReportManager.getReportList(user, s);
        for (int i = 0; i < rl.size(); i++) {
          final ListItem li = (ListItem) rl.get(i);
          sb.append(Strings.StringLookup.lookup(587420) + li.getListItemId() + Strings.StringLookup.lookup(587182) +
              nodeKey_ + Strings.StringLookup.lookup(587182) + escapeScriptText(li.getListItemName()) +
              Strings.StringLookup.lookup(587187) + Strings.StringLookup.lookup(569696) + Strings.StringLookup.lookup(587196));
          sb.append(NEWLINE);
          // withChildren affects only these report entries; no other mode reads it.
          if (this.withChildren) {
            sb.append(Strings.StringLookup.lookup(587433) + li.getListItemId() + Strings.StringLookup.lookup(587257));
          }
          sb.append(Strings.StringLookup.lookup(587455) + li.getListItemId() + Strings.StringLookup.lookup(587299));
          sb.append(NEWLINE);

        }
      }
    }

    // These four labels are localized for userLanguage and concatenated without escaping. Each
    // entry embeds the escaped key twice.
    if (mode == MODE_ROOT) {
      final String root = Utilities.getLocalizedText(Strings.StringLookup.lookup(472581), this.userLanguage);
      final String extr = Utilities.getLocalizedText(Strings.StringLookup.lookup(472661), this.userLanguage);
      final String publ = Utilities.getLocalizedText(Strings.StringLookup.lookup(472716), this.userLanguage);
      final String users = Utilities.getLocalizedText(Strings.StringLookup.lookup(472795), this.userLanguage);

      sb.append(Strings.StringLookup.lookup(587472) + nodeKey_ + Strings.StringLookup.lookup(587182) + nodeKey_ + Strings.StringLookup.lookup(587182) +
          root + Strings.StringLookup.lookup(587187) + Strings.StringLookup.lookup(472620) + Strings.StringLookup.lookup(587485));

      sb.append(Strings.StringLookup.lookup(587496) + nodeKey_ + Strings.StringLookup.lookup(587182) + nodeKey_ + Strings.StringLookup.lookup(587182) +
          extr + Strings.StringLookup.lookup(587187) + Strings.StringLookup.lookup(472676) + Strings.StringLookup.lookup(587485));

      sb.append(Strings.StringLookup.lookup(587509) + nodeKey_ + Strings.StringLookup.lookup(587182) + nodeKey_ + Strings.StringLookup.lookup(587182) +
          publ + Strings.StringLookup.lookup(587187) + Strings.StringLookup.lookup(472735) + Strings.StringLookup.lookup(587485));

      sb.append(Strings.StringLookup.lookup(587522) + nodeKey_ + Strings.StringLookup.lookup(587182) + nodeKey_ + Strings.StringLookup.lookup(587182) +
          users + Strings.StringLookup.lookup(587187) + Strings.StringLookup.lookup(472811) + Strings.StringLookup.lookup(587485));

      // Four more lines follow, each embedding the escaped key; their order matches the four
      // entries above.
      sb.append(Strings.StringLookup.lookup(587535) + nodeKey_ + Strings.StringLookup.lookup(587257));
      sb.append(Strings.StringLookup.lookup(587557) + nodeKey_ + Strings.StringLookup.lookup(587257));
      sb.append(Strings.StringLookup.lookup(587579) + nodeKey_ + Strings.StringLookup.lookup(587257));
      sb.append(Strings.StringLookup.lookup(587601) + nodeKey_ + Strings.StringLookup.lookup(587257));
    }

    // Both modes end with the same footer fragment, and the whole script ends with a trailing
    // NEWLINE.
    sb.append(Strings.StringLookup.lookup(453956) + NEWLINE);
    sb.append(Strings.StringLookup.lookup(316267) + NEWLINE);

    return sb.toString();
  }

  private static String escapeScriptText(final String s) {
    if (s == null) {
      return null;
    }
    final StringBuilder out = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      final char c = s.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '_' || c == '-') {
        out.append(c);
      } else {
        // %04x produces four lowercase hex digits. A character outside the Basic Multilingual
        // Plane is two surrogate chars, so it becomes two consecutive escapes.
        out.append(String.format("\\u%04x", (int) c));
      }
    }
    return out.toString();
  }

  public boolean isSelectable() {
    return selectable;
  }

  public boolean isExpandable() {
    return expandable;
  }

  public void setSelectable(boolean selectable) {
    this.selectable = selectable;
  }

  public void setExpandable(boolean expandable) {
    this.expandable = expandable;
  }

  public boolean isWithChildren() {
    return withChildren;
  }

  public void setWithChildren(boolean withChildren) {
    this.withChildren = withChildren;
  }

  public boolean isWithSubItems() {
    return withSubItems;
  }

  public boolean isWithFolders() {
    return withFolders;
  }

  public void setWithSubItems(boolean withSubItems) {
    this.withSubItems = withSubItems;
  }

  public void setWithFolders(boolean withFolders) {
    this.withFolders = withFolders;
  }

  public String getNodeKey() {
    return nodeKey;
  }

  /**
   * This setter does not re-run parseNodeKey, so mode and nodeId keep the values derived from the
   * key given to the constructor.
   */
  public void setNodeKey(String nodeKey) {
    this.nodeKey = nodeKey;
  }

  public long getNodeId() {
    return nodeId;
  }

  /**
   * This changes the id queried by buildNodeScript but leaves mode and the embedded key unchanged.
   */
  public void setNodeId(long nodeId) {
    this.nodeId = nodeId;
  }
}
