/*
 * Builds an export as one string by joining StringTable fragments with item ids, names and the raw
 * selection text, ending lines with SurveyConstants.LINE_SEPARATOR. The constructors parse the
 * selection string into a kind and a numeric id. buildExport then either lists the fixed folder
 * with id -1 (no recognised kind) or lists what the selected folder, survey reports or survey
 * provides. The include and show flags decide which optional lines appear, so they must be set
 * before buildExport is called. All data comes from SurveyManager2 and ReportManager on behalf of
 * the stored user.
 */
package com.bridalix.survey.view.admin;

import app.errors.DataAccessException;

import com.bridalix.survey.business.SurveyFolder;
import com.bridalix.survey.business.SurveyManager2;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.ListItem;
import com.bridalix.survey.business.User2;
import com.bridalix.survey.business.report.ReportManager;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.util.SurveyConstants;

import error.CodedException;

import strings.StringTable;

import java.util.ArrayList;

public class SurveyExportBuilder {

    private final static String rowPrefix = "r_";
    private final static String sPrefix = "s_";
    private final static String fPrefix = "f_";
    private final static String hPrefix = "h_";
    private final static String pPrefix = "p_";
    private final static String dPrefix = "d_";
    private final static String vPrefix = "v_";
    /**
     * KIND_NONE sends buildExport to the full export; each other kind picks one branch of
     * buildSelectionExport.
     */
    private static final int KIND_NONE=0;
    private static final int KIND_ITEMS=1;
    private static final int KIND_REPORTS=2;
    private static final int KIND_SURVEY=3;
    /**
     * Passed to every SurveyManager2 and ReportManager lookup.
     */
    User2 user;
    /**
     * Read only for the survey kind, where it is merged into four texts through Utilities.getText.
     */
    String surveyTitle;
    /**
     * Kept verbatim and copied into the selection export's header and item lines as well as being
     * parsed.
     */
    private String selection;
    /**
     * 0 when the selection is null, has fewer than two parts or its second part is not a valid
     * long.
     */
    private long selectionId;
    /* default to false where applicable */
    private boolean includeGroups=false;
    private boolean includeTeams=false;
    private boolean includeSubItems=false;    
    private boolean showItemIds = false;
    private boolean showTeamIds = false;
    /**
     * Set only by parseSelection, which the constructors run once.
     */
    private int kind=KIND_NONE;
    
    /**
     * Leaves all four flags false and parses the selection right away.
     */
    public SurveyExportBuilder(User2 user, String surveyTitle, String selection) {
        this.user = user;
        this.surveyTitle = surveyTitle;
        this.selection = selection;
        parseSelection();
    }
    
    /**
     * Same as the shorter constructor, but sets includeSubItems and showItemIds before parsing.
     */
    public SurveyExportBuilder(User2 user, String surveyTitle, String selection, boolean includeSubItems, boolean showItemIds) {
        this.user = user;
        this.surveyTitle = surveyTitle;
        this.includeSubItems = includeSubItems;
        this.showItemIds = showItemIds;
        this.selection = selection;
        parseSelection();
    }
    
    /**
     * Splits the selection into a kind marker and an id. Example: with a marker equal to the first
     * character of fragment 512268 and a second part of 42, kind becomes KIND_REPORTS and
     * selectionId 42; with a second part of abc, the kind is kept and selectionId becomes 0.
     */
    private void parseSelection() {
        kind=KIND_NONE;
        if (this.selection==null) {
            this.selectionId=0;
            return;
        }
        
        // String.split treats the separator as a regular expression and drops trailing empty
        // parts, so a selection ending in the separator yields one part and falls back to the full
        // export.
        String[] xyz = selection.split(StringTable.get(489695));
        if (xyz==null) {
            this.selectionId=0;
            return;
        }

        if (xyz.length <=1) {
            this.selectionId=0;
            return;
        }
        
        // Only the first character of each fragment is compared, and the three checks are
        // independent, so if two fragments share that character the later check decides the kind.
        if (xyz[0].equals(StringTable.get(512265).substring(0,1))) {
            kind = KIND_ITEMS;
        }

        if (xyz[0].equals(StringTable.get(512268).substring(0,1))) {
            kind = KIND_REPORTS;
        }

        if (xyz[0].equals(StringTable.get(512271).substring(0,1))) {
            kind = KIND_SURVEY;
        }
        
        // Parts after the second are ignored; an out-of-range or non-numeric id becomes 0, but a
        // marker that matched still selects a selection export.
        try {
            this.selectionId = Long.parseLong(xyz[1]);
        } catch (NumberFormatException nfe) {
            this.selectionId =0;
        }
    }

    /**
     * Dispatches on the kind that parseSelection fixed, not on the current selection text.
     */
    public String buildExport() throws DataAccessException, CodedException {
        if (kind==KIND_NONE) 
            return buildFullExport();
        return buildSelectionExport();
    }

