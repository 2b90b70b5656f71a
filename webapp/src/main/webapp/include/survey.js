/*
 * Functions the survey pages (HTMLSurveyServlet, HTMLSurveyUtils), the old upload popup and the
 * embedded polls call: submitting, the client checks of checkFields, ranking groups, matrix
 * formulas, uploads and the poll helpers. The page body starts hidden (op_all) under a loading
 * cover (op_loading) and is shown once the page has loaded.
 */

window.addEventListener('load', function() {
	var all = document.getElementById('op_all'), cover = document.getElementById('op_loading');
	if (all) all.style.opacity = '1';
	if (cover) cover.style.display = 'none';
});

/* ---- submitting ---- */

var surveySubmitted = false;

// The form is sent once; a second submit shows the page's doubleSubmitMessage instead.
function allowSubmit() {
	if (surveySubmitted) {
		var f = document.surveyForm;
		if (f && f.doubleSubmitMessage) alert(f.doubleSubmitMessage.value);
		return false;
	}
	surveySubmitted = true;
	return true;
}

// Inputs of a sign-up survey shown disabled (the panelist may not change them) are enabled
// before sending, so their values are sent with the rest.
function onSubmitPanelSignupSurvey() {
	var f = document.surveyForm;
	if (!f) return;
	for (var i = 0; i < f.elements.length; i++) {
		var e = f.elements[i];
		if (e.disabled && e.hasAttribute('attrname')) e.disabled = false;
	}
}

// Image buttons: their onClick has set ac (and run checkFields where the survey checks fields).
function submitForm() {
	onSubmitPanelSignupSurvey();
	if (allowSubmit()) document.surveyForm.submit();
}

/* ---- field checks: true when the field passes; an empty field passes all but the required checks ---- */

function fieldValue(f) {
	return (f && f.value != null) ? String(f.value).replace(/^\s+|\s+$/g, '') : '';
}

function isChecked(f) {
	if (!f) return false;
	if (f.length === undefined) return !!f.checked;
	for (var i = 0; i < f.length; i++) if (f[i].checked) return true;
	return false;
}

function toNumber(v) {
	return parseFloat(v.replace(',', '.'));
}

function numericChk(f, type) {
	var v = fieldValue(f);
	return v == '' || (type == 'd' ? /^[-+]?(\d+([.,]\d*)?|[.,]\d+)$/ : /^[-+]?\d+$/).test(v);
}

function numericMaxChk(f, type, max) {
	return fieldValue(f) == '' || !numericChk(f, type) || toNumber(fieldValue(f)) <= max;
}

function numericMinChk(f, type, min) {
	return fieldValue(f) == '' || !numericChk(f, type) || toNumber(fieldValue(f)) >= min;
}

function textRequiredChk(f) {
	return fieldValue(f) != '';
}

function textMaxChk(f, max) {
	return !f || f.value.length <= max;
}

function textMinChk(f, min) {
	return fieldValue(f) == '' || f.value.length >= min;
}

// As the server: an "@" after the first character and a "." at least two characters after it,
// not at the end.
function textEmailChk(f) {
	var v = fieldValue(f), at = v.indexOf('@'), dot = v.indexOf('.', at);
	return v == '' || (at > 0 && dot > at + 1 && v.length > dot + 1);
}

// The whole text must match the pattern.
function textRegExpChk(f, pattern) {
	var v = fieldValue(f);
	try { return v == '' || new RegExp('^(?:' + pattern + ')$').test(f.value); } catch (e) { return false; }
}

// The format is a date pattern such as dd.MM.yyyy; the text must have its length and a real date.
function textDateChk(f, format) {
	var v = fieldValue(f);
	if (v == '') return true;
	if (v.length != format.length) return false;
	var d = 1, m = 1, y = 2000, tokens = format.match(/(y+|M+|d+|[^yMd]+)/g), pos = 0;
	for (var i = 0; i < tokens.length; i++) {
		var t = tokens[i], part = v.substr(pos, t.length);
		pos += t.length;
		if (/^[yMd]/.test(t)) {
			if (!/^\d+$/.test(part)) return false;
			var n = parseInt(part, 10);
			if (t.charAt(0) == 'y') y = (t.length == 2) ? 2000 + n : n; else if (t.charAt(0) == 'M') m = n; else d = n;
		} else if (part != t) return false;
	}
	return m >= 1 && m <= 12 && d >= 1 && d <= new Date(y, m, 0).getDate();
}

