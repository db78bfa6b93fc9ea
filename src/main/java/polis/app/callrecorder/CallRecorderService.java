/*
 * Records one call into a file. CallReceiver starts it when the phone goes off-hook and stops it
 * when the phone goes idle. onCreate reads the number and direction that CallReceiver stored,
 * builds the file name, prepares the recorder and inserts the database row. onStart then begins
 * recording, and onDestroy stops and releases the recorder. The "serviceStatus" flag is read again
 * at each step, so it can differ between them.
 */
package polis.app.callrecorder;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CallRecorderService extends Service {

	boolean enableRecording;
	SharedPreferences settings;
	private String fileName;
	private AudioRecorder recorderInstance = null;
	SharedPreferences pref;
	boolean showToast;
	SharedPreferences.Editor editor;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// prepares recording
	@Override
	public void onCreate() {
		settings = getSharedPreferences("CALLRECORDER", Context.MODE_PRIVATE);
		// This local shadows the field, which stays unset.
		boolean enableRecording = settings
				.getBoolean("serviceStatus", false);

		if (enableRecording) {

			pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			String fileFormat = pref.getString("fileFormat", ".3gp");
			String aChannel = pref.getString("audioChannel", "stereo");
			String aSource = pref.getString("audioSource", "line");
			String aQuality = pref.getString("audioQuality", "44100");
			
			// These are the defaults. A preference string is matched by contains, so "mono",
			// "mic", or a sample rate of 22050, 11025 or 8000 overrides them, and anything else
			// keeps stereo, the voice-call source and 44100.
			int audioChannel = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
			int audioSource = MediaRecorder.AudioSource.VOICE_CALL;
			int audioQuality = 44100;
			
			if (aChannel.contains("mono")) 
				audioChannel = AudioFormat.CHANNEL_CONFIGURATION_MONO;
			if (aSource.contains("mic")) 
				audioSource = MediaRecorder.AudioSource.MIC;
			if (aQuality.contains("22050")) 
				audioQuality = 22050;
			if (aQuality.contains("11025")) 
				audioQuality = 11025;
			if (aQuality.contains("8000")) 
				audioQuality = 8000;

			File folder = new File(Environment.getExternalStorageDirectory()
					.getAbsolutePath() + "/CallRecorder/");

			String phoneNumber = settings.getString("PhoneNumber", "");
			String callState = settings.getString("CallState", "Not set");
			// The five time fields, the number and the direction with its extension give the
			// 7-part name that firstRun can parse back, such as Y_M_D_h_m_555_Out.3gp.
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy_MM_dd_HH_mm");
			Date now = new Date();
			String time = sdfDate.format(now);
			fileName = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ "/CallRecorder/"
					+ time
					+ "_" + phoneNumber + "_" + callState + fileFormat;
			if (!folder.isDirectory())
				folder.mkdirs();

			// Any failure here is only logged; the database row is inserted only after prepare
			// succeeds, and onStart catches the failure when start is called.
			try {
				recorderInstance = new AudioRecorder(false, audioSource,
						audioQuality, audioChannel, AudioFormat.ENCODING_PCM_16BIT);
				recorderInstance.setOutputFile(fileName);
				recorderInstance.prepare();
				// The row is added before recording begins, unlocked, with the current time as its
				// call time.
				DB db = new DB(this);
				PhoneContacts contact = new PhoneContacts(this);
				db.addRecord(new CallRecord(contact.getContactName(phoneNumber),
						phoneNumber, callState, now.getTime(), fileName, 0));

				db.close();

			} catch (Exception e) {
				Log.d("Error: ", "Error during prepare recording");
			}

		}// end of if enableRecording
	}

	// when call is ended
	@Override
	public void onDestroy() {
		settings = getSharedPreferences("CALLRECORDER", Context.MODE_PRIVATE);
		boolean enableRecording = settings
				.getBoolean("serviceStatus", false);
		if (enableRecording || recorderInstance != null) {
			pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			showToast = pref.getBoolean("notificationStatus", false);
			try {
				// A recorder that onCreate made is stopped and released even if recording was
				// switched off during the call. Failures are swallowed.
				recorderInstance.stop();
				recorderInstance.release();
				if (showToast)
					Toast.makeText(this, "Call Recording Stopped",
							Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onStart(Intent intent, int startid) {
		settings = getSharedPreferences("CALLRECORDER", Context.MODE_PRIVATE);
		boolean enableRecording = settings
				.getBoolean("serviceStatus", false);
		if (enableRecording) {
			pref = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			showToast = pref.getBoolean("notificationStatus", false);
			try {
				// If onCreate skipped the recorder because recording was off then,
				// recorderInstance is null here, and the catch shows the failure toast.
				recorderInstance.start();
				if (showToast)
					Toast.makeText(this, "Call Recording Started",
							Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(this, "Call Recording does not work",
						Toast.LENGTH_LONG).show();
			}
		}
	}
}
