/*
 * Implements the user server calls: login, registration with SMS codes, password reset, profile
 * reads and updates, avatar upload, feedback and behaviour logs. getInstance builds the default
 * _UserApi on first use, and the inherited constructor stores it in the static field. Every call
 * except uploadFace is a blocking GET that HttpHelper builds from a path constant and
 * parameter-name constants, with each value URL-encoded by addVariable. uploadFace instead posts a
 * form through Apache HttpClient. Every method returns null on failure, so callers must check, and
 * all of them block, so they belong on a worker thread, for example through AsyncHelper.
 */
package com.valteza.api.impl;

import android.util.Base64;

import com.google.gson.Gson;
import com.valteza.api.UserApi;
import com.valteza.api.bean.Result;
import com.valteza.api.bean.app.AppVersionResult;
import com.valteza.api.bean.feedback.FeedbackResult;
import com.valteza.api.bean.user.CheckNameResult;
import com.valteza.api.bean.user.LoginResult;
import com.valteza.api.bean.user.ResetPasswordResult;
import com.valteza.api.bean.user.SecretKeyResult;
import com.valteza.api.bean.user.SignUpResult;
import com.valteza.api.bean.user.SmsValidationResult;
import com.valteza.api.bean.user.UpdateUserResult;
import com.valteza.api.bean.user.UserDataResult;
import com.valteza.api.bean.user.UserListResult;
import com.valteza.api.bean.user.saveUserOperateResult;
import com.valteza.comm.net.HttpHelper;
import com.valteza.tools.FileUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Shared UserApi. Each constructed instance replaces the one that getInstance returns.
 */
public abstract class AbstractUserApi extends AbstractApi implements UserApi {
	/**
	 * Null until an instance is constructed; it is typed as the UserApi interface, so getInstance
	 * hands out only the interface methods.
	 */
	private static UserApi clientApi;

	protected AbstractUserApi() {
		clientApi = this;
	}

	public static UserApi getInstance() {
		if (clientApi == null)
			new _UserApi();
		return clientApi;
	}

	/**
	 * Default implementation. Each method calls one server action whose path and parameter names
	 * are the constants below.
	 */
	static class _UserApi extends AbstractUserApi {

		@Override
		public LoginResult login(String userName, String password) {
			// cache(false) adds Cache-Control: no-store and UseCache(false) turns off
			// setUseCaches, so a login reply is neither stored in nor served from an HTTP response
			// cache.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_LOGIN))
					.addVariable(URL_LOGIN_NAME, userName)
					.addVariable(URL_LOGIN_PASSWORD, password)
					.cache(false)
					.UseCache(false)
					.get(LoginResult.class);
		}

		/**
		 * @param jsonStr {"mobile":...}
		 */
		@Override
		public SecretKeyResult getSecretKey(String jsonStr) {
			// jsonStr is sent unparsed as one query value; addVariable URL-encodes its braces,
			// quotes and colons.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETSECRETKEY))
					.addVariable(URL_GETSECRETKEY_JSON, jsonStr)
					.cache(false)
					.UseCache(false)
					.get(SecretKeyResult.class);
		}

