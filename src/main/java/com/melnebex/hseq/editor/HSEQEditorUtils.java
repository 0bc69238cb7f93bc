package com.melnebex.hseq.editor;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQLabel;
import com.melnebex.hseq.models.Report;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Reads the field definitions: a JSON array of forms, each {"form", "type_id", "fields"}. */
public class HSEQEditorUtils {

	private static class Form {
		int form;
		String type_id;
		ArrayList<HSEQField> fields;
	}

	/**
	 * The fields of form formIndex by db_id, and sets that form's type id on report. Empty when the
	 * JSON is empty or malformed or lacks the form.
	 */
	public static Map<String, HSEQField> getHSEQFieldMap(Report report, String json, int formIndex) {
		Map<String, HSEQField> map = new HashMap<>();
		Form[] forms;
		try {
			forms = new Gson().fromJson(json, Form[].class);
		} catch (JsonParseException e) {
			return map;
		}
		for (Form form : forms != null ? forms : new Form[0]) {
			if (form.form != formIndex) continue;
			report.setType_id(form.type_id);
			for (HSEQField field : form.fields) map.put(field.getDb_id(), field);
			break;
		}
		return map;
	}

	/** The label in the current locale's language, else the first; an empty label when there is none. */
	public static HSEQLabel getLanguageLabelByLabels(Context context, ArrayList<HSEQLabel> labels) {
		if (labels == null || labels.isEmpty()) return new HSEQLabel();
		String lang = context.getResources().getConfiguration().getLocales().get(0).getLanguage();
		for (HSEQLabel label : labels) {
			if (lang.equals(label.getLang())) return label;
		}
		return labels.get(0);
	}
}
