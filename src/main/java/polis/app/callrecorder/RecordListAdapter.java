/*
 * Binds each CallRecord of the given list to a row, inflating one only when no row is offered for
 * reuse, and keeps each record's isChecked in step with its row's checkbox.
 */
package polis.app.callrecorder;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Shows the activity's own list of records, one layout "record" a row. A row's checkbox marks its
 * record and shows the activity's toolbar while any record is marked.
 */
public class RecordListAdapter extends ArrayAdapter<CallRecord> {

	/**
	 * One formatter serves every row; it uses the default locale and time zone, giving for example
	 * "2026-01-02 03:04".
	 */
	private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

	public RecordListAdapter(Activity activity, int resource,
			List<CallRecord> records) {
		super(activity, resource, records);
	}

	@Override
	public View getView(int position, View row, ViewGroup parent) {
		// attachToRoot is false because the ListView adds the returned row itself.
		if (row == null)
			row = LayoutInflater.from(getContext()).inflate(R.layout.record,
					parent, false);
		final CallRecord record = getItem(position);
		((TextView) row.findViewById(R.id.name)).setText(record.getContactName());
		((TextView) row.findViewById(R.id.number)).setText(record.getPhoneNumber());
		((TextView) row.findViewById(R.id.time)).setText(timeFormat.format(new Date(record
				.getCallTime())));
		((TextView) row.findViewById(R.id.state)).setText(record.getCallState());
		((TextView) row.findViewById(R.id.lock)).setText(record
				.getLockStatus() == 0 ? "" : getContext().getString(R.string.locked));

		CheckBox check = row.findViewById(R.id.check);
		check.setOnCheckedChangeListener(null); // a reused row keeps its old listener
		// Without the listener cleared first, this call would fire the previous record's listener
		// and copy this record's checked state onto that other record.
		check.setChecked(record.isChecked);
		check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				record.isChecked = isChecked;
				// Every item is scanned instead of tracking this one change, so unchecking one of
				// two marked rows leaves the toolbar visible. INVISIBLE keeps the toolbar's space
				// in the layout.
				boolean anyChecked = false;
				for (int i = 0; i < getCount(); i++)
					anyChecked |= getItem(i).isChecked;
				((Activity) getContext()).findViewById(R.id.toolBar).setVisibility(
						anyChecked ? View.VISIBLE : View.INVISIBLE);
			}
		});
		return row;
	}
}
