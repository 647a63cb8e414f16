/*
 * Edits the current user's nickname: the field is prefilled from the stored user, Save trims the
 * text and sends it with updateUserData under a non-cancelable progress dialog, and the outcome is
 * shown as a toast.
 */
package com.valteza.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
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
import com.valteza.service.bean.user.UserBean;
import com.valteza.service.impl.AbstractUserService;

import java.util.concurrent.Callable;

/**
 * 修改昵称。成功后以RESULT_OK和extra "name"(新昵称)结束所在的Activity。
 */
public class RenameFragment extends Fragment implements View.OnClickListener {
	private UserService userService;
	private EditText et_name;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set in onCreate, before onCreateView needs it to prefill the field.
		userService = AbstractUserService.newInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_rename, container, false);
		et_name = (EditText) view.findViewById(R.id.user_rename_name);
		UserBean userBean = userService.getCurrentUser();
		if (userBean != null && userBean.name != null) {
			et_name.setText(userBean.name);
			// Puts the cursor after the existing name, so typing appends to it.
			et_name.setSelection(userBean.name.length());
		}
		view.findViewById(R.id.user_rename_save).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.user_rename_save:
			// Trimmed, so a name of only spaces counts as empty in rename.
			rename(et_name.getText().toString().trim());
			break;
		default:
			break;
		}
	}

	private void rename(final String newName) {
		// An empty name is refused on the device and no request is made.
		if ("".equals(newName)) {
			Toast.makeText(getActivity(), R.string.user_rename_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		UserBean userBean = userService.getCurrentUser();
		// updateUserData(userName, name, phone, email, sex): the current sex is sent again so that
		// it is kept.
		final int sex = userBean == null ? 0 : userBean.sex;
		// The Callable makes the request; the UIRunnable shows its dialog in onPreExecute and gets
		// the Callable's Result in run.
		AsyncHelper.getInstance().async(new Callable<Result>() {
			@Override
			public Result call() throws Exception {
				return userService.updateUserData(null, newName, null, null, sex);
			}
		}, new AsyncHelper.UIRunnable<Result>() {
			// Built when the UIRunnable is created, at the click, with the activity of that
			// moment; the overridden show() makes the dialog non-cancelable with the updating
			// message each time it appears.
			ProgressDialog progressDialog = new ProgressDialog(getActivity()) {
				@Override
				public void show() {
					setCancelable(false);
					setMessage(getString(R.string.user_updating));
					super.show();
				}
			};

			@Override
			public void run(Result t) {
				progressDialog.dismiss();
				// A null Result or any non-zero resultCode is a failure; the server's msg is shown
				// when it has text, otherwise the generic failure string.
				if (t == null || t.resultCode != 0) {
					Toast.makeText(getActivity(), (t == null || t.msg == null || "".equals(t.msg))
							? getString(R.string.user_update_fail) : t.msg, Toast.LENGTH_LONG).show();
				} else {
					Toast.makeText(getActivity(), R.string.user_update_success, Toast.LENGTH_SHORT).show();
					// The new name goes back to the calling activity as extra "name" together with
					// RESULT_OK.
					getActivity().setResult(Activity.RESULT_OK, new Intent().putExtra("name", newName));
					getActivity().finish();
				}
			}

			@Override
			public void onPreExecute() {
				progressDialog.show();
			}
		});
	}
}
