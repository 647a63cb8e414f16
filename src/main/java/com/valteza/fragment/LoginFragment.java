/*
 * Reads a user name and password, sends them to the user service through AsyncHelper and reports
 * the outcome with toasts. A progress dialog is shown in onPreExecute and dismissed when the
 * answer arrives. Only a result whose resultString is "success" ends the host activity with
 * RESULT_OK.
 */
package com.valteza.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import com.valteza.api.bean.user.LoginResult;
import com.valteza.comm.net.AsyncHelper;
import com.valteza.mlearning.R;
import com.valteza.service.UserService;
import com.valteza.service.impl.AbstractUserService;

import java.util.concurrent.Callable;

/**
 * 登录界面。登录成功后以RESULT_OK结束所在的Activity。
 */
public class LoginFragment extends Fragment implements View.OnClickListener {
	private UserService userService;
	private EditText et_name, et_password;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		userService = AbstractUserService.newInstance(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.user_login, container, false);
		et_name = (EditText) view.findViewById(R.id.user_login_name);
		et_password = (EditText) view.findViewById(R.id.user_login_password);
		view.findViewById(R.id.user_login_btn).setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		login();
	}

	private void login() {
		// The name is trimmed but the password is not, so a name of only spaces counts as empty
		// while a password is sent as typed.
		final String userName = et_name.getText().toString().trim();
		final String password = et_password.getText().toString();
		if ("".equals(userName) || "".equals(password)) {
			Toast.makeText(getActivity(), R.string.user_login_empty, Toast.LENGTH_SHORT).show();
			return;
		}
		AsyncHelper.getInstance().async(new Callable<LoginResult>() {
			@Override
			public LoginResult call() throws Exception {
				return userService.login(userName, password);
			}
		}, new AsyncHelper.UIRunnable<LoginResult>() {
			// One dialog per login attempt, built with the callback; the overridden show makes it
			// non-cancellable, so only run() closes it.
			ProgressDialog progressDialog = new ProgressDialog(getActivity()) {
				@Override
				public void show() {
					setCancelable(false);
					setMessage(getString(R.string.user_login_ing));
					super.show();
				}
			};

			@Override
			public void run(LoginResult t) {
				progressDialog.dismiss();
				// A null result means no answer came back and is reported as a network error.
				if (t == null) {
					Toast.makeText(getActivity(), R.string.user_network_error, Toast.LENGTH_LONG).show();
				} else if ("success".equals(t.resultString)) {
					Toast.makeText(getActivity(), R.string.user_login_success, Toast.LENGTH_SHORT).show();
					getActivity().setResult(Activity.RESULT_OK);
					getActivity().finish();
				} else {
					// The server's message is shown when present, otherwise the generic failure
					// text.
					Toast.makeText(getActivity(), (t.msg == null || "".equals(t.msg))
							? getString(R.string.user_login_fail) : t.msg, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onPreExecute() {
				progressDialog.show();
			}
		});
	}
}
