/*
 * Sends the feedback form: Submit trims content and contact, refuses empty content, sends both
 * with submitFeedback under a non-cancelable progress dialog, and on success clears both fields
 * and asks the first SetTab host that getSetTab finds to change tabs.
 */
package com.valteza.fragment;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.valteza.api.bean.Result;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.mlearning.R;
import com.valteza.service.UserService;
import com.valteza.service.impl.AbstractUserService;

import java.util.List;
import java.util.concurrent.Callable;

/**
 * 提交反馈(意见反馈界面的第一个Tab)。提交成功后清空表单，并让宿主切换到"我的反馈"。
 */
public class SubmitFeedbackFragment extends Fragment implements View.OnClickListener {

	/**
	 * 由宿主(FeedbackFragment)实现：切换到"我的反馈"Tab。
	 */
	public interface SetTab {
		void setTab();
	}

	private UserService userService;
	/**
	 * Both are read in submit and cleared there after a successful send.
	 */
	private EditText et_content, et_contact;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userService = AbstractUserService.newInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_feedback_submit, container, false);
		et_content = (EditText) view.findViewById(R.id.user_feedback_content);
		et_contact = (EditText) view.findViewById(R.id.user_feedback_contact);
		view.findViewById(R.id.user_feedback_submit_btn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_feedback_submit_btn:
			submit();
			break;
		default:
			break;
		}
	}

	/**
	 * support-v4 19.1 registers the &lt;fragment&gt; tags of FeedbackFragment's layout with the
	 * activity's FragmentManager, so getParentFragment() is null there and the host is looked up
	 * among the activity's fragments, then the activity itself.
	 */
	private SetTab getSetTab() {
		// A real parent that implements SetTab is preferred over the wider search below.
		if (getParentFragment() instanceof SetTab) {
			return (SetTab) getParentFragment();
		}
		// getFragments() may return null, which is checked; instanceof is false for any null
		// entry, so such entries are passed over.
		List<Fragment> fragments = getActivity().getSupportFragmentManager().getFragments();
		if (fragments != null) {
			for (Fragment fragment : fragments) {
				if (fragment instanceof SetTab) {
					return (SetTab) fragment;
				}
			}
		}
		// Null when no host implements SetTab; the success path then only clears the form.
		return getActivity() instanceof SetTab ? (SetTab) getActivity() : null;
	}

	private void submit() {
		final String content = et_content.getText().toString().trim();
		final String contact = et_contact.getText().toString().trim();
		// Only content is required; an empty contact is sent as the empty string.
		if ("".equals(content)) {
			Toast.makeText(getActivity(), R.string.user_feedback_content_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		AsyncHelper.getInstance().async(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				// AbstractUserService.submitFeedback(feedback, contactInformation)
				return userService.submitFeedback(content, contact);
			}
		}, new AsyncHelper.UIRunnable<Result>() {
			// Built at the click with the activity of that moment; the overridden show() makes the
			// dialog non-cancelable with the submitting message.
			ProgressDialog progressDialog = new ProgressDialog(getActivity()) {
				@Override
				public void show() {
					setCancelable(false);
					setMessage(getString(R.string.user_feedback_submitting));
					super.show();
				}
			};

			@Override
			public void run(Result t) {
				progressDialog.dismiss();
				// A null Result or non-zero resultCode is a failure: the server msg is shown if it
				// has text, otherwise the generic failure string, and the form keeps its text for
				// another try.
				if (t == null || t.resultCode != 0) {
					Toast.makeText(getActivity(), (t == null || t.msg == null || "".equals(t.msg))
							? getString(R.string.user_feedback_submit_fail) : t.msg, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), R.string.user_feedback_submit_success, Toast.LENGTH_SHORT).show();
					et_content.setText("");
					et_contact.setText("");
					// The host is looked up only now, after the send, so the tab change reaches
					// whatever host the fragment has at that moment.
					SetTab setTab = getSetTab();
					if (setTab != null) {
						setTab.setTab();
					}
				}
			}

			@Override
			public void onPreExecute() {
				progressDialog.show();
			}
		});
	}
}
