package com.melnebex.hseq.util;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melnebex.hseq.editor.model.HSEQField;
import com.melnebex.hseq.editor.model.HSEQOption;
import com.melnebex.hseq.models.Mails;
import com.melnebex.hseq.models.Risk;
import com.melnebex.hseq.models.SJA;
import com.roscopeco.ormdroid.Entity;

import java.util.List;

import no.melnebex.utils.AppConfiguration;
import no.melnebex.utils.SharedPreferencesHelper;

public class HSEQReportsUtils {

	/**
	 * The receiver spinner position (blank row first) of the stored receiver with this setting id,
	 * counting only receivers whose modules hold ",quick,"; defaultIndex when empty or not found.
	 */
	public static int getReceiverIndexBySettingId(String settingId, SharedPreferencesHelper sph, int defaultIndex) {
		if (settingId == null || settingId.isEmpty()) return defaultIndex;
		try {
			int position = 0;
			for (Mails mail : new Gson().fromJson(sph.getValue(SharedPreferencesHelper.EMAILS_JSON), Mails[].class)) {
				if (mail.getModules() == null || !mail.getModules().contains(",quick,")) continue;
				position++;
				if (settingId.equals(mail.getSetting_id())) return position;
			}
		} catch (RuntimeException e) {
			// no or malformed receiver list
		}
		return defaultIndex;
	}

	/**
	 * The spinner position (blank row first) of option optionId of the first field dbId in the
	 * field definitions; -1 when not found.
	 */
	public static int getIndexByDbOptionId(String dbId, String optionId, SharedPreferencesHelper sph) {
		try {
			for (JsonElement form : JsonParser.parseString(sph.getValue("HSEQEditor")).getAsJsonArray()) {
				for (JsonElement element : form.getAsJsonObject().getAsJsonArray("fields")) {
					HSEQField field = new Gson().fromJson(element, HSEQField.class);
					if (!dbId.equals(field.getDb_id())) continue;
					List<HSEQOption> options = field.getOptions();
					for (int i = 0; options != null && i < options.size(); i++) {
						if (options.get(i).getId().equals(optionId)) return i + 1;
					}
					return -1;
				}
			}
		} catch (RuntimeException e) {
			// no or malformed field definitions
		}
		return -1;
	}

	/** {"uid": ..., "sja": the SJA, "risks": its risks in sort order}. */
	public static String getSJAJson(SJA sja, Context context) {
		Gson gson = new Gson();
		JsonObject json = new JsonObject();
		json.addProperty("uid", AppConfiguration.UID);
		json.add("sja", gson.toJsonTree(sja));
		json.add("risks", gson.toJsonTree(Entity.query(Risk.class).executeOrderBySort(sja.getId())));
		return json.toString();
	}
}
