/*
 * Drives CallRecorderActivity through its views under Robolectric and checks what it shows and
 * saves. Each test prepares state first: records in DB with empty files in the CallRecorder folder
 * on external storage, values in the "CALLRECORDER" or default preferences, or contacts in
 * ContactsStub. Then it launches the activity and acts on rows, buttons and dialogs. The tests
 * cover ordering, the recording switch, delete, lock, share, settings, age-based cleanup, the
 * first-run rebuild from file names, unmounted storage and the rating prompt.
 */
package polis.app.callrecorder;

import static android.text.format.DateUtils.DAY_IN_MILLIS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CallRecorderActivityTest {

	Application app = RuntimeEnvironment.getApplication();
	/**
	 * The activity's own preference file holds isFirstRun, serviceStatus and RunCount; the
	 * Settings screen writes to the default preferences instead.
	 */
	SharedPreferences prefs = app.getSharedPreferences("CALLRECORDER", Context.MODE_PRIVATE);
	File folder = new File(Environment.getExternalStorageDirectory(), "CallRecorder");

	private CallRecorderActivity launch() {
		// Storage is marked mounted before the build because the activity checks it during setup;
		// unmountedStorageWarnsAndOkCloses shows the other outcome.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// setup() carries the activity through create, start and resume, so the list rows are laid
		// out before a test reads them.
		return Robolectric.buildActivity(CallRecorderActivity.class).setup().get();
	}

	/** Files the records as the service does, the first run over, the newest given first. */
	private void seed(int... locks) throws Exception {
		// With isFirstRun false, the launch lists the records held in DB rather than rebuilding
		// the list from the folder's files.
		prefs.edit().putBoolean("isFirstRun", false).commit();
		folder.mkdirs();
		DB db = new DB(app);
		for (int i = 0; i < locks.length; i++) {
			File file = new File(folder, "rec" + i + ".3gp");
			file.createNewFile();
			// Record i is dated i days before now, so index 0 is the newest. For example, seed(0,
			// 1) gives Name0 now and unlocked, and Name1 a day old and locked. The empty files
			// exist so that tests can check whether they are removed.
			db.addRecord(new CallRecord("Name" + i, "10" + i, "In",
					System.currentTimeMillis() - i * DAY_IN_MILLIS, file.getPath(), locks[i]));
		}
		db.close();
	}

	private void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs the work the click posts before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View row(CallRecorderActivity activity, int i) {
		// getChildAt counts laid-out children, which matches list positions here only because
		// these short lists are never scrolled.
		return ((ListView) activity.findViewById(R.id.recordList)).getChildAt(i);
	}

	private String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private int toolBar(CallRecorderActivity activity) {
		return activity.findViewById(R.id.toolBar).getVisibility();
	}

	private int background(CallRecorderActivity activity) {
		// The resource that the empty-data image was created from tells which background is
		// showing.
		return shadowOf(((ImageView) activity.findViewById(R.id.bg_emptydata)).getDrawable())
				.getCreatedFromResId();
	}

	@Test
	public void opensWithRecordsNewestFirst() throws Exception {
		assertEquals(CallRecorderActivity.class.getName(), app.getPackageManager()
				.getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
		// Name0 is today and Name1 yesterday, so the newest record must come first; with records
		// present the background is bg_content, and the toolbar is hidden while nothing is
		// checked.
		seed(0, 0);
		CallRecorderActivity activity = launch();
		assertEquals("Name0", text(row(activity, 0), R.id.name));
		assertEquals("Name1", text(row(activity, 1), R.id.name));
		assertEquals(R.drawable.bg_content, background(activity));
		assertEquals(View.INVISIBLE, toolBar(activity));
	}

	@Test
	public void recordingSwitchIsSavedAndShownWhenEmpty() {
		CallRecorderActivity activity = launch();
		// With no records and recording off, the off picture shows. The click turns on
		// serviceStatus and the picture, and a fresh launch reads the saved value back.
		assertEquals(R.drawable.bg_emptydata_off, background(activity));
		activity.findViewById(R.id.ch_status).performClick();
		assertTrue(prefs.getBoolean("serviceStatus", false));
		assertEquals(R.drawable.bg_emptydata, background(activity));
		activity = launch();
		assertEquals(R.drawable.bg_emptydata, background(activity));
	}

	@Test
	public void rowShowsTheRecord() throws Exception {
		seed(1);
		View row = row(launch(), 0);
		assertEquals("Name0", text(row, R.id.name));
		assertEquals("100", text(row, R.id.number));
		// Only the shape of the time is checked, the adapter's yyyy-MM-dd HH:mm, since the seeded
		// time is the moment the test runs.
		assertTrue(text(row, R.id.time).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("In", text(row, R.id.state));
		assertEquals(app.getString(R.string.locked), text(row, R.id.lock));
	}

	@Test
	public void tapPlaysTheRecording() throws Exception {
		seed(0);
		CallRecorderActivity activity = launch();
		shadowOf((ListView) activity.findViewById(R.id.recordList)).performItemClick(0);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		// The recording is opened by its file URI with type audio/mp3, even though the file is
		// .3gp.
		assertEquals("file://" + new File(folder, "rec0.3gp").getPath(), play.getDataString());
		assertEquals("audio/mp3", play.getType());
	}

	@Test
	public void checkboxSelectsAndShowsToolbarWhileAnyIsChecked() throws Exception {
		seed(0, 0);
		CallRecorderActivity activity = launch();
		// The trace is: check 0, check 1, then uncheck 0. The toolbar must stay visible because
		// record 1 is still marked; unchecking 1 then hides it.
		row(activity, 0).findViewById(R.id.check).performClick();
		row(activity, 1).findViewById(R.id.check).performClick();
		assertTrue(activity.callRecordList.get(1).isChecked);
		row(activity, 0).findViewById(R.id.check).performClick();
		assertFalse(activity.callRecordList.get(0).isChecked);
		assertEquals(View.VISIBLE, toolBar(activity));
		row(activity, 1).findViewById(R.id.check).performClick();
		assertEquals(View.INVISIBLE, toolBar(activity));
	}

	@Test
	public void deleteRemovesCheckedFilesAndRows() throws Exception {
		seed(0, 1);
		CallRecorderActivity activity = launch();
		// Row 1 is the locked record, so this also shows that a lock does not block deletion. Only
		// its file, its DB entry and its row go, and the toolbar hides afterwards.
		row(activity, 1).findViewById(R.id.check).performClick();
		activity.findViewById(R.id.deleteButton).performClick();
		assertFalse(new File(folder, "rec1.3gp").exists());
		assertTrue(new File(folder, "rec0.3gp").exists());
		assertEquals(1, new DB(app).getAllRecords().size());
		assertEquals("Name0", activity.callRecordList.get(0).getContactName());
		assertEquals(1, activity.callRecordList.size());
		assertEquals(View.INVISIBLE, toolBar(activity));
	}

	@Test
	public void lockFlipsEachCheckedRecord() throws Exception {
		// With locks 0, 1, 0 and rows 0 and 1 checked, lock flips them to 1 and 0, while the
		// unchecked third record stays 0. Index i of saved is the record seeded i-th.
		seed(0, 1, 0);
		CallRecorderActivity activity = launch();
		row(activity, 0).findViewById(R.id.check).performClick();
		row(activity, 1).findViewById(R.id.check).performClick();
		activity.findViewById(R.id.lockButton).performClick();
		List<CallRecord> saved = new DB(app).getAllRecords();
		assertEquals(1, saved.get(0).getLockStatus());
		assertEquals(0, saved.get(1).getLockStatus());
		assertEquals(0, saved.get(2).getLockStatus());
		assertEquals(View.INVISIBLE, toolBar(activity));
	}

	@Test
	public void shareSaysSoAndHidesToolbar() throws Exception {
		seed(0);
		CallRecorderActivity activity = launch();
		row(activity, 0).findViewById(R.id.check).performClick();
		activity.findViewById(R.id.shareButton).performClick();
		// Share only shows the sendFunction toast, then hides the toolbar.
		assertEquals(app.getString(R.string.sendFunction), ShadowToast.getTextOfLatestToast());
		assertEquals(View.INVISIBLE, toolBar(activity));
	}

	@Test
	public void settingsOfferTheValuesTheCodeMatches() {
		CallRecorderActivity activity = launch();
		activity.findViewById(R.id.settings).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
		Settings settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
		// Each row is a key followed by its entry values in order. setValueIndex(v.length - 2)
		// picks the last value; for fileFormat that is index 1, ".mp4", checked against v[2].
		String[][] values = { { "fileFormat", ".3gp", ".mp4" }, { "audioChannel", "stereo", "mono" },
				{ "audioSource", "line", "mic" }, { "audioQuality", "44100", "22050", "11025", "8000" },
				{ "deleteTime", "never", "2days", "1week", "2weeks", "1month" } };
		for (String[] v : values) {
			ListPreference list = (ListPreference) settings.findPreference(v[0]);
			assertEquals(v[0], Arrays.asList(v).subList(1, v.length),
					Arrays.asList(list.getEntryValues()));
			list.setValueIndex(v.length - 2);
			assertEquals(v[v.length - 1], PreferenceManager.getDefaultSharedPreferences(app)
					.getString(v[0], null));
		}
		((CheckBoxPreference) settings.findPreference("notificationStatus")).setChecked(true);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app)
				.getBoolean("notificationStatus", false));
	}

	@Test
	public void startRemovesUnlockedRecordsOlderThanTheCutoff() throws Exception {
		// The cutoff is read from the default preferences, so it is written before launch.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("deleteTime", "2days")
				.commit();
		// Ages are 0, 1, 2 and 3 days with the third locked. Past the two-day cutoff, rec2
		// survives because it is locked and rec3 is removed from the folder, the list and DB,
		// leaving three.
		seed(0, 0, 1, 0);
		CallRecorderActivity activity = launch();
		assertEquals(3, activity.callRecordList.size());
		assertEquals("Name2", activity.callRecordList.get(2).getContactName());
		assertFalse(new File(folder, "rec3.3gp").exists());
		assertTrue(new File(folder, "rec2.3gp").exists());
		assertEquals(3, new DB(app).getAllRecords().size());
	}

	@Test
	public void firstRunRebuildsTheListFromTheFiles() throws Exception {
		ContentValues ann = new ContentValues();
		ann.put(PhoneLookup.DISPLAY_NAME, "Ann");
		ann.put(PhoneLookup.NUMBER, "5551234");
		// Ann is the only contact, so only 5551234 resolves to a name.
		Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY)
				.insert(PhoneLookup.CONTENT_FILTER_URI, ann);
		folder.mkdirs();
		// The .mp4 name carries a number and a state, the .3gp only a number, and notes.txt is no
		// recording; just the two recordings must be listed.
		new File(folder, "2026_01_02_03_04_5551234_Out.mp4").createNewFile();
		new File(folder, "2026_01_02_03_05_777.3gp").createNewFile();
		new File(folder, "notes.txt").createNewFile();
		// Last-modified times set the call times and the order: the .mp4 at two days after the
		// epoch is newer, so it comes first with that exact time.
		new File(folder, "2026_01_02_03_04_5551234_Out.mp4").setLastModified(2 * DAY_IN_MILLIS);
		new File(folder, "2026_01_02_03_05_777.3gp").setLastModified(DAY_IN_MILLIS);

		List<CallRecord> list = launch().callRecordList;
		assertEquals(2, list.size());
		assertEquals("Ann", list.get(0).getContactName());
		assertEquals("5551234", list.get(0).getPhoneNumber());
		assertEquals("Out", list.get(0).getCallState());
		assertEquals(2 * DAY_IN_MILLIS, list.get(0).getCallTime());
		// With no matching contact, the number stands in as the name.
		assertEquals("777", list.get(1).getContactName());
		assertEquals("777", list.get(1).getPhoneNumber());
		// After the rebuild, the run is marked as no longer the first.
		assertFalse(prefs.getBoolean("isFirstRun", true));
	}

	@Test
	public void unmountedStorageWarnsAndOkCloses() {
		// Unmounted storage must bring up the sd warning.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		// as on a phone without its card, the folder can be neither made nor listed
		ShadowEnvironment.setExternalStorageDirectory(Paths.get("/dev/null/sdcard"));
		CallRecorderActivity activity = Robolectric.buildActivity(CallRecorderActivity.class)
				.setup().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.sd), shadowOf(dialog).getMessage().toString());
		// OK finishes the activity, and isFirstRun is still unset afterwards (reading it with
		// default true still gives true).
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
		assertTrue(prefs.getBoolean("isFirstRun", true));
	}

	@Test
	public void twentiethStartAsksForARating() {
		// With 18 stored, the first launch shows no dialog and the next asks for a rating. The
		// neutral button resets the count to 0; with 19 stored, the positive button opens the
		// store page for this package.
		prefs.edit().putInt("RunCount", 18).commit();
		launch();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		launch();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.rate), shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(0, prefs.getInt("RunCount", -1));

		prefs.edit().putInt("RunCount", 19).commit();
		CallRecorderActivity activity = launch();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=polis.app.callrecorder",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
