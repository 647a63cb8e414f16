/*
 * Provides the app's user-account service: login, sign-up, SMS codes, profile sync, feedback,
 * behaviour logging and app download. Remote calls go through the AbstractUserApi singleton, and
 * their results are mirrored into a local UserDao table, a static current-user bean and a LOGOUT
 * flag in shared preferences. getCurrentUser combines the flag and the bean, so login must call
 * setCurrentUser before any call that needs getUserId. Behaviour records pile up in
 * UserBehaviorDao and are handed to a background sync task. Login observers hear about both table
 * changes and preference changes.
 */
package com.valteza.service.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.os.Handler;

import com.google.gson.Gson;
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
import com.valteza.api.impl.AbstractUserApi;
import com.valteza.comm.sync.SyncTask;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.comm.sync.imp.synctask.paramBean.DownloadParamBean;
import com.valteza.comm.test.activity.i.SyncTaskHelper;
import com.valteza.service.UserService;
import com.valteza.service.bean.user.UserBean;
import com.valteza.service.bean.user.UserBehaviorBean;
import com.valteza.service.dao.UserBehaviorDao;
import com.valteza.service.dao.UserDao;
import com.valteza.service.synctask.paramBean.SubmitUserBehaviorParamBean;
import com.valteza.service.synctask.paramBean.TaskInfo;

import java.io.File;
import java.util.Arrays;
import java.util.List;

abstract public class AbstractUserService extends AbstractService implements UserService {

    public AbstractUserService(Context context) {
        super(context);
    }

    /**
     * Callers get the nested _UserService implementation through this factory.
     */
    static public AbstractUserService newInstance(Context context) {
        return new _UserService(context);
    }

    static class _UserService extends AbstractUserService {

        /**
         * Used both as the behaviour-upload threshold and as the feedback page size when the
         * caller passes zero or less.
         */
        final static int DEFAULT_PAGESIZE = 10;
        final static String LOGOUT = "logout";
        /**
         * Static, so every service instance in the process shares one cached current user; logout
         * leaves it set and relies on the LOGOUT flag instead.
         */
        static UserBean userBean;
        Gson gson = new Gson();
        /**
         * Holds "V" followed by the package versionName, or stays empty if the package lookup
         * fails; every stored behaviour record is stamped with it.
         */
        String versionName = "";
        DataSetObservable dataSetObservable = new DataSetObservable();

        UserDao userDao;
        UserBehaviorDao userBehaviorDao;
        SharedPreferences sharedPreferences;
        SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener;
        private ContentObserver contentObserver;

        SyncTaskHelper syncTaskHelper;

