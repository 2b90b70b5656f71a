/*
 * Turns a submitted question edit form into a survey question object. buildQuestion reads the
 * form's type flags, asks the SurveyProxy to change the question at the form's index to the
 * matching type, and fills the type-specific settings through one of the apply helpers. It then
 * applies plugin validators from the request and sets the shared text, free-text, upload and
 * visibility fields. Each helper first uses refreshValidation to remove the question's validator
 * for each (field type, validator type) pair it manages. It then re-adds only the validators the
 * form enables, so a save replaces the earlier ones rather than adding to them. The processor
 * holds no state, and the proxy, form and request are passed in on each call.
 */
package com.bridalix.survey.view.admin.surveyutil;

import com.bridalix.survey.business.Question;
import com.bridalix.survey.business.QuestionTagField;
import com.bridalix.survey.business.SystemGlobals;
import com.bridalix.survey.business.QuestionDropdown;
import com.bridalix.survey.business.QuestionMatrix;
import com.bridalix.survey.business.QuestionMultiple;
import com.bridalix.survey.business.QuestionMultipleOption;
import com.bridalix.survey.business.QuestionNumeric;
import com.bridalix.survey.business.QuestionRating;
import com.bridalix.survey.business.SurveyProxy;
import com.bridalix.survey.business.Validator;
import com.bridalix.survey.business.ValidatorDropdown;
import com.bridalix.survey.business.ValidatorMultiple;
import com.bridalix.survey.business.ValidatorNumeric;
import com.bridalix.survey.business.ValidatorPlugin;
import com.bridalix.survey.business.ValidatorRating;
import com.bridalix.survey.business.ValidatorText;
import com.bridalix.survey.business.Dropdown;
import com.bridalix.survey.plugin.PluginManager;
import com.bridalix.survey.plugin.interfaces.IPluginRequiredValidator;
import com.bridalix.survey.plugin.interfaces.IPluginValidator;
import com.bridalix.survey.util.Utilities;
import com.bridalix.survey.view.admin.ActionUtil;
import com.bridalix.survey.view.util.Util;

import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Превращает {@link QuestionForm} в {@link Question}.
 *
 * Методы не имеют состояния; все нужные объекты передаются параметрами.
 */
public class QuestionFormProcessor {

