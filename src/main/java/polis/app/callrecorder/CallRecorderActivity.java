/*
 * Shows the recordings kept in the database as a list and lets the user play, delete or lock them,
 * and switch recording on or off. callRecordList is the list the adapter displays, and
 * updateRecordList refills it from the database after every change. The checkbox stores
 * "serviceStatus" in the CALLRECORDER preferences, and the recording service reads that flag. Each
 * launch with storage mounted runs firstRun once, which rebuilds the table from the files in the
 * CallRecorder folder. Later it runs cleanStorage, which removes old unlocked recordings. Launches
 * are counted so that a rating prompt appears at the twentieth.
 */
package polis.app.callrecorder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CallRecorderActivity extends Activity {
	AudioRecorder callRecorder = null;
	MediaPlayer player = null;
	boolean isPlayed = false;
	int playedItem = -1;
	/**
	 * The adapter gets this same instance, so updateRecordList clears and refills it in place;
	 * assigning a new list here would leave the adapter showing the old rows.
	 */
	List<CallRecord> callRecordList = new ArrayList<CallRecord>();
	ListView recordsView;
	RecordListAdapter recordsListAdapter;
	CheckBox recordingCheckbox;
	Button deleteButton, lockButton, shareButton, settingsButton;
	String callStatus;
	boolean showToast;
	SharedPreferences pref;

	private void playItem(int position) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
		Uri data = Uri.parse("file://"
				+ callRecordList.get(position).getFileName());
		intent.setDataAndType(data, "audio/mp3");
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}

	AdapterView.OnItemClickListener playSelectedRecord = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			playItem(position);
		}

	};

	AdapterView.OnItemLongClickListener deleteItem = new AdapterView.OnItemLongClickListener() {

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {

			return true;

		}
	};

	/**
	 * The cutoff is the current time minus the chosen period, and records whose callTime is
	 * earlier than the cutoff and whose lock is 0 lose both file and row. For example, with
	 * "2days", a record from three days ago is removed and one from yesterday stays. A value that
	 * matches none of the checks leaves the cutoff at the current time.
	 */
	private void cleanStorage() {
		String deleteTime = PreferenceManager.getDefaultSharedPreferences(
				getBaseContext()).getString("deleteTime", "never");
		if (!deleteTime.equalsIgnoreCase("never")) {
			Long current = new Date().getTime();
			if (deleteTime.equalsIgnoreCase("2days"))
				current = current - 172800000; // two days
			if (deleteTime.equalsIgnoreCase("1week"))
				current = current - DateUtils.WEEK_IN_MILLIS; // one week
			if (deleteTime.equalsIgnoreCase("2weeks"))
				current = current - 1209600000; // two weeks
			if (deleteTime.equalsIgnoreCase("1month"))
				current = current - 2678400000L; // one month
			DB db = new DB(this);
			int countDeleted = 0;
			// This scans callRecordList rather than the table, so it needs updateRecordList to
			// have run first; the list isn't changed inside the loop, so the indexes stay valid
			// until the single reload at the end.
			for (int i = 0; i < callRecordList.size(); i++) {
				if ((current > callRecordList.get(i).getCallTime())
						&& (callRecordList.get(i).getLockStatus() == 0)) {
					countDeleted++;
					File file = new File(callRecordList.get(i).getFileName());
					file.delete();
					db.deleteRecord(callRecordList.get(i));
				}
			}
			db.close();
			if (countDeleted > 0)
				updateRecordList();
		}
	}

	/**
	 * Opens the database, copies every row (newest first) into the shared list, and then tells the
	 * adapter to redraw.
	 */
	private void updateRecordList() {
		DB db = new DB(this);
		callRecordList.clear();
		callRecordList.addAll(db.getAllRecords());
		db.close();
		recordsListAdapter.notifyDataSetChanged();
	}

	View.OnClickListener recordingSettings = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(v.getContext(), Settings.class);
			startActivity(intent);
		}
	};

	/**
	 * When there are records, the content background shows whatever the switch says; when there
	 * are none, the empty image shows the on or off look that follows isChecked.
	 */
	private void changeBgImage(boolean isChecked) {
		ImageView bg = findViewById(R.id.bg_emptydata);

		if (callRecordList.isEmpty())
			if (isChecked)
				bg.setImageResource(R.drawable.bg_emptydata);
			else
				bg.setImageResource(R.drawable.bg_emptydata_off);
		else
			bg.setImageResource(R.drawable.bg_content);

	}

	/**
	 * Only the stored flag changes here; the service reads it in onCreate, onStart and onDestroy,
	 * so the change applies from the next call event on.
	 */
	CompoundButton.OnCheckedChangeListener mRecordingStateListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			SharedPreferences settings = getSharedPreferences("CALLRECORDER",
					Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("serviceStatus", isChecked);
			editor.commit();

			changeBgImage(isChecked);

		}
	};

	/**
	 * Each record whose isChecked is set loses its file and its row, and the list is reloaded from
	 * the database afterwards.
	 */
	View.OnClickListener deleteSelectedRecords = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DB db = new DB(v.getContext());
			for (int i = 0; i < callRecordList.size(); i++) {
				if (callRecordList.get(i).isChecked == true) {
					File file = new File(callRecordList.get(i).getFileName());
					file.delete();
					db.deleteRecord(callRecordList.get(i));
				}
			}
			updateRecordList();
			findViewById(R.id.toolBar).setVisibility(View.INVISIBLE);
			db.close();
		}
	};

	/**
	 * Toggles the lock between 0 and 1 for each checked record and saves it; cleanStorage skips
	 * records whose lock is 1.
	 */
	View.OnClickListener lockSelectedRecords = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DB db = new DB(v.getContext());
			for (int i = 0; i < callRecordList.size(); i++) {
				if (callRecordList.get(i).isChecked == true) {
					if (callRecordList.get(i).getLockStatus() == 0)
						callRecordList.get(i).setLock(1);
					else
						callRecordList.get(i).setLock(0);
					db.updateRecord(callRecordList.get(i));
				}
			}
			updateRecordList();
			findViewById(R.id.toolBar).setVisibility(View.INVISIBLE);
			db.close();
		}
	};

	View.OnClickListener shareSelectedRecords = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Toast.makeText(v.getContext().getApplicationContext(),
					v.getContext().getString(R.string.sendFunction),
					Toast.LENGTH_LONG).show();
			updateRecordList();
			findViewById(R.id.toolBar).setVisibility(View.INVISIBLE);
		}
	};

	/**
	 * isFirstRun is cleared before the rebuild, so a failure partway through won't repeat it. All
	 * rows are dropped, and one row is added for each file whose name splits on "_" into 6 or 7
	 * parts. A service name such as Y_M_D_h_m_555_In.3gp gives 7 parts: parts[5] is the number and
	 * parts[6] the direction. A 6-part name like Y_M_D_h_m_555.3gp gives the state "Not set", and
	 * the number is parts[5] without its last 4 characters. The file time is the lastModified
	 * time, and every rebuilt row starts unlocked.
	 */
	private void firstRun() {
		SharedPreferences settings = getSharedPreferences("CALLRECORDER",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("isFirstRun", false);
		editor.commit();

		DB db = new DB(this);
		db.DropTable("tbl_records"); // clean records BD
		db.close();

		DB db1 = new DB(this);
		PhoneContacts contact = new PhoneContacts(this);
		String callState = "Not set";
		Integer isLocked = 0;
		File folder = new File(Environment.getExternalStorageDirectory()
				.getAbsolutePath() + "/CallRecorder/");
		if (!folder.isDirectory())
			folder.mkdirs();

		// The name from list() at index i is paired with the file from listFiles() at the same
		// index, and both arrays are re-read on every pass.
		Integer recordNumber = folder.list().length;

		for (int i = 0; i < recordNumber; i++) {
			String[] parts = folder.list()[i].split("_");
			if ((parts.length == 6) || (parts.length == 7)) { // check the name
																// format
				Long callTime = folder.listFiles()[i].lastModified();
				String fileName = folder.listFiles()[i].getAbsolutePath();
				String contactName, phoneNumber;
				callState = "Not set";
				if (parts.length == 7) {
					if (parts[6].startsWith("Out")) {
						callState = "Out";
					}
					if (parts[6].startsWith("In")) {
						callState = "In";
					}

					// substring(0, length) keeps the whole part, because the direction and
					// extension are in parts[6].
					contactName = contact.getContactName(parts[5].substring(0,
							parts[5].length()));
					phoneNumber = parts[5].substring(0, parts[5].length());
				} else {
					contactName = contact.getContactName(parts[5].substring(0,
							parts[5].length() - 4));
					phoneNumber = parts[5].substring(0, parts[5].length() - 4);
				}
				db1.addRecord(new CallRecord(contactName, phoneNumber,
						callState, callTime, fileName, isLocked));
			}
		}
		db1.close();
	}

	/**
	 * Returns at once; when storage isn't mounted it returns false and shows a dialog that can't
	 * be dismissed and whose OK closes the activity, while onCreate carries on.
	 */
	private boolean checkIfSDCardMount() {
		boolean result = false;
		Boolean isSDPresent = android.os.Environment.getExternalStorageState()
				.equals(android.os.Environment.MEDIA_MOUNTED);
		if (isSDPresent) {
			result = true;
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.sd))
					.setCancelable(false)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			AlertDialog alert = builder.create();
			alert.show();
		}
		return result;
	}

	/**
	 * "Later" resets RunCount to 0, so onCreate reaches 20 again twenty launches later and asks
	 * once more; after the market button the count keeps rising past 20 and the prompt doesn't
	 * return.
	 */
	private void rateApp() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.rate))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.rateOk),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("market://details?id=polis.app.callrecorder"));
								startActivity(intent);
							}
						})
				.setNeutralButton(getString(R.string.rateLater),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								SharedPreferences settings = getSharedPreferences(
										"CALLRECORDER", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = settings
										.edit();
								editor.putInt("RunCount", 0);
								editor.commit();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The result decides below whether firstRun and cleanStorage may touch files.
		boolean isSDPresent = checkIfSDCardMount();
		setContentView(R.layout.main);

		settingsButton = findViewById(R.id.settings);
		settingsButton.setOnClickListener(recordingSettings);

		deleteButton = findViewById(R.id.deleteButton);
		deleteButton.setOnClickListener(deleteSelectedRecords);

		lockButton = findViewById(R.id.lockButton);
		lockButton.setOnClickListener(lockSelectedRecords);

		shareButton = findViewById(R.id.shareButton);
		shareButton.setOnClickListener(shareSelectedRecords);

		SharedPreferences settings = getSharedPreferences("CALLRECORDER",
				Context.MODE_PRIVATE);
		boolean recordingState = settings.getBoolean("serviceStatus", false);
		this.recordingCheckbox = findViewById(R.id.ch_status);
		this.recordingCheckbox.setChecked(recordingState);
		this.recordingCheckbox
				.setOnCheckedChangeListener(mRecordingStateListener);

		this.recordsView = findViewById(R.id.recordList);
		this.recordsListAdapter = new RecordListAdapter(this, R.id.record,
				callRecordList);
		this.recordsView.setAdapter(this.recordsListAdapter);
		this.recordsView.setOnItemClickListener(playSelectedRecord);

		// firstRun must run before updateRecordList so the rebuilt rows are loaded. cleanStorage
		// runs after that, because it scans the loaded list. Both touch the files, so without
		// storage they wait for a start that has it.
		boolean isFirstRun = settings.getBoolean("isFirstRun", true);
		if (isFirstRun && isSDPresent) {
			firstRun();
		}

		updateRecordList();
		if (isSDPresent)
			cleanStorage();
		boolean isChecked = settings.getBoolean("serviceStatus", false);
		changeBgImage(isChecked);

		// The count grows by one on each onCreate, so the prompt fires only on the launch that
		// makes it exactly 20.
		int runCount = settings.getInt("RunCount", 0);
		runCount++;

		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("RunCount", runCount);
		editor.commit();

		if (runCount == 20)
			rateApp();

	}

	/**
	 * Reloading here shows rows added by the service during a call and changes made while another
	 * screen was open.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		updateRecordList();
	}

}