        public _UserService(Context context) {
            super(context);
            try {
                versionName = "V"
                        + context.getPackageManager()
                                .getPackageInfo(context.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            userDao = new UserDao(context);
            userBehaviorDao = new UserBehaviorDao(context);
            // The preferences file is named after this class and holds only the LOGOUT flag.
            sharedPreferences = context.getSharedPreferences(_UserService.class.getName(), Context.MODE_MULTI_PROCESS);
            // A null helper turns commitUserOperate and downloadAPP into no-ops, and downloadAPP
            // then returns null.
            syncTaskHelper = (SyncTaskHelper) getContext().getSystemService("synctask_service");
        }

        /**
         * Clearing LOGOUT is what makes getCurrentUser return this bean instead of null; commit()
         * writes synchronously so the flag is stored before the next read.
         */
        private void setCurrentUser(UserBean userBean) {
            _UserService.userBean = userBean;
            sharedPreferences.edit().putBoolean(LOGOUT, false).commit();
        }

        @Override
        public UserBean getCurrentUser() {
            // The flag defaults to true, so before the first login this returns null.
            if(sharedPreferences.getBoolean(LOGOUT, true)) {
                return null;
            } else if(userBean==null) {
                List<UserBean> userBeans = getHistoryUserList(1, 1);
                if(userBeans.size()>0) {
                    userBean = userBeans.get(0);
                }
            }
            return userBean;
        }

        /**
         * Returns -1 when nobody is logged in; the API calls below pass that value through
         * unchanged.
         */
        protected int getUserId() {
            UserBean userBean = getCurrentUser();
            return userBean==null?-1:userBean.userId;
        }

        @Override
        public List<UserBean> getHistoryUserList(int currentPage, int pageSize) {
            return userDao.queryForDB(currentPage, pageSize);
        }

        @Override
        public void deleteHistoryUserList(UserBean userBean) {
            userDao.deleteForDB(Arrays.asList(userBean));
        }

        /**
         * Two-step request: first it fetches a secret key for the mobile number, then it sends the
         * SMS with that key.
         */
        @Override
        public SmsValidationResult sendSmsValidation(String mobile, int use) {
            SmsValidationResult smsValidationResult = null;

            GetSecretKeyJsonStr getSecretKeyJsonStr = new GetSecretKeyJsonStr();
            getSecretKeyJsonStr.mobile = mobile;
            final SecretKeyResult secretKeyResult = AbstractUserApi.getInstance().getSecretKey(gson.toJson(getSecretKeyJsonStr));
            // A null key result makes the method return null without trying to send the SMS.
            if(secretKeyResult!=null) {
                if(secretKeyResult.resultCode==0) {
                    SendSmsValidationJsonStr sendSmsValidationJsonStr = new SendSmsValidationJsonStr();
                    sendSmsValidationJsonStr.mobile = mobile;
                    sendSmsValidationJsonStr.secretKey = secretKeyResult.secretKey;
                    smsValidationResult = AbstractUserApi.getInstance().sendSmsValidation(gson.toJson(sendSmsValidationJsonStr), use);
                } else {
                    // Carries the key request's failure code forward. For example, key resultCode
                    // 3 gives a result with resultCode 3 and every other field left at its
                    // default.
                    smsValidationResult = new SmsValidationResult();
                    smsValidationResult.resultCode = secretKeyResult.resultCode;
                }
            }
            return smsValidationResult;
        }

        @Override
        public LoginResult login(String userName, String passWord) {
            LoginResult loginResult = AbstractUserApi.getInstance().login(userName, passWord);
            // Success is judged only by resultString equal to "success", not by resultCode.
            if(loginResult!=null && "success".equals(loginResult.resultString)) {
                final UserBean queryBean = new UserBean();
                // A non-numeric userId makes parseInt throw NumberFormatException.
                queryBean.userId = Integer.parseInt(loginResult.userId);
                List<UserBean> userBeans = userDao.queryForDB(queryBean);
                UserBean newUserBean;
                // Reuses the stored row for this user so that columns not refreshed here keep
                // their saved values; otherwise a fresh bean holding only userId is filled in.
                if(userBeans.size()>0) {
                    newUserBean = userBeans.get(0);
                } else {
                    newUserBean = queryBean;
                }
                newUserBean.userName = userName;
                newUserBean.passWord = passWord;
                newUserBean.totalIntegral = loginResult.totalIntegral;
                newUserBean.sessionId = loginResult.sessionId;
                newUserBean.servicePhone = loginResult.servicePhone;
                userDao.saveForDB(newUserBean);
                // Must come after saveForDB and before getUserData, because getUserData reads the
                // id through getCurrentUser.
                setCurrentUser(newUserBean);
                getUserData();
            }
            return loginResult;
        }

        @Override
        public void logout() {
            sharedPreferences.edit().putBoolean(LOGOUT, true).commit();
        }

        @Override
        public SignUpResult signUp(String userName, String passWord, String nickName, String phone, String email, String smsCode) {
            SignUpResult signUpResult = AbstractUserApi.getInstance().signUp(userName, passWord, nickName, phone, email, smsCode);
            if(signUpResult!=null && "success".equals(signUpResult.resultString)) {
                // Logs the new account in straight away; the login result is discarded and only
                // the sign-up result is returned.
                login(userName, passWord);
            }
            return signUpResult;
        }

        @Override
        public CheckNameResult checkName(String userName) {
            return AbstractUserApi.getInstance().checkName(userName);
        }

        @Override
        public ResetPasswordResult resetPassword(String newPassWord, String userName, String smsCode) {
            // The API takes its arguments in a different order (userName, smsCode, newPassWord)
            // from this method's parameters.
            return AbstractUserApi.getInstance().resetPassword(userName, smsCode, newPassWord);
        }

        @Override
        public UserDataResult getUserData() {
            // Uses the current user's id, or -1 if none, and on resultCode 0 copies the profile
            // fields into the shared current-user bean and writes them to the table.
            final UserDataResult userDataResult = AbstractUserApi.getInstance().getUserData(getUserId());
            if(userDataResult!=null && userDataResult.resultCode==0) {
                final UserBean userBean = getCurrentUser();
                userBean.picUrl = userDataResult.picUrl;
                userBean.name = userDataResult.name;
                userBean.userType = userDataResult.userType;
                userBean.sex = userDataResult.sex;
                userBean.unit = userDataResult.unit;
                userDao.updataForDB(userBean);
            }
            return userDataResult;
        }

        @Override
        public UpdateUserResult updateUserData(String userName, String nickName, String mobile, String email, int sex) {
            UpdateUserResult updateUserResult = AbstractUserApi.getInstance().updateUserData(getUserId(), userName, nickName, mobile, email, sex);
            if(updateUserResult!=null && updateUserResult.resultCode==0) {
                // Refetches the profile so the cached bean and the table pick up the server's new
                // values.
                getUserData();
            }
            return updateUserResult;
        }

        @Override
        public UserListResult getUserList(int currntPage, int pageSize) {
            return AbstractUserApi.getInstance().getUserList(currntPage, pageSize);
        }

        @Override
        public void saveUserOperate(String behavior, String content) {
            System.out.println("behavior="+behavior+"---content="+content);
            final UserBehaviorBean userBehaviorBean = new UserBehaviorBean();
            final UserBean userBean = getCurrentUser();
            userBehaviorBean.versionName = versionName;
            // Behaviour logged while nobody is logged in is stored with userId -1; a null content
            // is saved as an empty string.
            userBehaviorBean.userId = userBean==null?-1:userBean.userId;
            userBehaviorBean.behavior = behavior;
            userBehaviorBean.content = content==null?"":content;
            userBehaviorDao.createForDB(userBehaviorBean);

            // Upload once a full page of behaviours has accumulated
            List<UserBehaviorBean> userBehaviorBeans = userBehaviorDao.queryForDB(1, DEFAULT_PAGESIZE);
            // The query is capped at DEFAULT_PAGESIZE rows, so this holds whenever ten or more
            // records are pending. With 9 stored the method returns; the 10th call triggers an
            // upload.
            if(userBehaviorBeans.size()==DEFAULT_PAGESIZE) {
                commitUserOperate();
            }
        }

        @Override
        public void saveUserOperate(String behavior) {
            saveUserOperate(behavior, null);
        }

        @Override
        public void commitUserOperate() {
            if(syncTaskHelper != null) {
                SyncTaskInfo syncTaskInfo = null;
                List<SyncTaskInfo> infos = syncTaskHelper.getAllSyncTaskInfo();
                Gson gson = new Gson();
                // Each sync task's id is a Gson-serialised TaskInfo; the first one of the
                // user-behaviour type is reused so that no second upload task is created.
                for(SyncTaskInfo info : infos) {
                    TaskInfo taskInfo = gson.fromJson(info.id, TaskInfo.class);
                    if(taskInfo.taskType == TaskInfo.TYPE_USERBEHAVIOR) {
                        syncTaskInfo = info;
                        break;
                    }
                }
                if(syncTaskInfo == null) {
                    // Builds a new upload task with id and userId both -1 and state INVALID; its
                    // parameter bean reads from this context.
                    syncTaskInfo = new SyncTaskInfo();
                    final TaskInfo taskInfo = new TaskInfo();
                    taskInfo.id = -1;
                    taskInfo.taskType = TaskInfo.TYPE_USERBEHAVIOR;
                    taskInfo.userId = -1;
                    syncTaskInfo.id = new Gson().toJson(taskInfo);
                    syncTaskInfo.name = "上传用户行为";
                    syncTaskInfo.state = SyncTask.State.INVALID.getValue();
                    syncTaskInfo.setParamBean(new SubmitUserBehaviorParamBean(getContext()));
                }

                syncTaskHelper.startTask(syncTaskInfo);
            }
        }

        @Override
        public Result uploadFace(String fileName) {
            final Result result = AbstractUserApi.getInstance().uploadFace(getUserId(), fileName);
            if(result != null && result.resultCode == 0) {
                getUserData();
            }
            return result;
        }

        @Override
        public void registerLoginObserver(DataSetObserver dataSetObserver) {
            dataSetObservable.registerObserver(dataSetObserver);
            if (contentObserver == null) {
                // The observer and preference listener are created only on the first registration
                // and are never removed, even by unregisterLoginObserver. The no-argument Handler
                // binds to the calling thread's Looper, so this must be called on a thread that
                // has one.
                contentObserver = new ContentObserver(new Handler()) {
                    @Override
                    public void onChange(boolean selfChange) {
                        dataSetObservable.notifyChanged();
                    }
                };
                // The true flag also reports changes to URIs below the user table's URI, so any
                // user-row save or update notifies every registered observer.
                context.getContentResolver().registerContentObserver(userDao.getUri(), true, contentObserver);
                // Kept in a field because SharedPreferences holds its change listeners only
                // weakly. Since LOGOUT is the only key written here, this fires on each login and
                // logout.
                onSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
                    @Override
                    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                        dataSetObservable.notifyChanged();
                    }
                };
                sharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
            }
        }