    /**
     * Собрать {@link Question} из {@link QuestionForm}; тип вопроса
     * выбирается по флагам формы (isRating, isMultiple, ...).
     */
    public Question buildQuestion(QuestionForm qf, HttpServletRequest request, SurveyProxy sp) {
        int idx = qf.getQuestionNo();
        // The question is read before changeQuestionType runs. It later supplies the weight and
        // any plugin validators that already exist.
        Question qfound = sp.getQuestionAt(idx);
        Question qnew = null;
        // The flags are tested in a fixed order: rating, multiple, numeric, dropdown, matrix. The
        // first true flag wins, with type codes 1, 3, 2, 5 and 4, and 0 when none is set. For
        // example, a form with both isRating and isMultiple set becomes a rating question.
        if (qf.getIsRating()) {
            qnew = sp.changeQuestionType(idx, 1);
            applyRatingForm(qf, qnew);
        } else if (qf.getIsMultiple()) {
            qnew = sp.changeQuestionType(idx, 3);
            applyMultipleForm(qf, qnew);
            // This setting is stored on the survey proxy, not on the question, and is written only
            // for multiple-choice questions.
            sp.setAttributeRaw("hideFilteredOptions", qf.getMultHideFilteredOptions());
        } else if (qf.getIsNumeric()) {
            qnew = sp.changeQuestionType(idx, 2);
            applyNumericForm(qf, qnew);
        } else if (qf.getIsDropdown()) {
            qnew = sp.changeQuestionType(idx, 5);
            applyDropdownForm(qf, qnew);
        } else if (qf.getIsMatrix()) {
            qnew = sp.changeQuestionType(idx, 4);
            applyMatrixForm(qf, sp, qnew);
        } else {
            // position 0: текст по умолчанию
            qnew = sp.changeQuestionType(idx, 0);
        }

        // Plugin validators are handled before the common fields. The old question is passed so
        // that plugin validators already configured on it are reused instead of recreated.
        applyValidators(request, qfound, qnew, sp.getSurveyId(), qf.getQuestionNo());

        // Only the question text and the upload instructions pass through sanitizeXSSifEnabled.
        // The text before and after is stored as submitted.
        qnew.setQuestionText(Util.sanitizeXSSifEnabled(qf.getQuestionText(), true));
        qnew.setTextBefore(qf.getTextBefore());
        qnew.setTextAfter(qf.getTextAfter());
        qnew.setQuestionLayout(qf.getQuestionLayout());

        // free text set
        qnew.setFreeTextOn(qf.getIsFreeTextOn());
        // The second argument of toInt is the fallback, so the defaults are 3 rows, 50 columns and
        // a maximum length of 255.
        qnew.setFreeTextRows(Utilities.toInt(qf.getFreeTextRows(), 3));
        qnew.setFreeTextColumns(Utilities.toInt(qf.getFreeTextColumns(), 50));
        qnew.setFreeTextLabel(qf.getFreeTextLabel());
        qnew.setFreeTextMaxLength(Utilities.toInt(qf.getFreeTextMaxLength(), 255));
        qnew.setFreeTextDataVar(qf.getFreeTextDataVar());

        // The free-text length validator (2, 5) is always removed first. Turning off the
        // maximum-length option therefore leaves no stale validator behind.
        refreshValidation(qnew, 2, 5);

        // If free text enabled with a maximum length, add validator
        if (qf.getIsFreeTextOn() && qf.getFreeTextMaxOn()) {
            String max = qf.getFreeTextMaxLength();
            // The raw form string decides whether a validator is added, but its limit comes from
            // the value already converted above. For example, "100" adds a validator with 100,
            // while a blank value or "0" adds none.
            if (!Utilities.isNullOrEmpty(max) && Utilities.toInt(max.trim(), 0) > 0) {
                Validator v = new ValidatorText(2, 5);
                v.setLongValue1(qnew.getFreeTextMaxLength());
                v.setErrorMessage(qf.getFreeTextMaxError());
                qnew.addValidator(v);
            }
        }
        qnew.setUploadTypes(qf.getUploadTypes());
        qnew.setUploadFileCountLimit(Utilities.toInt(qf.getUploadFileCountLimit(), 1), true);
        qnew.setUploadFileInstructions(Util.sanitizeXSSifEnabled(qf.getUploadFileInstructions(), false), true);
        // The weight is not part of the form, so it is copied from the question as it was before
        // the type change.
        qnew.setWeight(qfound.getWeight());
        qnew.setAnswerRotation(qf.getIsAnswerRotationOn());
        qnew.setHiddenQuestion(qf.getIsHiddenQuestionOn());
        qnew.setCustomId(qf.getCustomId());

        // The upload type is 1 when free-text upload is enabled, otherwise 0.
        int uploadType;
        if (qf.getIsFreeTextUploadOn()) {
            uploadType = 1;
        } else {
            uploadType = 0;
        }

        qnew.setUploadType(uploadType);

        // Синхронизируем поля-теги с текстом вопроса.
        qnew.syncTagFieldsFromText();

        return qnew;
    }

