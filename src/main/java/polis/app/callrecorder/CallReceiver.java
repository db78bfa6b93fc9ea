package polis.app.callrecorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

public class CallReceiver extends BroadcastReceiver {

	public Integer callState = 0;

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences settings = context.getSharedPreferences(
				"CALLRECORDER", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		TelephonyManager telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		Bundle bundle = intent.getExtras();
		String phoneNumber = bundle.getString("incoming_number");
		String outgoingNumber = bundle.getString(Intent.EXTRA_PHONE_NUMBER);

		// The service builds its file name from "PhoneNumber" and "CallState". It reads both from
		// these preferences, so they are written only when the broadcast carries an incoming
		// number (PHONE_STATE) or a dialled one (NEW_OUTGOING_CALL). Otherwise the values from
		// the last such call stay.
		if (phoneNumber != null) {
			editor.putString("PhoneNumber", phoneNumber);
			editor.putString("CallState", "In");
			editor.commit();
		}
		if (outgoingNumber != null) {
			editor.putString("PhoneNumber", outgoingNumber);
			editor.putString("CallState", "Out");
			editor.commit();
		}

		Intent intent2open = new Intent(context, CallRecorderService.class);
		intent2open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent2open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The call state is read from TelephonyManager, not the intent. OFFHOOK starts the
		// service, IDLE stops it and RINGING only logs.
		callState = telephony.getCallState();

		switch (callState) {
		case TelephonyManager.CALL_STATE_RINGING:
			phoneNumber = bundle.getString("incoming_number");
			Log.v("RINGING", "PhoneNumber: " + phoneNumber);
			break;

		case TelephonyManager.CALL_STATE_OFFHOOK:
			Log.d("OFFHOOK", "phoneNumber: " + phoneNumber);
			intent2open.putExtra("TELNUMBER", phoneNumber);
			context.startService(intent2open);
			break;

		case TelephonyManager.CALL_STATE_IDLE:
			context.stopService(intent2open);
			break;

		}
	}
}
