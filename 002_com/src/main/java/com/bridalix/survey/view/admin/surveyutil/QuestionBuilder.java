/*
 * Turns an admin question form into a configured survey Question, building or updating its
 * validators along the way. buildQuestion asks the survey for a question of a numeric type code
 * chosen from the form flags, and hands it to a type-specific builder. That builder copies type
 * fields and rebuilds that type's validators. Validator plugins are then synced from the raw
 * request, and the text, free-text and advanced settings shared by all types are copied last. Each
 * rebuilt rule is first removed by its (type, valtype) pair and then re-added if the form enables
 * it, so saving twice does not duplicate rules. Two static Class fields cache the plugin interface
 * classes, loaded on first use.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.CountValidationRule;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.business.DropdownCountRule;
import com.bridalix.survey.business.DropdownQuestion;
import com.bridalix.survey.business.MatrixQuestion;
import com.bridalix.survey.business.OptionQuestion;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.NumericValidationRule;
import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.QuestionValidator;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.RequiredRule;
import com.bridalix.survey.business.Survey;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.AdminRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

import strings.StringTable;

/**
 * Helper class for building a question and its validators from question form.
 */
public class QuestionBuilder
{
    /**
     * Build a question.
     * @param form QuestionForm
     * @param request actual request send to the system, used only for parsing validator plugins.
     * @param survey survey the question belongs to
     * @return Question 
     */
    public Question buildQuestion(QuestionForm form, HttpServletRequest request, Survey survey) throws Exception
    {
        // oldq is fetched by number before the type-specific lookup; later its display mode is
        // copied and its existing plugin validators are matched by class name.
        int qno=form.getQuestionNo();
        Question oldq = survey.getQuestion(qno);

        Question q = null;
        // Flags are tested in this order, so the first set flag wins: rating (code 1), multiple
        // (3), numeric (2), dropdown (5), matrix (4); otherwise code 0 is used with no
        // type-specific builder.
        if(form.getIsRating()) 
        {
            q = survey.getQuestionOfType(qno, 1); 
            applyRating(form, q);
        }
        else if(form.getIsMultiple()) 
        {
            q = survey.getQuestionOfType(qno, 3);
            buildMultipleChoice(form, q);
        }
        else if(form.getIsNumeric()) 
        {
            q = survey.getQuestionOfType(qno, 2);
            buildNumeric(form, q);
        }
        else if(form.getIsDropdown()) 
        {
            q = survey.getQuestionOfType(qno, 5);
            buildDropdown(form, q);
        }
        else if (form.getIsMatrix()) 
        {
            q = survey.getQuestionOfType(qno, 4);
            buildMatrix(form, survey, q);
        }
        else 
        {
            q = survey.getQuestionOfType(qno, 0);
        }
        // Plugins are read from request parameters rather than the form, and are applied before
        // the shared fields below are set.
        applyValidatorPlugins(request, oldq, q, survey.getSurveyId(), form.getQuestionNo());
        q.setQuestionText(form.getQuestionText());
        q.setTextBefore(form.getTextBefore());
        q.setTextAfter(form.getTextAfter());
        q.setQuestionType(form.getQuestionLayout());

        q.setFreeTextOn(form.getIsFreeTextOn());
        // The free-text sizes come from the form as strings and are parsed with 3, 50 and 255
        // passed as the defaults.
        q.setFreeTextRows(Utilities.parseInt(form.getFreeTextRows(),3));
        q.setFreeTextColumns(Utilities.parseInt(form.getFreeTextColumns(), 50));
        q.setFreeTextLabel(form.getFreeTextLabel());
        q.setFreeTextMaxLength(Utilities.parseInt(form.getFreeTextMaxLength(), 255));
        
        // advanced
        q.setDisplayMode(oldq.getDisplayMode());
        q.setAnswerRotation(form.getIsAnswerRotationOn()); 
        q.setHiddenQuestion(form.getIsHiddenQuestionOn());
        q.setQuestionId(form.getCustomId());
        // Upload type is stored as a code: 1 when free-text upload is on, 0 otherwise.
        if(form.getIsFreeTextUploadOn())
            q.setUploadType(1); 
        else
            q.setUploadType(0); 
        
        // Runs after every text field has been set, so placeholders in any of them are resolved.
        q.resolvePlaceholders(); //resolve placeholders in text fields.
        return q;
    }
    