        @Override
        public void unregisterLoginObserver(DataSetObserver dataSetObserver) {
            // Removes only this observer; the shared content observer and preference listener stay
            // registered.
            dataSetObservable.unregisterObserver(dataSetObserver);
        }

        @Override
        public Result submitFeedback(String feedback, String contactInformation) {
            return AbstractUserApi.getInstance().submitFeedback(getUserId(), feedback, contactInformation);
        }

        @Override
        public FeedbackResult getSuggestionFeedback(int currentPage, int pageSize) {
            if(pageSize<=0) {
                // For example, a pageSize of 0 becomes a request for 10 items.
                pageSize = DEFAULT_PAGESIZE;
            }
            return AbstractUserApi.getInstance().getSuggestionFeedback(getUserId(), currentPage, pageSize);
        }

        @Override
        public AppVersionResult checkAppVersion(String versionName) {
            return AbstractUserApi.getInstance().checkAppVersion(versionName);
        }

        @Override
        public SyncTaskInfo downloadAPP(String downloadUrl, String destFile) {
            // Removes any earlier file at the destination so that the download writes a fresh
            // copy.
            new File(destFile).delete();
            SyncTaskInfo syncTaskInfo = null;
            if (syncTaskHelper != null) {
                // A new app-type download task is built and started on every call, with no search
                // for an existing one, and it is returned so the caller can follow its progress.
                syncTaskInfo = new SyncTaskInfo();
                final TaskInfo taskInfo = new TaskInfo();
                taskInfo.id = -1;
                taskInfo.taskType = TaskInfo.TYPE_APP;
                taskInfo.userId = -1;
                syncTaskInfo.id = new Gson().toJson(taskInfo);
                syncTaskInfo.name = "下载“随时学”APP";
                syncTaskInfo.state = SyncTask.State.INVALID.getValue();
                syncTaskInfo.setParamBean(new DownloadParamBean(downloadUrl, destFile));
                syncTaskHelper.startTask(syncTaskInfo);
            }
            return syncTaskInfo;
        }

        /**
         * Gson turns this into the request body, using the field names as JSON keys, for example
         * {"mobile":...}.
         */
        class GetSecretKeyJsonStr {
            public String mobile;
        }

        /**
         * Serialised as the SMS request body with keys mobile and secretKey.
         */
        class SendSmsValidationJsonStr {
            public String mobile;
            public String secretKey;
        }
    }
}