    /**
     * Writes four header fragments, a line for folder -1, optional subfolder blocks, one block per
     * survey, then three footer fragments.
     */
    private String buildFullExport() throws CodedException {
        StringBuffer sb = new StringBuffer();
        sb.append(StringTable.get(511572));
        sb.append(SurveyConstants.LINE_SEPARATOR);
        sb.append(StringTable.get(512102));
        sb.append(SurveyConstants.LINE_SEPARATOR);
        sb.append(StringTable.get(512140));
        sb.append(SurveyConstants.LINE_SEPARATOR);
        sb.append(StringTable.get(512162));
        sb.append(SurveyConstants.LINE_SEPARATOR);
        
        // get all items and groups.
        long itemId=-1;
        String commonText = StringTable.get(504237);
        // Uses the fixed id -1 rather than selectionId, so the full export always starts from the
        // same folder whatever the selection holds.
        SurveyFolder itemSet = SurveyManager2.getSurveyFolder(this.user, itemId);
        sb.append(StringTable.get(512191)+commonText+StringTable.get(512202)+itemSet.getFolderName()+StringTable.get(511656)+StringTable.get(511807)+StringTable.get(512210));
        sb.append(SurveyConstants.LINE_SEPARATOR);
        
        // Each subfolder adds an opening line, an id line only when showItemIds is set, a further
        // line break and a closing line.
        if (includeGroups) {
            ArrayList arr = itemSet.getSubFolders();

            for (int i = 0; i < arr.size(); i++) {
                ListItem item = (ListItem)arr.get(i);
                String Id = item.getListItemId()+"";
                sb.append(StringTable.get(511638)+Id+StringTable.get(397343)+commonText+StringTable.get(397191)+item.getListItemName()+StringTable.get(511656)+StringTable.get(439519)+StringTable.get(511665));
                sb.append(SurveyConstants.LINE_SEPARATOR);
                if (showItemIds) {
                    sb.append(StringTable.get(511704)+Id+StringTable.get(511726));
                }
                sb.append(SurveyConstants.LINE_SEPARATOR);
                sb.append(StringTable.get(511751)+Id+StringTable.get(511768));
                sb.append(SurveyConstants.LINE_SEPARATOR);
            }
        }
        // Surveys are always listed here; includeSubItems only adds the extra id line inside each
        // survey block.
        ArrayList arr = itemSet.getSurveys();
	for (int i = 0; i < arr.size(); i++) {
		ListItem item = (ListItem)arr.get(i);
                String Id = item.getListItemId()+"";
                sb.append(StringTable.get(511794)+Id+StringTable.get(397343)+commonText+StringTable.get(397191)+item.getListItemName()+StringTable.get(511656)+StringTable.get(511807)+StringTable.get(511665));
                sb.append(SurveyConstants.LINE_SEPARATOR);
                if (includeSubItems) {
                    sb.append(StringTable.get(511850)+Id+StringTable.get(511726));
                }
                sb.append(SurveyConstants.LINE_SEPARATOR);
                sb.append(StringTable.get(511872)+Id+StringTable.get(511768));
                sb.append(SurveyConstants.LINE_SEPARATOR);
        }

        sb.append(StringTable.get(512220));
        sb.append(SurveyConstants.LINE_SEPARATOR);
        sb.append(StringTable.get(512250));
        sb.append(SurveyConstants.LINE_SEPARATOR);
        sb.append(StringTable.get(512092));
        sb.append(SurveyConstants.LINE_SEPARATOR);

        return sb.toString();
    }