    /**
     * Precondition: q is a QuestionRating, which buildQuestion ensures by asking for type code 1;
     * any other type makes the cast throw ClassCastException.
     */
    private void applyRating( QuestionForm form, Question q)
    {
        QuestionRating rating=(QuestionRating)q;
        rating.setMinText(form.getRatingMinText());
        rating.setMaxText(form.getRatingMaxText());
        rating.setLevelCount(form.getRatingLevel());
        String naLabel= form.getRatingNALabel();
        rating.setNALabel(naLabel);
        // N/A is switched on exactly when a label is given; a null or empty label turns it off.
        rating.setNAOn(!Utilities.isNullOrEmpty(naLabel));
 
        // The old required rule (4, 1) is dropped first, so unchecking "required" removes it and
        // checking it again does not add a second copy.
        removeValidatorByTypes(rating, 4, 1);
        if(form.getRatingReq())  
        {
            QuestionValidator val=new RequiredRule(4, 1);
            val.setErrorText(form.getRatingReqErrMsg());
            rating.addValidator(val);
        }
    }
    
    private void buildNumeric(QuestionForm form, Question q)
    {
        // Precondition: q is a QuestionNumeric (type code 2).
        QuestionNumeric numeric=(QuestionNumeric)q;
        int type=form.getNumType();
        numeric.setNumType(type);
        numeric.setPrefix(form.getNumPrefix());
        numeric.setPostfix(form.getNumPostfix());
        numeric.setFieldSize(Utilities.parseInt(form.getNumFieldSize(), 3));

        // All four numeric rule kinds are cleared: required (5), format (1), minimum (13) and
        // maximum (9). Only the ones the form enables are rebuilt below.
        removeValidatorByTypes(numeric, 1, 5);
        removeValidatorByTypes(numeric, 1, 1);
        removeValidatorByTypes(numeric, 1, 13);
        removeValidatorByTypes(numeric, 1, 9);
        NumericValidationRule validator=new NumericValidationRule(1, 1);
        validator.setErrorText(form.getNumError());
        numeric.addValidator(validator); //always add numeric validator.

        if(form.getNumReq())    
        {
            validator=new NumericValidationRule(1, 5);
            validator.setErrorText(form.getNumReqError());
            numeric.addValidator(validator);
        }
        
        if(form.getNumMinOn())  
        {
            validator=new NumericValidationRule(1, 13);
            validator.setErrorText(form.getNumMinError());
            // Number type 1 stores the bound as a long and any other type as a double. The parse
            // is given 0 as its default, so a blank minimum is stored as that default.
            if(type==1)
                validator.setLongValue(Utilities.parseLong(form.getNumMin(), 0L));
            else validator.setDoubleValue(Utilities.parseDouble(form.getNumMin(), 0.0));
            numeric.addValidator(validator);
        }
        if(form.getNumMaxOn())  
        {
            validator=new NumericValidationRule(1, 9);
            validator.setErrorText(form.getNumMaxError());
            if(type==1)
                validator.setLongValue(Utilities.parseLong(form.getNumMax(), 0L));
            else validator.setDoubleValue(Utilities.parseDouble(form.getNumMax(), 0.0));
            numeric.addValidator(validator);
        }
    }