    private void applyRatingForm(QuestionForm qf, Question qnew) {
        // The cast relies on changeQuestionType(idx, 1) returning a rating question. The other
        // apply helpers rely on the same pairing for their own types.
        QuestionRating qr = (QuestionRating) qnew;
        qr.setMinText(qf.getRatingMinText());
        qr.setMaxText(qf.getRatingMaxText());
        qr.setRatingStartLevel(qf.getRatingStartLevel());
        qr.setRatingLevel(qf.getRatingLevel());
        String ratingNa = qf.getRatingNALabel();
        qr.setNALabel(ratingNa);
        qr.setDataVar(qf.getRatingDataVar());
        // The N/A choice is shown only when a non-empty N/A label was entered.
        qr.setShowNA(!Utilities.isNullOrEmpty(ratingNa));
        qr.setRatingLabels(qf.getRatingLabels());

        // The required-rating validator (4, 1) is cleared first and then re-added only when the
        // form marks the question as required.
        refreshValidation(qr, 4, 1);
        if (qf.getRatingReq()) {
            Validator v = new ValidatorRating(4, 1);
            v.setErrorMessage(qf.getRatingReqErrMsg());
            qr.addValidator(v);
        }
    }

    private void applyNumericForm(QuestionForm qf, Question qnew) {
        QuestionNumeric qn = (QuestionNumeric) qnew;
        // With numeric type 1, the min and max limits below are stored as longs. Every other type
        // stores them as doubles.
        int numType = qf.getNumType();
        qn.setNumericType(numType);
        qn.setPrefixLabel(qf.getNumPrefix());
        qn.setPostfixLabel(qf.getNumPostfix());
        qn.setFieldSize(Utilities.toInt(qf.getNumFieldSize(), 3));
        qn.setDataVar(qf.getNumDataVar());

        // All four numeric validators this method manages are cleared before any of them are added
        // again.
        refreshValidation(qn, 1, 5);
        refreshValidation(qn, 1, 1);
        refreshValidation(qn, 1, 13);
        refreshValidation(qn, 1, 9);

        // The format validator (1, 1) is added on every save, whatever the other flags are.
        Validator v = new ValidatorNumeric(1, 1);
        v.setErrorMessage(qf.getNumError());
        qn.addValidator(v);

        if (qf.getNumReq()) {
            v = new ValidatorNumeric(1, 5);
            v.setErrorMessage(qf.getNumReqError());
            qn.addValidator(v);
        }

        // Minimum validator
        if (qf.getNumMinOn()) {
            v = new ValidatorNumeric(1, 13);
            v.setErrorMessage(qf.getNumMinError());
            // For example, with type 1 a minimum of "5" is stored as longValue1 5, and with
            // another type "2.5" is stored as doubleValue1 2.5. An unparseable value falls back to
            // 0.
            if (numType == 1) {
                v.setLongValue1(Utilities.toLong(qf.getNumMin(), 0L));
            } else {
                v.setDoubleValue1(Utilities.toDouble(qf.getNumMin(), 0.0));
            }
            qn.addValidator(v);
        }

        // Maximum validator
        if (qf.getNumMaxOn()) {
            v = new ValidatorNumeric(1, 9);
            v.setErrorMessage(qf.getNumMaxError());
            if (numType == 1) {
                v.setLongValue1(Utilities.toLong(qf.getNumMax(), 0L));
            } else {
                v.setDoubleValue1(Utilities.toDouble(qf.getNumMax(), 0.0));
            }
            qn.addValidator(v);
        }
    }