    /**
     * Writes a header that embeds the raw selection, then the lines for the parsed kind, then a
     * two-fragment footer. The last fragment, 512092, also ends the full export.
     */
    private String buildSelectionExport() throws CodedException {
        StringBuffer sb = new StringBuffer();
        sb.append(StringTable.get(511572)+SurveyConstants.LINE_SEPARATOR);
        sb.append(StringTable.get(511581)+SurveyConstants.LINE_SEPARATOR);

        sb.append(StringTable.get(511597)+selection+StringTable.get(397259)+SurveyConstants.LINE_SEPARATOR);
        sb.append(StringTable.get(511607)+SurveyConstants.LINE_SEPARATOR);

        // Loads the folder named by selectionId; its subfolders are always listed, and its surveys
        // only when includeGroups is set.
        if (kind==KIND_ITEMS) {
            SurveyFolder itemSet = SurveyManager2.getSurveyFolder(this.user, selectionId);
            ArrayList arr = itemSet.getSubFolders();
    	    for (int i = 0; i < arr.size(); i++) {
                ListItem item = (ListItem)arr.get(i);
                // Each item line carries its own id and, between two copies of fragment 511651,
                // the selection text, tying the item back to the parent it was exported from.
                sb.append(StringTable.get(511638) + item.getListItemId() + StringTable.get(511651) + selection + StringTable.get(511651) + item.getListItemName() + StringTable.get(511656)+ StringTable.get(439519) + StringTable.get(511665));
                sb.append(SurveyConstants.LINE_SEPARATOR);
                if (showItemIds) {
                    // Unlike the full export, no line break follows the id line before the closing
                    // line.
                    sb.append(StringTable.get(511704) + item.getListItemId() + StringTable.get(511726));
                }
                sb.append(StringTable.get(511751) + item.getListItemId() + StringTable.get(511768));
                sb.append(SurveyConstants.LINE_SEPARATOR);
            }

            if (includeGroups) {
                ArrayList surveys = itemSet.getSurveys();
                for (int i = 0; i < surveys.size(); i++) {
                    ListItem item = (ListItem)surveys.get(i);
                    sb.append(StringTable.get(511794) + item.getListItemId() + StringTable.get(511651) + selection + StringTable.get(511651) + item.getListItemName() + StringTable.get(511656)+StringTable.get(511807) + StringTable.get(511665));
                    sb.append(SurveyConstants.LINE_SEPARATOR);
                    if (includeSubItems) {
                        sb.append(StringTable.get(511850) + item.getListItemId() + StringTable.get(511726));
                    }
                    sb.append(StringTable.get(511872) + item.getListItemId() + StringTable.get(511768));
                    sb.append(SurveyConstants.LINE_SEPARATOR);
                }
            }
        }
    	
        if (kind==KIND_REPORTS) {
            // Without includeTeams a reports-kind export contains only its header and footer; with
            // it, the survey named by selectionId is loaded and each entry of its report list
            // becomes a block.
            if (includeTeams) {
                SurveyProxy survey = SurveyManager2.getSurvey(this.user, selectionId);
                ArrayList arr = ReportManager.getReportList(this.user, survey);
                for (int i = 0; i < arr.size(); i++) {
                    ListItem item = (ListItem)arr.get(i);
                    sb.append(StringTable.get(511889)+ item.getListItemId() + StringTable.get(511651) + selection +StringTable.get(511651) + item.getListItemName() + StringTable.get(511656)+StringTable.get(497742) + StringTable.get(511665));
                    sb.append(SurveyConstants.LINE_SEPARATOR);
                    if (showTeamIds) {
                    sb.append(StringTable.get(511902)+ item.getListItemId() + StringTable.get(511726));
                    }
                    sb.append(StringTable.get(511924)+ item.getListItemId() + StringTable.get(511768));
                    sb.append(SurveyConstants.LINE_SEPARATOR);
                 }
            }
        }    	
        
        if (kind==KIND_SURVEY) {
            String t1=Utilities.getText(StringTable.get(407921),surveyTitle);
            String t2=Utilities.getText(StringTable.get(408001),surveyTitle);
            String t3=Utilities.getText(StringTable.get(408056),surveyTitle);
            String t4=Utilities.getText(StringTable.get(408135),surveyTitle);
            // These eight appends add no LINE_SEPARATOR of their own, so any line breaks must come
            // from the fragments.
            sb.append(StringTable.get(511941)+selection+StringTable.get(511651) + selection + StringTable.get(511651) + t1           + StringTable.get(511656) + StringTable.get(407960)   + StringTable.get(511954));
            sb.append(StringTable.get(511965)+selection   +StringTable.get(511651) + selection + StringTable.get(511651) + t2           + StringTable.get(511656) + StringTable.get(408016)   + StringTable.get(511954));
            sb.append(StringTable.get(511978)+selection   +StringTable.get(511651) + selection + StringTable.get(511651) + t3           + StringTable.get(511656) + StringTable.get(408075)   + StringTable.get(511954));
            sb.append(StringTable.get(511991)+selection   +StringTable.get(511651) + selection + StringTable.get(511651) + t4           + StringTable.get(511656) + StringTable.get(408151)   + StringTable.get(511954));
            sb.append(StringTable.get(512004)+selection +StringTable.get(511726));
            sb.append(StringTable.get(512026)+selection   +StringTable.get(511726));
            sb.append(StringTable.get(512048)+selection   +StringTable.get(511726));
            sb.append(StringTable.get(512070)+selection   +StringTable.get(511726));
        }

        sb.append(StringTable.get(398964)+SurveyConstants.LINE_SEPARATOR);
        sb.append(StringTable.get(512092)+SurveyConstants.LINE_SEPARATOR);
        
        return sb.toString();
    }

    public boolean getIncludeSubItems() {
        return includeSubItems;
    }

    public boolean getShowItemIds() {
        return showItemIds;
    }

    public void setIncludeSubItems(boolean b) {
        includeSubItems = b;
    }

    public void setShowItemIds(boolean b) {
        showItemIds = b;
    }

    public boolean getShowTeamIds() {
        return showTeamIds;
    }

    public void setShowTeamIds(boolean b) {
        showTeamIds = b;
    }

    public boolean getIncludeTeams() {
        return includeTeams;
    }

    public boolean getIncludeGroups() {
        return includeGroups;
    }

    public void setIncludeTeams(boolean b) {
        includeTeams = b;
    }

    public void setIncludeGroups(boolean b) {
        includeGroups = b;
    }

    public String getSelection() {
        return selection;
    }

    /**
     * The new text is not re-parsed, so kind and selectionId keep the values taken from the
     * selection given at construction.
     */
    public void setSelection(String string) {
        selection = string;
    }

    public long getSelectionId() {
        return selectionId;
    }   

    /**
     * Replaces the parsed id without changing kind, so a later buildExport looks up this id under
     * the original kind.
     */
    public void setSelectionId(long selectionId) {
        this.selectionId = selectionId;
    }   
}