    private void buildMultipleChoice(QuestionForm form, Question q) throws Exception
    {
        // Precondition: q is an OptionQuestion (type code 3).
        OptionQuestion mult=(OptionQuestion)q;
        mult.setMultipleOn(form.getMultOn()); 
        mult.setColumnCount(form.getMultColCount());
        ArrayList options=form.getMultOptions();
        ArrayList list=new ArrayList();
        // Loops up to the form's option count, not the list size, so that count must not exceed
        // options.size(). Empty option beans are skipped, which can make the built list shorter
        // than the count.
        for(int i=0;i<form.getMultOptCount();i++)
        {
            QuestionMultOptionBean opt=(QuestionMultOptionBean)options.get(i);
            if(opt.isEmpty()) continue;
            QuestionMultipleOption option=new QuestionMultipleOption();
            option.setOptionText(opt.getLabel());
            option.setLayout(opt.getLayout());
            option.setImage(opt.getImageUrl());
            option.setImageLayout(opt.getImageLayout());
            
            list.add(option);   
        }  
        
        if(form.getMultOtherOn())
        {
            // The "other" option is always the last non-empty option built above; its text gets
            // the suffix and it is marked as carrying a field.
            QuestionMultipleOption option=(QuestionMultipleOption)list.get(list.size()-1); //last one!
            String text=option.getOptionText();
            // The suffix is appended only when missing, so repeated saves don't stack it; the field
            // flag is set either way and the tag field is parsed from the suffixed text.
            if(text.indexOf(StringTable.get(137746)) < 0)
            {
                option.setOptionText(text+ StringTable.get(137746));
            }
            option.setHasField(true);
            option.setTagField(QuestionTagField.parseOptionText(option.getOptionText()));
        }

        // The built list replaces all previous options. The min (2) and max (3) count rules are
        // then cleared before being rebuilt.
        mult.setOptions(list);
        removeValidatorByTypes(mult, 3, 2);
        removeValidatorByTypes(mult, 3, 3);
          
        // A minimum of 0 or less means no minimum rule. For example, a min of 2 adds a
        // CountValidationRule whose long value is 2.
        if(form.getMultMin() > 0)  
        { 
            // min count 
            CountValidationRule multVal=new CountValidationRule(3, 2);
            multVal.setLongValue(form.getMultMin());
            multVal.setErrorText(form.getMultMinError());
            mult.addValidator(multVal);
        }
        // A maximum only makes sense when several choices can be picked, so it is added only with
        // multiple selection on and a value above 0.
        if(form.getMultOn() && form.getMultMax() > 0)    
        {   
            // this is only for checkboxes.
            CountValidationRule multVal=new CountValidationRule(3, 3);
            multVal.setLongValue(form.getMultMax());
            multVal.setErrorText(form.getMultMaxError());
            mult.addValidator(multVal);
        }
    }
    
    private void buildDropdown(QuestionForm form, Question q)
    {
        // Precondition: q is a DropdownQuestion (type code 5). Its existing Dropdown object is
        // updated in place, and a new one is created only when none exists.
        DropdownQuestion dropdown=(DropdownQuestion)q;
        
        Dropdown obj=dropdown.getDropdown();
        if(obj==null)
        {
            obj=new Dropdown();
            dropdown.setDropdown(obj);
        }
        obj.setSortOn(form.getDropdownSortOn());
        // The item text is passed together with the system-wide item separator, which the Dropdown
        // uses to split it into items.
        obj.setDropdownItems(form.getDropdownItems(), SystemGlobals.getItemSeparator());
        obj.setDropdownSize(form.getDropdownSize());
        obj.setMultipleOn(form.getDropdownMultipleOn());
        obj.setDropdownLabel(form.getDropdownLabel());
        
        // Clears the dropdown min (2) and max (3) count rules so the rules below replace them
        // rather than add to them.
        removeValidatorByTypes(dropdown, 7, 2);
        removeValidatorByTypes(dropdown, 7, 3);
        
        if(form.getDropdownMin() > 0)  
        { 
            // min count 
            DropdownCountRule countRule=new DropdownCountRule(7, 2);
            countRule.setLongValue(form.getDropdownMin());
            countRule.setErrorText(form.getDropdownMinError());
            dropdown.addValidator(countRule);
        }
        
        // As with checkboxes, a maximum count is kept only when multiple selection is on; a
        // single-select dropdown never gets one.
        if(form.getDropdownMultipleOn() && 
           form.getDropdownMax() > 0)    
        {   
            // max count, only when multiple selection is on
            DropdownCountRule countRule=new DropdownCountRule(7, 3);
            countRule.setLongValue(form.getDropdownMax());
            countRule.setErrorText(form.getDropdownMaxError());
            dropdown.addValidator(countRule);
        }
    }
    
    private void buildMatrix(QuestionForm form, Survey survey, Question q)
    {
        // For matrix questions only the scale type is set, to 4; no other form field is read here.
        MatrixQuestion matrix=(MatrixQuestion)q;
        matrix.setScaleType(4);
    }

    /**
     * Lazily filled caches for the two plugin validator interface classes, loaded by name through
     * loadClass by clearPlugins and syncPlugins.
     */
    static Class pluginValidatorClass;
    static Class requiredPluginValidatorClass;