    private void applyMultipleForm(QuestionForm qf, Question qnew) {
        QuestionMultiple qm = (QuestionMultiple) qnew;
        qm.setMultipleOn(qf.getMultOn());
        qm.setColumnCount(qf.getMultColCount());
        qm.setAttribute("multChoiceFilterData", qf.getMultChoiceFilterData());
        qm.setExtraText(qf.getMultOtherDataVar());

        ArrayList<QuestionMultOptionBean> bs = qf.getMultOptions();
        ArrayList<QuestionMultipleOption> qms = new ArrayList<QuestionMultipleOption>();
        // The loop runs to getMultOptCount, so the bean list must hold at least that many entries.
        // Empty options are skipped, which means stored option positions can be lower than their
        // form positions.
        for (int i = 0; i < qf.getMultOptCount(); i++) {
            QuestionMultOptionBean qtob = bs.get(i);
            if (qtob.isEmpty()) {
                continue;  // Don't store empty options
            }
            QuestionMultipleOption qmo = new QuestionMultipleOption();
            qmo.setText(qtob.getLabel());
            qmo.setDataVar(qtob.getDataVar());
            qmo.setLayout(qtob.getLayout());
            qmo.setImage(qtob.getImageUrl());
            qmo.setImageLayout(qtob.getImageLayout());
            qms.add(qmo);
        }
        // The "other" field is added to the last stored option. The marker is appended only if
        // absent, so saving again does not add it twice; the field flag and tag field are set
        // either way.
        if (qf.getMultOtherOn() && !qms.isEmpty()) {
            QuestionMultipleOption qmo = qms.get(qms.size() - 1);
            String txt = qmo.getText();
            if (txt.indexOf("<<#TXT10#>>") < 0) {
                qmo.setText(txt + "<<#TXT10#>>");
            }
            qmo.setHasField(true);
            qmo.setTagField(QuestionTagField.parse(qmo.getText()));
        }
        qm.setOptions(qms);

        // The minimum (3, 2) and maximum (3, 3) choice validators are cleared first. The minimum
        // is re-added whenever it is positive, and the maximum only in checkbox mode.
        refreshValidation(qm, 3, 2);
        refreshValidation(qm, 3, 3);
        if (qf.getMultMin() > 0L) {
            Validator v = new ValidatorMultiple(3, 2);
            v.setLongValue1(qf.getMultMin());
            v.setErrorMessage(qf.getMultMinError());
            qm.addValidator(v);
        }
        // Maximum choices validator (Only applies to checkboxes)
        if (qf.getMultOn() && qf.getMultMax() > 0L) {
            Validator v = new ValidatorMultiple(3, 3);
            v.setLongValue1(qf.getMultMax());
            v.setErrorMessage(qf.getMultMaxError());
            qm.addValidator(v);
        }
    }

    private void applyDropdownForm(QuestionForm qf, Question qnew) {
        QuestionDropdown qd = (QuestionDropdown) qnew;
        Dropdown dd = qd.getDropdown();
        // A dropdown question without a Dropdown object gets a new one, so the setters below
        // always have a target.
        if (dd == null) {
            dd = new Dropdown();
            qd.setDropdown(dd);
        }
        dd.setSortOn(qf.getDropdownSortOn());
        // The items arrive as a single text and are split using the system-wide field separator.
        dd.setItemsFromText(qf.getDropdownItems(), SystemGlobals.getFieldSeparator());
        dd.setDropdownSize(qf.getDropdownSize());
        dd.setMultipleOn(qf.getDropdownMultipleOn());
        dd.setDropdownLabel(qf.getDropdownLabel());
        dd.setDropdownDataVars(qf.getDropdownDataVars());

        // Validators
        refreshValidation(qd, 7, 2);
        refreshValidation(qd, 7, 3);
        // The minimum validator is added when positive. The maximum is added only when multiple
        // selection is on and the maximum is positive, mirroring the multiple-choice rules.
        if (qf.getDropdownMin() > 0) {
            Validator v = new ValidatorDropdown(7, 2);
            v.setLongValue1(qf.getDropdownMin());
            v.setErrorMessage(qf.getDropdownMinError());
            qd.addValidator(v);
        }
        if (qf.getDropdownMultipleOn() && qf.getDropdownMax() > 0) {
            Validator v = new ValidatorDropdown(7, 3);
            v.setLongValue1(qf.getDropdownMax());
            v.setErrorMessage(qf.getDropdownMaxError());
            qd.addValidator(v);
        }
    }

