/*
 * Keeps a character counter in step with an edit field: on every text change it rewrites the
 * counter label as the current length over 2000 and asks the owning text tool to refresh its
 * history using the field, layout and scroll view given at construction. The before and after
 * callbacks do nothing.
 */
package unnamed;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class CounterTextWatcher implements TextWatcher {

	public CounterTextWatcher(TextTool owner, TextView counterView, EditText editText, LinearLayout layout, ScrollView scrollView) {
		this.counterView = counterView;
		this.editText = editText;
		this.layout = layout;
		this.scrollView = scrollView;
		this.owner = owner;
	}

	public final EditText editText;

	public final LinearLayout layout;

	public final ScrollView scrollView;

	public final TextTool owner;

	public final TextView counterView;

	@Override
	public final void afterTextChanged(Editable s) {
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count) {
		// The label only shows the count; e.g. a fifth character gives "5 / 2000", and nothing
		// here stops input past 2000.
		counterView.setText(s.length() + " / 2000");
		owner.fillHistory(editText, layout, scrollView);
	}
}