function radioRequiredChk(f) {
	return isChecked(f);
}

function multChoiceRequiredChk(f) {
	return isChecked(f);
}

function countChoices(form, qNo, optionCount) {
	var n = 0;
	for (var i = 0; i < optionCount; i++) if (isChecked(form['q' + qNo + 'multiple_' + i])) n++;
	return (n == 0 && isChecked(form['q' + qNo + 'multiple'])) ? 1 : n;
}

function multChoiceMinChk(form, qNo, optionCount, min) {
	return countChoices(form, qNo, optionCount) >= min;
}

function multChoiceMaxChk(form, qNo, optionCount, max) {
	return countChoices(form, qNo, optionCount) <= max;
}

function countSelected(sel) {
	var n = 0;
	if (sel && sel.options) for (var i = 0; i < sel.options.length; i++) if (sel.options[i].selected && sel.options[i].value != '') n++;
	return n;
}

function dropdownRequiredChk(sel) {
	return countSelected(sel) > 0;
}

function dropdownMinChk(sel, min) {
	return countSelected(sel) >= min;
}

function dropdownMaxChk(sel, max) {
	return countSelected(sel) <= max;
}

// One choice per row: every row's radio group (name + "_" + row) of the matrix group is answered.
function matrixRating(form, name, fromRow, toRow, width) {
	for (var r = fromRow; r <= toRow; r++) if (form[name + '_' + r] && !isChecked(form[name + '_' + r])) return false;
	return true;
}

function countMatrixAnswers(form, prefix, fromCol, toCol, fromRow, toRow) {
	var n = 0;
	for (var c = fromCol; c <= toCol; c++)
		for (var r = fromRow; r <= toRow; r++) {
			var e = form[prefix + c + '_' + r];
			if (e && (e.type == 'checkbox' || e.type == 'radio' ? e.checked : fieldValue(e) != '')) n++;
		}
	return n;
}

function matrixGroupMinChk(form, prefix, fromCol, toCol, fromRow, toRow, min) {
	return countMatrixAnswers(form, prefix, fromCol, toCol, fromRow, toRow) >= min;
}

function matrixGroupMaxChk(form, prefix, fromCol, toCol, fromRow, toRow, max) {
	return countMatrixAnswers(form, prefix, fromCol, toCol, fromRow, toRow) <= max;
}

// A free text longer than its maximum is cut to it (and fails the check).
function checkFreetextLength(f, max) {
	if (f.value.length <= max) return true;
	f.value = f.value.substring(0, max);
	return false;
}

function freeTextKeyPressed(f) {
	if (f.onchange) f.onchange();
}

/* ---- ranking groups: a checked box takes its row and its column in the question's matrix ---- */

function checkRankingGroup(box, clicked) {
	if (clicked) {
		checkRankingGroups();
		return;
	}
	var cell = /^(q\d+matrix_)(\d+)_(\d+)$/, m = cell.exec(box.name), all = document.querySelectorAll('input.ranking');
	if (!m) return;
	for (var i = 0; i < all.length; i++) {
		var o = cell.exec(all[i].name);
		if (all[i] != box && o && o[1] == m[1] && (o[2] == m[2] || o[3] == m[3])) {
			all[i].disabled = true;
			var td = all[i].closest('td');
			if (td) td.className += ' disabledCell';
		}
	}
}

/* ---- matrix formulas: a formula cell (q<n>cell<col>_<row>) shows its value from the other cells ---- */

function columnIndex(letters) {
	var n = 0;
	for (var i = 0; i < letters.length; i++) n = n * 26 + letters.toUpperCase().charCodeAt(i) - 64;
	return n - 1;
}

function matrixCellValue(qNo, col, row) {
	var e = document.surveyForm['q' + qNo + 'matrix_' + col + '_' + row], v = e ? toNumber(fieldValue(e)) : NaN;
	return isNaN(v) ? 0 : v;
}

