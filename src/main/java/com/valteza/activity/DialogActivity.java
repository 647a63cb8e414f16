/*
 * Builds the dialog from intent extras in onCreate, hides every button that has no label, and
 * reports through setResult which control ended the dialog. The result is preset to 4 at the
 * start, so any finish not caused by a click keeps that value; each click overwrites it just
 * before finish.
 */
package com.valteza.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.valteza.comm.test.activity.BaseFragmentActivity;
import com.valteza.mlearning.R;

import java.io.Serializable;

/**
 * A message dialog shown as an activity. It always finishes with result code 2001 and the int
 * extra "returnButton": 0 positive, 1 neutral, 2 negative, 3 the close mark, 4 back or a touch
 * outside.
 * <p>Extras: "dialogStringBean" (the texts), "showDialogIcon" (default true) and
 * "isFinishOnTouchOutside" (default true).</p>
 */
public class DialogActivity extends BaseFragmentActivity implements View.OnClickListener {

	/**
	 * Returned for every way the dialog ends, back included; the caller tells the choices apart by
	 * the returnButton extra.
	 */
	public static final int RESULT_CODE = 2001;
	private static final String RETURN_BUTTON = "returnButton";

	/**
	 * The texts of the dialog. A null or empty button label hides that button.
	 */
	public static class dialogStringBean implements Serializable {
		private static final long serialVersionUID = 1L;
		public String title;
		public String content;
		public String positive;
		public String negative;
		public String neutral;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dialog);
		// Back and a touch outside finish without a button; this result stands for them.
		setReturnButton(4);
		// With false, only the buttons, the close mark and back can end the dialog.
		setFinishOnTouchOutside(getIntent().getBooleanExtra("isFinishOnTouchOutside", true));

		dialogStringBean bean = (dialogStringBean) getIntent().getSerializableExtra("dialogStringBean");
		if (bean == null) {
			// Missing texts give an empty bean: the title and content are blank and all three
			// buttons are hidden, leaving only the close mark and back.
			bean = new dialogStringBean();
		}
		findViewById(R.id.dialog_icon).setVisibility(
				getIntent().getBooleanExtra("showDialogIcon", true) ? View.VISIBLE : View.GONE);
		((TextView) findViewById(R.id.dialog_title)).setText(bean.title);
		((TextView) findViewById(R.id.dialog_content)).setText(bean.content);
		findViewById(R.id.dialog_top_cance).setOnClickListener(this);
		setButton(R.id.dialog_button_positive, bean.positive);
		setButton(R.id.dialog_button_neutral, bean.neutral);
		setButton(R.id.dialog_button_negative, bean.negative);
	}

	private void setButton(int id, String label) {
		Button button = (Button) findViewById(id);
		// A hidden button gets no listener, so its code can never be returned.
		if (label == null || label.length() == 0) {
			button.setVisibility(View.GONE);
		} else {
			button.setText(label);
			button.setOnClickListener(this);
		}
	}

	private void setReturnButton(int returnButton) {
		// setResult only stores the value, which reaches the caller when the activity finishes, so
		// the last call before finish wins.
		setResult(RESULT_CODE, new Intent().putExtra(RETURN_BUTTON, returnButton));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_button_positive:
			setReturnButton(0);
			break;
		case R.id.dialog_button_neutral:
			setReturnButton(1);
			break;
		case R.id.dialog_button_negative:
			setReturnButton(2);
			break;
		case R.id.dialog_top_cance:
			setReturnButton(3);
			break;
		default:
			// Other views return before finish, leaving the dialog open and the stored result
			// unchanged.
			return;
		}
		finish();
	}
}