    /**
     * Apply validator plugins to the question.
     * @param request request holding the enabled plugins and their parameters
     * @param oldq question holding the existing plugin validators
     * @param q question to apply the plugins to
     */
    private void applyValidatorPlugins( HttpServletRequest request, Question oldq,Question q,
                                        long surveyId, int questionNo) 
    {
        // parameter values are the class names of the enabled plugins.
        String[] plugins=request.getParameterValues(StringTable.get(429683));    
        // With no plugin parameter at all, every installed validator plugin is removed from q.
        if(plugins==null) {
            clearPlugins(q);
            return;
        }
        
        // Disabled plugins are removed first. Each enabled class then reuses the ValidatorPlugin
        // found on oldq, or gets a new one with type (8, 1) that is added to q.
        syncPlugins(q, plugins);
        for (int i = 0; i < plugins.length; i++) 
        {
            String pluginclass = plugins[i];
            String pluginprefix=Utilities.toParameterPrefix(pluginclass);
            ValidatorPlugin plugin = AdminRequestHelper.findValidatorPlugin(
                    oldq, pluginclass);
            if(plugin==null) {
                plugin=new ValidatorPlugin(8, 1, pluginclass,surveyId,questionNo);
                q.addValidator(plugin);
            }
            
            // Request parameters are merged into the existing attributes: keys in the request
            // overwrite, and keys missing from the request keep their old values.
            HashMap attrs=plugin.getAttributes();
            if(attrs==null) attrs= new HashMap();
            HashMap pvalues = AdminRequestHelper.getPluginParameters(
                    request, pluginprefix);
            attrs.putAll(pvalues); // update
            plugin.setAttributes(attrs);
        }
    }

    private void clearPlugins(Question q)
    {
        // Gets the names of both plugin validator interfaces, loading and caching each Class the
        // first time it is needed.
        String[] pluginTypes={ (pluginValidatorClass==null?(pluginValidatorClass=loadClass(StringTable.get(429557))):pluginValidatorClass).getName(), 
                               (requiredPluginValidatorClass==null?(requiredPluginValidatorClass=loadClass(StringTable.get(429616))):requiredPluginValidatorClass).getName()
        };
        // Every installed plugin implementing either interface is checked, and its validator is
        // removed from q when one is present.
        ArrayList plugins=PluginManager.getPluginsByInterface(pluginTypes);
        for(int i=0;i<plugins.size();i++){
            IPluginValidator plugin=(IPluginValidator)plugins.get(i); 
            String pclass=plugin.getClass().getName();
            ValidatorPlugin qp = AdminRequestHelper.findValidatorPlugin(
                        q, pclass);
            if(qp!=null) q.removeValidator(qp);
        }
    }
    /**
     * Removes from q the validator of each installed plugin whose class is not listed as enabled.
     * For example, with A and B installed and only A enabled, B's validator is removed and A's is
     * left alone.
     */
    private void syncPlugins(Question q, String[] enabled) {
        String[] pluginTypes={ (pluginValidatorClass==null?(pluginValidatorClass=loadClass(StringTable.get(429557))):pluginValidatorClass).getName(), 
                               (requiredPluginValidatorClass==null?(requiredPluginValidatorClass=loadClass(StringTable.get(429616))):requiredPluginValidatorClass).getName()
        };
        ArrayList plugins=PluginManager.getPluginsByInterface(pluginTypes);
        for(int i=0;i<plugins.size();i++)
        {
            IPluginValidator plugin=(IPluginValidator)plugins.get(i); 
            String pclass=plugin.getClass().getName();
            boolean disabled=true;
            for(int j=0;j<enabled.length;j++)
                if(pclass.equals(enabled[j])) { disabled=false; break; }
            
            if(disabled)
            {
                ValidatorPlugin qp = AdminRequestHelper.findValidatorPlugin(
                            q, pclass);
                if(qp!=null) q.removeValidator(qp);
            }
        }
    }

    private void removeValidatorByTypes(Question q, int type, int valtype)
    {
        // Only the first validator matching the pair is removed, so it relies on at most one
        // validator per pair.
        QuestionValidator val=q.findValidatorByTypes(type, valtype);
        if(val!=null)
        {
            q.removeValidatorById(val.getId());
        }
    }
    // Loads a class by name, turning a missing class into NoClassDefFoundError.
    static Class loadClass(java.lang.String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException ex)
        {
            // initCause returns Throwable, hence the cast; the ClassNotFoundException is kept as
            // the cause.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
        }
    }
}
