/*
 * Edits one SJA risk. onCreate binds the seven inputs, then either fills them from a passed Risk
 * or builds a new Risk with the given pid and sort and shows a heading. Save copies every input
 * back into the risk, stores it, and finishes with RESULT_OK. Back finishes without setting a
 * result. Radio groups map to the Risk's int codes by button position.
 */
package com.melnebex.hseq.sja;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.melnebex.hseq.models.Risk;

import no.melnebex.hseq.trollheim.R;

/**
 * Edits one risk (subtask) of an SJA. In: either extra "risk" (an existing Risk) or, for a new one,
 * extras "pid" and "sort" (ints) plus "date" and "mainTask" shown as a heading. Save stores the risk
 * and returns RESULT_OK.
 */
public class SJASubTaskActivity extends Activity {
	private Risk risk;
	private EditText subtask, desc, actions, responsible;
	private RadioGroup riskValue, performed, newRiskValue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sja_subtask);
		subtask = findViewById(R.id.subtaskName);
		desc = findViewById(R.id.subtaskDesc);
		actions = findViewById(R.id.subtaskActions);
		responsible = findViewById(R.id.subtaskResponsible);
		riskValue = findViewById(R.id.subtaskRiskValue);
		performed = findViewById(R.id.subtaskPerformed);
		newRiskValue = findViewById(R.id.subtaskNewRiskValue);

		risk = (Risk) getIntent().getSerializableExtra("risk");
		if (risk != null) {
			// Marks the passed risk as not transient, so save() treats it as an already stored
			// row.
			risk.setTransient(false);
			subtask.setText(risk.getSubtask());
			desc.setText(risk.getDesc());
			actions.setText(risk.getWhichActions());
			responsible.setText(risk.getAttr1());
			check(riskValue, risk.getRiskValue());
			check(performed, risk.getActionPerformed());
			check(newRiskValue, risk.getNewRiskValue());
		} else {
			risk = new Risk();
			risk.setPid(getIntent().getIntExtra("pid", 0));
			// When the extras are absent, pid defaults to 0 and sort to 1.
			risk.setSort(getIntent().getIntExtra("sort", 1));
			String date = getIntent().getStringExtra("date"), mainTask = getIntent().getStringExtra("mainTask");
			TextView heading = findViewById(R.id.subtaskHeading);
			// With date D and main task M the heading reads "D – M". With only one of them set,
			// that one is shown alone.
			heading.setText(TextUtils.isEmpty(date) ? mainTask : TextUtils.isEmpty(mainTask) ? date : date + " – " + mainTask);
			// The heading is hidden when both extras are empty.
			heading.setVisibility(TextUtils.isEmpty(heading.getText()) ? View.GONE : View.VISIBLE);
		}

		findViewById(R.id.subtaskBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.subtaskSave).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});
	}

	private void save() {
		// Every field is overwritten, including actions and the new value for a green risk, so
		// isFinished sees exactly what the form holds.
		risk.setSubtask(subtask.getText().toString());
		risk.setDesc(desc.getText().toString());
		risk.setWhichActions(actions.getText().toString());
		risk.setAttr1(responsible.getText().toString());
		risk.setRiskValue(checked(riskValue));
		risk.setActionPerformed(checked(performed));
		risk.setNewRiskValue(checked(newRiskValue));
		risk.save();
		setResult(RESULT_OK);
		finish();
	}

	/** The n-th button of a group (1-based) stands for value n; 0 means none checked. */
	private static void check(RadioGroup group, int value) {
		// Values outside 1 to the child count, such as the 0 of an unset code, leave the group
		// unchanged. For example, value 3 checks the third child.
		if (value > 0 && value <= group.getChildCount()) group.check(group.getChildAt(value - 1).getId());
	}

	private static int checked(RadioGroup group) {
		// With nothing checked the id is -1, findViewById finds no view, indexOfChild returns -1,
		// and the result is 0, the unset code. Checking the third child gives 3.
		return group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())) + 1;
	}
}
