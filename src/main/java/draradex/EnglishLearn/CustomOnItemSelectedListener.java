/*
 * Writes the text of whichever spinner entry is picked into the activity's static selectstudydate,
 * where later screens read it; picking nothing leaves the last value in place.
 */
package draradex.EnglishLearn;

import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Spinner;

/**
 * spinner1's listener: keeps the picked date or category in
 * MyEnglishLearnerActivity.selectstudydate.
 */
public class CustomOnItemSelectedListener implements OnItemSelectedListener {
	private Spinner spinner;

	public CustomOnItemSelectedListener(Spinner spinner) {
		this.spinner = spinner;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The item is read from the stored spinner rather than from parent, so pos must index that
		// spinner's adapter.
		MyEnglishLearnerActivity.selectstudydate = spinner.getItemAtPosition(pos).toString();
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
}
