/*
 * Settings screen for two integer study options: SET1 is stored under ShareUtil "count_new" and
 * SET2 under "time_interval", each with a StudyManager default. onCreate loads the stored numbers
 * into the two ListPreferences and shows the matching entry label as the summary.
 * onPreferenceChange writes the chosen value to ShareUtil and reloads the value and summary from
 * what was stored. The activity also adds itself to GlobalApplication.activities in onResume and
 * removes itself in onStop.
 */
package com.synoza.video.ui;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.synoza.video.R;
import com.synoza.video.service.GlobalApplication;
import com.synoza.video.service.StudyManager;
import com.synoza.video.utils.MyLogUtil;
import com.synoza.video.utils.ShareUtil;

public class StudySetActivity extends PreferenceActivity implements
		Preference.OnPreferenceChangeListener {
	public static final String SET1 = "set1";
	public static final String SET2 = "set2";
	private ListPreference set1;
	private ListPreference set2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.studyset);
		addPreferencesFromResource(R.xml.studyset);
		// A cache color hint of 0 is transparent, which keeps the list background from turning
		// dark while it scrolls.
		getListView().setCacheColorHint(0);
		set1 = (ListPreference) findPreference(SET1);
		set1.setValue("" + ShareUtil.getInt("count_new", StudyManager.DEFAULT_COUNT_NEW));
		// findIndexOfValue returns -1 when the stored number is not one of the XML entry values,
		// and indexing the entries with -1 throws, so stored values must always be among those
		// entries.
		set1.setSummary(set1.getEntries()[set1.findIndexOfValue(""
				+ ShareUtil.getInt("count_new", StudyManager.DEFAULT_COUNT_NEW))]);
		set1.setOnPreferenceChangeListener(this);
		set2 = (ListPreference) findPreference(SET2);
		set2.setValue("" + ShareUtil.getInt("time_interval", StudyManager.DEFAULT_TIME_INTERVAL));
		set2.setSummary(set2.getEntries()[set2.findIndexOfValue(""
				+ ShareUtil.getInt("time_interval", StudyManager.DEFAULT_TIME_INTERVAL))]);
		set2.setOnPreferenceChangeListener(this);
		btn_back = (ImageButton) findViewById(R.id.btn_back);
		// The back button may be absent from the layout, but bar_title and btn_right are used
		// without a null check.
		if (btn_back != null) {
			btn_back.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					onBackPressed();
				}
			});
		}
		bar_title = (TextView) findViewById(R.id.bar_title);
		bar_title.setText(getString(R.string.study_set));
		btn_right = (Button) findViewById(R.id.btn_right);
		btn_right.setVisibility(View.GONE);
	}

	private ImageButton btn_back;
	private TextView bar_title;
	private Button btn_right;

	@Override
	protected void onResume() {
		GlobalApplication.activities.add(this);
		super.onResume();
	}

	@Override
	protected void onStop() {
		GlobalApplication.activities.remove(this);
		super.onStop();
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		MyLogUtil.e("newValue.toString() " + newValue.toString());
		if (preference.getKey().equals(SET1)) {
			// parseInt throws NumberFormatException unless the entry values in the XML are
			// integers.
			ShareUtil.setInt("count_new", Integer.parseInt(newValue.toString()));
			set1.setSummary(set1.getEntries()[set1.findIndexOfValue(""
					+ ShareUtil.getInt("count_new", StudyManager.DEFAULT_COUNT_NEW))]);
			set1.setValue("" + ShareUtil.getInt("count_new", StudyManager.DEFAULT_COUNT_NEW));
		} else if (preference.getKey().equals(SET2)) {
			ShareUtil.setInt("time_interval",
					Integer.parseInt(newValue.toString()));
			set2.setSummary(set2.getEntries()[set2.findIndexOfValue(""
					+ ShareUtil.getInt("time_interval", StudyManager.DEFAULT_TIME_INTERVAL))]);
			set2.setValue("" + ShareUtil.getInt("time_interval", StudyManager.DEFAULT_TIME_INTERVAL));
		}
		// Returning false stops the framework from persisting newValue itself; ShareUtil is the
		// only storage, and setValue above keeps the displayed choice in step with it.
		return false;
	}
}
