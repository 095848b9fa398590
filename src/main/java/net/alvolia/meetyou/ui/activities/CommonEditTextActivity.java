/*
 * Lets the user edit one text value and hands it back to the caller as the activity result. The
 * caller supplies the toolbar title and starting text as intent extras, and the result carries the
 * same two keys, with DEFAULT_VALUE holding the edited text. The toolbar's right button is enabled
 * only while the field holds text, both on load and after every edit, unless the "addContact"
 * extra is present.
 */
package net.alvolia.meetyou.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import net.alvolia.meetyou.R;
import net.alvolia.meetyou.ui.controls.TiToolbar;

public class CommonEditTextActivity extends SwipeBackActivity implements
		View.OnClickListener {
	public static final String TITLE = "title";
	public static final String DEFAULT_VALUE = "defaultValue";
	private EditText editText;
	private TextView helpTextView;
	private TiToolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android needs window features requested before setContentView, so this call must stay
		// ahead of the layout inflation.
		supportRequestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
		setContentView(R.layout.activity_common_edittext);

		// Views must be looked up first because the listener setup and loadData both use the
		// fields assigned here.
		initFindView();
		initListener();
		loadData();
	}

	private void initFindView() {
		helpTextView = (TextView) findViewById(R.id.act_common_help_tv);
		editText = (EditText) findViewById(R.id.common_edit_text);
		toolbar = (TiToolbar) findViewById(R.id.tiToolbar);
	}

	private void initListener() {
		editText.addTextChangedListener(new InputTextWatcher());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		}
	}

	private void loadData() {
		final String title = getIntent().getStringExtra(TITLE);
		String defaultValue = getIntent().getStringExtra(DEFAULT_VALUE);
		editText.setText(defaultValue);
		// Places the cursor after the preset text, so the user keeps typing at the end instead of
		// the start.
		editText.setSelection(editText.getText().length());
		if (editText.getText().length() > 0) {
			toolbar.setRightEnabled(true);
		} else {
			toolbar.setRightEnabled(false);
		}
		toolbar.addRightView(TiToolbar.NORMALRIGHTTV);
		toolbar.setMidTitle(title);
		toolbar.setRightEnabled(editText.getText().length() > 0);
		toolbar.setToolbarRightClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra(TITLE, title);
				intent.putExtra(DEFAULT_VALUE, editText.getText().toString());
				// Returns result code 100 with the title echoed back, so a caller using one
				// launcher for several fields can tell which one was edited.
				setResult(100, intent);
				finish();
			}
		});
		// With the "addContact" extra, the help text is shown, the right button's text is replaced
		// and the button is enabled even when the preset text is empty; the watcher still disables
		// it again if the user later clears the field.
		if (getIntent().hasExtra("addContact")) {
			helpTextView.setVisibility(View.VISIBLE);
			toolbar.setToolbarRightText("发送");
			toolbar.setRightEnabled(true);
		}
	}

	class InputTextWatcher implements TextWatcher {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// Tracks emptiness on each edit: typing "a" enables the right button, and deleting
			// that last character disables it again.
			if (!s.toString().equals("")) {
				toolbar.setRightEnabled(true);
			} else {
				toolbar.setRightEnabled(false);
			}
		}

	}
}