// References are A1 (this question) or Q2!A1; SUM(A1:B2) and AVG(A1:B2) take an area.
function evaluateFormula(qNo, formula) {
	var ref = '(?:[qQ](\\d+)!)?([a-zA-Z]+)(\\d+)';
	var text = formula.replace(new RegExp('(SUM|AVG)\\(' + ref + ':' + ref + '\\)', 'gi'), function(all, f, q1, c1, r1, q2, c2, r2) {
		var q = q1 || qNo, sum = 0, n = 0;
		for (var c = columnIndex(c1); c <= columnIndex(c2); c++)
			for (var r = +r1; r <= +r2; r++) { sum += matrixCellValue(q, c, r - 1); n++; }
		return '(' + (f.toUpperCase() == 'AVG' && n ? sum / n : sum) + ')';
	});
	text = text.replace(new RegExp(ref, 'g'), function(all, q, c, r) {
		return '(' + matrixCellValue(q || qNo, columnIndex(c), r - 1) + ')';
	});
	if (!/^[\d\s.+\-*\/()eE]*$/.test(text)) return '';
	try { var v = Function('return (' + text + ');')(); return isFinite(v) ? Math.round(v * 1e6) / 1e6 : ''; } catch (e) { return ''; }
}

function updateMatrixFormulas() {
	for (var pass = 0; pass < 3; pass++)
		for (var q = 0; q < matrixSummationInfo.length; q++) {
			var columns = matrixSummationInfo[q] ? matrixSummationInfo[q].matrix.columns : [];
			for (var c = 0; c < columns.length; c++)
				for (var r = 0; r < columns[c].length; r++)
					if (columns[c][r] && columns[c][r].formula) {
						var e = document.getElementById('q' + (q + 1) + 'cell' + c + '_' + r);
						if (e) e.value = evaluateFormula(q + 1, columns[c][r].formula);
					}
		}
}

function addMatrixSummationHandlers() {
	if (typeof matrixSummationInfo == 'undefined' || !document.surveyForm) return;
	var elements = document.surveyForm.elements;
	for (var i = 0; i < elements.length; i++)
		if (/^q\d+matrix_\d+_\d+$/.test(elements[i].name)) elements[i].addEventListener('input', updateMatrixFormulas);
	updateMatrixFormulas();
}

/* ---- file questions of the old upload popup (rupload) ---- */

// The popup checks the respondent by the verifier of the respondent id and the ticket, which the
// server writes into the en field.
function uploadFile(baseUrl, form, formRef, fieldName) {
	var get = function(n) { return form.elements[n] ? form.elements[n].value : ''; };
	var r = get('r'), ticket = get('ticket');
	window.open(baseUrl + '/rupload?action=selectImage&sId=' + encodeURIComponent(get('s')) + '&rId=' + r +
		'&en=' + encodeURIComponent(get('en')) + '&ticket=' + encodeURIComponent(ticket) + '&fn=' + encodeURIComponent(form.name) +
		'&tan=' + encodeURIComponent(fieldName) + '&lang=' + encodeURIComponent(get('lang')),
		'rupload', 'width=460,height=300,scrollbars=yes,resizable=yes');
}

/* ---- embedded polls ---- */

function openPollResultPopup(url) {
	window.open(url, 'pollResult', 'width=500,height=400,scrollbars=yes,resizable=yes');
}

function reloadSurveyWindow() {
	window.location.reload();
}

function isNetscape4() {
	return navigator.appName == 'Netscape' && parseInt(navigator.appVersion, 10) == 4;
}

var OPS_JSONscriptCounter = 0;

// A JSONP request: the answer calls the callback named in the URL, then removes its script tag.
function OPS_JSONscriptRequest(url) {
	this.scriptId = 'OPS_JSONscript' + (++OPS_JSONscriptCounter);
	this.url = url + '&scriptId=' + this.scriptId + '&noCache=' + new Date().getTime();
}

OPS_JSONscriptRequest.prototype.buildScriptTag = function() {
	this.scriptObj = document.createElement('script');
	this.scriptObj.src = this.url;
	this.scriptObj.id = this.scriptId;
};

OPS_JSONscriptRequest.prototype.addScriptTag = function() {
	document.getElementsByTagName('head')[0].appendChild(this.scriptObj);
};

function OPS_JSONremoveCallerScript(scriptId) {
	var s = document.getElementById(scriptId);
	if (s) s.parentNode.removeChild(s);
}
