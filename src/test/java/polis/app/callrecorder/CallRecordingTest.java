/*
 * Follows a call from the phone-state broadcast through CallRecorderService to the record that DB
 * keeps. Each test sets the TelephonyManager shadow's state and delivers a broadcast, then takes
 * the service the app started and runs it with a ServiceController. It reads the MediaRecorder
 * settings back from ShadowMediaRecorder and the saved record from DB. serviceStatus in the
 * "CALLRECORDER" preferences switches recording, and the default preferences pick format,
 * channels, source, rate and toasts; setUp registers the contact Ann for 5551234.
 */
package polis.app.callrecorder;

import static android.text.format.DateUtils.MINUTE_IN_MILLIS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.PhoneLookup;
import android.telephony.TelephonyManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences prefs = app.getSharedPreferences("CALLRECORDER", Context.MODE_PRIVATE);

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ContentValues ann = new ContentValues();
		ann.put(PhoneLookup.DISPLAY_NAME, "Ann");
		ann.put(PhoneLookup.NUMBER, "5551234");
		Robolectric.setupContentProvider(ContactsStub.class, ContactsContract.AUTHORITY)
				.insert(PhoneLookup.CONTENT_FILTER_URI, ann);
	}

	/** The phone reports the state, then broadcasts PHONE_STATE with the incoming number. */
	private void phoneState(int state) {
		// The incoming number travels as the broadcast's incoming_number extra, while the state
		// comes from the TelephonyManager shadow.
		phoneState(state, new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra("incoming_number", "5551234"));
	}

	private void phoneState(int state, Intent broadcast) {
		// The state is set before sending so that it is current when the broadcast arrives. Idling
		// then delivers the broadcast and runs whatever it posts.
		shadowOf(app.getSystemService(TelephonyManager.class)).setCallState(state);
		app.sendBroadcast(broadcast);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the service as Android does for the call: created and started, then destroyed. */
	private ShadowMediaRecorder record(ServiceController<CallRecorderService> service) {
		// The service is started once with flags 0 and start id 1.
		service.create().startCommand(0, 1);
		// The recorder is read by reflection from the service's recorderInstance field to reach
		// its MediaRecorder.
		AudioRecorder recorder = ReflectionHelpers.getField(service.get(), "recorderInstance");
		ShadowMediaRecorder shadow = shadowOf(recorder.recorder);
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadow.getState());
		// Destroying the service must leave the MediaRecorder released, not just stopped.
		service.destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadow.getState());
		return shadow;
	}

	@Test
	public void callIsRecordedAndFiledUnderTheContactsName() {
		prefs.edit().putBoolean("serviceStatus", true).commit();
		// start is rounded down to the whole minute, for example 12:34:56.789 becomes
		// 12:34:00.000, so the check still passes if the call time is kept only to the minute.
		long start = System.currentTimeMillis() / MINUTE_IN_MILLIS * MINUTE_IN_MILLIS;
		phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CallRecorderService.class.getName(), started.getComponent().getClassName());

		ShadowMediaRecorder recorder = record(Robolectric.buildService(CallRecorderService.class, started));
		// With no settings saved, the expected values are the voice-call source, 44100 Hz, two
		// channels and 3GP.
		assertEquals(MediaRecorder.AudioSource.VOICE_CALL, recorder.getAudioSource());
		assertEquals(44100, recorder.getAudioSamplingRate());
		assertEquals(2, recorder.getAudioChannels());
		assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder.getOutputFormat());

		List<CallRecord> calls = new DB(app).getAllRecords();
		assertEquals(1, calls.size());
		CallRecord call = calls.get(0);
		assertEquals("Ann", call.getContactName());
		assertEquals("5551234", call.getPhoneNumber());
		assertEquals("In", call.getCallState());
		assertTrue(call.getCallTime() >= start && call.getCallTime() <= System.currentTimeMillis());
		assertEquals(recorder.getOutputPath(), call.getFileName());
		// The file name is the CallRecorder folder, a four-digit field and four two-digit fields,
		// the number, the state and the extension.
		assertTrue(call.getFileName().matches(Environment.getExternalStorageDirectory()
				+ "/CallRecorder/\\d{4}(_\\d\\d){4}_5551234_In\\.3gp"));

		phoneState(TelephonyManager.CALL_STATE_IDLE);
		// Going idle must stop the same service that going off-hook started.
		assertEquals(started.getComponent(), shadowOf(app).getNextStoppedService().getComponent());
	}

	@Test
	public void outgoingCallIsFiledUnderTheDialledNumberAsOut() {
		prefs.edit().putBoolean("serviceStatus", true).commit();
		// A ringing call ends, then the dialled number arrives in NEW_OUTGOING_CALL. The off-hook
		// broadcast carries EXTRA_STATE but no incoming_number, and the record must take 5550000
		// and "Out".
		phoneState(TelephonyManager.CALL_STATE_RINGING);
		phoneState(TelephonyManager.CALL_STATE_IDLE);
		phoneState(TelephonyManager.CALL_STATE_IDLE, new Intent(Intent.ACTION_NEW_OUTGOING_CALL)
				.putExtra(Intent.EXTRA_PHONE_NUMBER, "5550000"));
		phoneState(TelephonyManager.CALL_STATE_OFFHOOK,
				new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(
						TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		record(Robolectric.buildService(CallRecorderService.class,
				shadowOf(app).getNextStartedService()));
		CallRecord call = new DB(app).getAllRecords().get(0);
		assertEquals("5550000", call.getPhoneNumber());
		assertEquals("Out", call.getCallState());
	}

	@Test
	public void recordingOffFilesNothing() {
		// serviceStatus is never set here, so recording stays off; the service still runs but
		// files nothing.
		phoneState(TelephonyManager.CALL_STATE_OFFHOOK);
		Robolectric.buildService(CallRecorderService.class, shadowOf(app).getNextStartedService())
				.create().startCommand(0, 1).destroy();
		assertTrue(new DB(app).getAllRecords().isEmpty());
	}

	@Test
	public void recordingSwitchedOffMidCallStillReleasesTheRecorder() {
		prefs.edit().putBoolean("serviceStatus", true).commit();
		ServiceController<CallRecorderService> service = Robolectric
				.buildService(CallRecorderService.class).create().startCommand(0, 1);
		AudioRecorder recorder = ReflectionHelpers.getField(service.get(), "recorderInstance");
		// Turning recording off after start must not keep destroy from releasing the recorder.
		prefs.edit().putBoolean("serviceStatus", false).commit();
		service.destroy();
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder.recorder).getState());
	}

	@Test
	public void settingsChooseTheRecordingAndTheToasts() {
		// The service is built without an intent, so the number and state come from the
		// PhoneNumber and CallState preferences. With no contact for 777, the number is also the
		// name.
		prefs.edit().putBoolean("serviceStatus", true).putString("PhoneNumber", "777")
				.putString("CallState", "In").commit();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("fileFormat", ".mp4")
				.putString("audioChannel", "mono").putString("audioSource", "mic")
				.putString("audioQuality", "8000").putBoolean("notificationStatus", true).commit();
		ShadowMediaRecorder recorder = record(Robolectric.buildService(CallRecorderService.class));
		assertEquals(MediaRecorder.AudioSource.MIC, recorder.getAudioSource());
		assertEquals(8000, recorder.getAudioSamplingRate());
		assertEquals(1, recorder.getAudioChannels());
		assertEquals(MediaRecorder.OutputFormat.MPEG_4, recorder.getOutputFormat());
		assertTrue(recorder.getOutputPath().endsWith("_777_In.mp4"));
		assertEquals("777", new DB(app).getAllRecords().get(0).getContactName());
		// With notificationStatus on, two toasts appear, and "Call Recording Stopped" is the last
		// of them.
		assertEquals("Call Recording Stopped", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
	}
}