		@Override
		public AppVersionResult checkAppVersion(String version) {
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_CHECKVERSION))
					.addVariable(URL_CHECKVERSION_VERSION, version)
					.cache(false)
					.UseCache(false)
					.get(AppVersionResult.class);
		}

		@Override
		public SignUpResult signUp(String userName, String password, String name,
				String mobile, String email, String smsCode) {
			// name goes to authUserData.name through URL_SIGNUP_NICKNAME, while userName goes to
			// authUserData.loginName; a null email or other null string is simply left out of the
			// query.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_SIGNUP))
					.addVariable(URL_SIGNUP_NAME, userName)
					.addVariable(URL_SIGNUP_PASSWORD, password)
					.addVariable(URL_SIGNUP_MOBILE, mobile)
					.addVariable(URL_SIGNUP_NICKNAME, name)
					.addVariable(URL_SIGNUP_EMAIL, email)
					.addVariable(URL_SIGNUP_CODE, smsCode)
					.cache(false)
					.UseCache(false)
					.get(SignUpResult.class);
		}

		@Override
		public UserDataResult getUserData(int userId) {
			// userId is boxed, so it is always sent, even when it is 0.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETUSERDATA))
					.addVariable(URL_GETUSERDATA_ID, userId)
					.cache(false)
					.UseCache(false)
					.get(UserDataResult.class);
		}

		/**
		 * Sends the file as Base64 in a UTF-8 POST form, with its own client as submitExam does.
		 * Returns null when the file cannot be read or the request fails.
		 */
		@Override
		public Result uploadFace(int userId, String filePath) {
			// Stays null unless the server answers exactly 200 with a body that Gson can parse.
			Result result = null;
			try {
				List<NameValuePair> pairs = new ArrayList<NameValuePair>();
				pairs.add(new BasicNameValuePair(URL_UPLOADFACE_ID, String.valueOf(userId)));
				// NO_WRAP keeps the Base64 text on one line with no line breaks;
				// UrlEncodedFormEntity then percent-encodes its '+', '/' and '=' characters.
				pairs.add(new BasicNameValuePair(URL_UPLOADFACE_DATA,
						Base64.encodeToString(readFile(filePath), Base64.NO_WRAP)));
				HttpPost httpPost = new HttpPost(getFullUrl(URL_UPLOADFACE));
				// The form body is encoded as UTF-8, the same charset the reply is decoded with
				// below.
				httpPost.setEntity(new UrlEncodedFormEntity(pairs, "UTF-8"));
				// A separate client is used because HttpHelper only builds GETs with their values
				// in the query string, and this call needs a POST body.
				HttpClient httpClient = new DefaultHttpClient();
				HttpResponse httpResponse = httpClient.execute(httpPost);
				if (httpResponse.getStatusLine().getStatusCode() == 200) {
					// The whole body is read as UTF-8 text before Gson parses it into a plain
					// Result.
					String strResult = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
					result = new Gson().fromJson(strResult, Result.class);
				}
			} catch (Exception e) {
				// Any failure ends here and leaves result null: a missing file, a read error, a
				// network error or bad JSON.
				e.printStackTrace();
			}
			return result;
		}

		/**
		 * Reads the whole file into memory; Base64 then grows it by a third, so 30000 bytes become
		 * 40000 characters of form data.
		 */
		private static byte[] readFile(String filePath) throws IOException {
			InputStream in = new FileInputStream(filePath);
			try {
				// The finally closes the stream whether toBytes returns or throws; an IOException
				// from it reaches uploadFace's catch.
				return FileUtils.toBytes(in);
			} finally {
				in.close();
			}
		}

		/**
		 * @param jsonStr {"mobile":...,"secretKey":...}
		 * @param type 1 register, 2 reset password
		 */
		@Override
		public SmsValidationResult sendSmsValidation(String jsonStr, int type) {
			// type is sent as smsData.type; jsonStr takes the same form as in getSecretKey, with
			// the secret key added.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_SENDSMS))
					.addVariable(URL_SENDSMS_JSON, jsonStr)
					.addVariable(URL_SENDSMS_TYPE, type)
					.cache(false)
					.UseCache(false)
					.get(SmsValidationResult.class);
		}

		@Override
		public Result submitFeedback(int userId, String content, String contact) {
			// A null contact is left out of the query, so the server then gets only the user id
			// and the content.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_SUBMITFEEDBACK))
					.addVariable(URL_SUBMITFEEDBACK_USERID, userId)
					.addVariable(URL_SUBMITFEEDBACK_CONTENT, content)
					.addVariable(URL_SUBMITFEEDBACK_CONTACT, contact)
					.cache(false)
					.UseCache(false)
					.get(Result.class);
		}

		@Override
		public FeedbackResult getSuggestionFeedback(int userId, int page, int pageSize) {
			// page and pageSize go to the shared pager.* names, the same names that
			// getNewsReplyList and getUserList use.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETFEEDBACK))
					.addVariable(URL_GETFEEDBACK_USERID, userId)
					.addVariable(URL_GETFEEDBACK_PAGE, page)
					.addVariable(URL_GETFEEDBACK_PAGESIZE, pageSize)
					.cache(false)
					.UseCache(false)
					.get(FeedbackResult.class);
		}

		@Override
		public UserListResult getUserList(int page, int pageSize) {
			// This is the only call here without cache(false) and UseCache(false). Both switches
			// stay true, so HttpURLConnection may answer from an installed response cache, and no
			// Cache-Control header is sent.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_GETUSERLIST))
					.addVariable(URL_GETUSERLIST_PAGE, page)
					.addVariable(URL_GETUSERLIST_PAGESIZE, pageSize)
					.get(UserListResult.class);
		}

		@Override
		public CheckNameResult checkName(String userName) {
			// The login name is the only parameter, so a null name sends a request with no query
			// string at all.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_CHECKNAME))
					.addVariable(URL_CHECKNAME_NAME, userName)
					.cache(false)
					.UseCache(false)
					.get(CheckNameResult.class);
		}

		@Override
		public ResetPasswordResult resetPassword(String userName, String smsCode, String newPassword) {
			// smsCode is sent as smsData.code, the same parameter name that signUp uses for its
			// SMS code.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_RESETPASSWORD))
					.addVariable(URL_RESETPASSWORD_NAME, userName)
					.addVariable(URL_RESETPASSWORD_PASSWORD, newPassword)
					.addVariable(URL_RESETPASSWORD_CODE, smsCode)
					.cache(false)
					.UseCache(false)
					.get(ResetPasswordResult.class);
		}

		/**
		 * Null strings are not sent, so the server keeps those fields.
		 */
		@Override
		public UpdateUserResult updateUserData(int userId, String userName, String name,
				String mobile, String email, int sex) {
			// userId and sex are ints and so are always sent: the server receives a sex value even
			// when only the email changes.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_UPDATEUSER))
					.addVariable(URL_UPDATEUSER_ID, userId)
					.addVariable(URL_UPDATEUSER_LOGINNAME, userName)
					.addVariable(URL_UPDATEUSER_NAME, name)
					.addVariable(URL_UPDATEUSER_MOBILE, mobile)
					.addVariable(URL_UPDATEUSER_EMAIL, email)
					.addVariable(URL_UPDATEUSER_SEX, sex)
					.cache(false)
					.UseCache(false)
					.get(UpdateUserResult.class);
		}

		/**
		 * @param jsonStr the Gson form of a list of UserBehaviorBean
		 */
		@Override
		public saveUserOperateResult saveUserOperate(String jsonStr) {
			// The behaviour list travels in the query string, so the URL grows with every entry.
			return HttpHelper.getInstance()
					.build(getFullUrl(URL_SAVEUSEROPERATE))
					.addVariable(URL_SAVEUSEROPERATE_JSON, jsonStr)
					.cache(false)
					.UseCache(false)
					.get(saveUserOperateResult.class);
		}

		/**
		 * Parameter names take the server's object.field form; login, signUp, checkName and
		 * resetPassword all share authUserData.loginName.
		 */
		public static final String URL_LOGIN = "/mlearning/RsSrvAction!login.action";
		public static final String URL_LOGIN_NAME = "authUserData.loginName";
		public static final String URL_LOGIN_PASSWORD = "authUserData.password";

		public static final String URL_GETSECRETKEY = "/mlearning/RsSrvAction!getSecretKey.action";
		public static final String URL_GETSECRETKEY_JSON = "jsonStr";

		public static final String URL_SENDSMS = "/mlearning/RsSrvAction!sendSmsValidation.action";
		public static final String URL_SENDSMS_JSON = "jsonStr";
		public static final String URL_SENDSMS_TYPE = "smsData.type";

		public static final String URL_CHECKVERSION = "/mlearning/RsSrvAction!checkAppVersion.action";
		public static final String URL_CHECKVERSION_VERSION = "appVersionData.versionName";

		public static final String URL_SIGNUP = "/mlearning/RsSrvAction!register.action";
		public static final String URL_SIGNUP_NAME = "authUserData.loginName";
		public static final String URL_SIGNUP_PASSWORD = "authUserData.password";
		public static final String URL_SIGNUP_MOBILE = "authUserData.mobile";
		public static final String URL_SIGNUP_NICKNAME = "authUserData.name";
		public static final String URL_SIGNUP_EMAIL = "authUserData.email";
		public static final String URL_SIGNUP_CODE = "smsData.code";

		public static final String URL_GETUSERDATA = "/mlearning/RsSrvAction!getAuthUserInfo.action";
		public static final String URL_GETUSERDATA_ID = "authUserData.id";

		public static final String URL_UPLOADFACE = "/mlearning/RsSrvAction!uploadUserPic.action";
		public static final String URL_UPLOADFACE_ID = "authUserData.id";
		public static final String URL_UPLOADFACE_DATA = "faceData";

		public static final String URL_SUBMITFEEDBACK = "/mlearning/RsSrvAction!saveSuggestion.action";
		public static final String URL_SUBMITFEEDBACK_USERID = "suggestionData.userId";
		public static final String URL_SUBMITFEEDBACK_CONTENT = "suggestionData.content";
		public static final String URL_SUBMITFEEDBACK_CONTACT = "suggestionData.contact";

		public static final String URL_GETFEEDBACK = "/mlearning/RsSrvAction!getSuggestionList.action";
		public static final String URL_GETFEEDBACK_USERID = "suggestionData.userId";
		public static final String URL_GETFEEDBACK_PAGE = "pager.currentPage";
		public static final String URL_GETFEEDBACK_PAGESIZE = "pager.pageSize";

		public static final String URL_GETUSERLIST = "/mlearning/RsSrvAction!getAuthUserList.action";
		public static final String URL_GETUSERLIST_PAGE = "pager.currentPage";
		public static final String URL_GETUSERLIST_PAGESIZE = "pager.pageSize";

		public static final String URL_CHECKNAME = "/mlearning/RsSrvAction!checkLoginName.action";
		public static final String URL_CHECKNAME_NAME = "authUserData.loginName";

		public static final String URL_RESETPASSWORD = "/mlearning/RsSrvAction!resetPassword.action";
		public static final String URL_RESETPASSWORD_NAME = "authUserData.loginName";
		public static final String URL_RESETPASSWORD_PASSWORD = "authUserData.password";
		public static final String URL_RESETPASSWORD_CODE = "smsData.code";

		public static final String URL_UPDATEUSER = "/mlearning/RsSrvAction!updateAuthUser.action";
		public static final String URL_UPDATEUSER_ID = "authUserData.id";
		public static final String URL_UPDATEUSER_LOGINNAME = "authUserData.loginName";
		public static final String URL_UPDATEUSER_NAME = "authUserData.name";
		public static final String URL_UPDATEUSER_MOBILE = "authUserData.mobile";
		public static final String URL_UPDATEUSER_EMAIL = "authUserData.email";
		public static final String URL_UPDATEUSER_SEX = "authUserData.sex";

		public static final String URL_SAVEUSEROPERATE = "/mlearning/RsSrvAction!saveUserOperate.action";
		public static final String URL_SAVEUSEROPERATE_JSON = "jsonStr";
	}
}
