package polis.app.callrecorder;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Writes the default shared preferences that CallRecorderService and CallRecorderActivity read.
 */
public class Settings extends PreferenceActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