    /**
     * Помечает вопрос как матричный (тип 4).
     */
    private void applyMatrixForm(QuestionForm qf, SurveyProxy sp, Question qnew) {
        // Only the type code 4 is set here. The form and proxy supply no other matrix settings in
        // this method.
        QuestionMatrix qx = (QuestionMatrix) qnew;
        qx.setQuestionType(4);
    }

    /**
     * Прикрепить/обновить validator-плагины из запроса. Если в форме не
     * вернулось список значений — удалить у вопроса валидаторы всех
     * установленных плагинов.
     */
    private void applyValidators(HttpServletRequest request, Question qOld, Question qNew,
            long surveyId, int questionIndex) {
        // The value is null when no validatorPlugin parameter was submitted. In that case the
        // validators of every installed plugin are removed and nothing is attached.
        String[] values = request.getParameterValues("validatorPlugin");
        if (values == null) {
            attachAllValidators(qNew);
            return;
        }
        // Validators of plugins that are installed but not selected are removed first. Each
        // selected value is then configured.
        attachSelectedValidators(qNew, values);

        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            String prefix = Utilities.toParamPrefix(value);

            ValidatorPlugin vp = ActionUtil.findValidatorPlugin(qOld, value);
            if (vp == null) {
                // When the old question has no validator for this plugin, a new one (8, 1) is
                // created, keyed by the submitted class name, survey id and question index.
                vp = new ValidatorPlugin(8, 1, value, surveyId, questionIndex);
                qNew.addValidator(vp);
            }
            HashMap attr = vp.getAttributes();
            if (attr == null) {
                attr = new HashMap();
            }
            // Request parameters carrying this plugin's prefix are merged over any existing
            // attributes, and a key that is already present is overwritten. The error message
            // comes from the errorMessage parameter.
            HashMap<String,String> attr2 = ActionUtil.getRequestParamsWithPrefix(request, prefix);
            attr.putAll(attr2);
            vp.setAttributes(attr);
            vp.setErrorMessage(attr2.get("errorMessage"));
        }
    }

    private void attachAllValidators(Question qNew) {
        // Plugins are looked up by either validator interface. Each one is then cast to
        // IPluginValidator, so a plugin found only through IPluginRequiredValidator must also
        // implement IPluginValidator.
        ArrayList at = PluginManager.getPluginsByInterface(new String[] {
                IPluginValidator.class.getName(),
                IPluginRequiredValidator.class.getName() });
        for (int i = 0; i < at.size(); i++) {
            IPluginValidator plugin = (IPluginValidator) at.get(i);
            ValidatorPlugin vp = ActionUtil.findValidatorPlugin(qNew, plugin.getClass().getName());
            if (vp != null) {
                qNew.removeValidator(vp);
            }
        }
    }

    private void attachSelectedValidators(Question qNew, String[] values) {
        ArrayList at = PluginManager.getPluginsByInterface(new String[] {
                IPluginValidator.class.getName(),
                IPluginRequiredValidator.class.getName() });
        for (int i = 0; i < at.size(); i++) {
            IPluginValidator plugin = (IPluginValidator) at.get(i);
            String pluginName = plugin.getClass().getName();
            // The flag is true when the plugin's class name is among the selected values. For
            // example, with plugins A and B installed and values [A], only B's validator is
            // removed.
            boolean removed = false;
            for (int j = 0; j < values.length; j++) {
                if (pluginName.equals(values[j])) {
                    removed = true;
                    break;
                }
            }
            if (!removed) {
                ValidatorPlugin vp = ActionUtil.findValidatorPlugin(qNew, pluginName);
                if (vp != null) {
                    qNew.removeValidator(vp);
                }
            }
        }
    }

    private void refreshValidation(Question qNew, int fieldType, int validatorType) {
        // Only the first validator matching the pair is looked up and removed by its id. The call
        // does nothing when the question has no such validator.
        Validator vOld = qNew.getValidatorByTypes(fieldType, validatorType);
        if (vOld != null) {
            qNew.removeValidatorById(vOld.getValidatorId());
        }
    }
}
