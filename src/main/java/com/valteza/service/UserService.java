/*
 * Declares the account operations: login and logout, listeners for changes in login state,
 * registration, password reset, profile and avatar updates, user lists, version checks, feedback
 * and logging of user actions. Login state is watched through DataSetObserver objects that are
 * added and removed in pairs with registerLoginObserver and unregisterLoginObserver. Resetting a
 * password or signing up takes the verification code that sendSmsValidation requests, with type 1
 * for sign-up and type 2 for password recovery. Past logins are kept as UserBean entries that can
 * be read page by page and deleted one at a time.
 */
package com.valteza.service;

import android.database.DataSetObserver;

import com.valteza.api.bean.Result;
import com.valteza.api.bean.app.AppVersionResult;
import com.valteza.api.bean.feedback.FeedbackResult;
import com.valteza.api.bean.user.CheckNameResult;
import com.valteza.api.bean.user.LoginResult;
import com.valteza.api.bean.user.ResetPasswordResult;
import com.valteza.api.bean.user.SignUpResult;
import com.valteza.api.bean.user.SmsValidationResult;
import com.valteza.api.bean.user.UpdateUserResult;
import com.valteza.api.bean.user.UserDataResult;
import com.valteza.api.bean.user.UserListResult;
import com.valteza.comm.sync.SyncTaskInfo;
import com.valteza.service.bean.user.UserBean;

import java.util.List;

public interface UserService {
    /**
     * 登录
     */
    LoginResult login(String userName, String password);

    /**
     * 注销
     */
    void logout();

    /**
     * 注册登录态变更监听器
     *
     * @param observer 监听器
     */
    void registerLoginObserver(DataSetObserver observer);

    /**
     * 解注册登录态变更监听器
     *
     * @param observer 监听器
     */
    void unregisterLoginObserver(DataSetObserver observer);

    /**
     * 重置密码
     *
     * @param newPassword 新密码
     * @param target      账户名
     * @param code        验证码
     */
    ResetPasswordResult resetPassword(String newPassword, String target, String code);

    /**
     * 发送验证码
     *
     * @param phone 手机号
     * @param type  类型 1-注册 2-找回密码
     */
    SmsValidationResult sendSmsValidation(String phone, int type);

    /**
     * 获取当前用户
     *
     * @return 当前用户
     */
    UserBean getCurrentUser();

    /**
     * 检查重名
     */
    CheckNameResult checkName(String name);

    /**
     * 注册用户
     */
    SignUpResult signUp(String userName, String password, String name, String phone, String email, String code);

    /**
     * 修改用户信息
     */
    UpdateUserResult updateUserData(String userName, String name, String phone, String email, int sex);

    /**
     * 修改用户头像
     */
    Result uploadFace(String img);

    /**
     * 获取用户个人信息
     */
    UserDataResult getUserData();

    /**
     * 获取用户列表
     */
    UserListResult getUserList(int pageIndex, int pageSize);

    /**
     * 版本检测
     */
    AppVersionResult checkAppVersion(String curVersionCode);

    /**
     * 保存用户操作记录
     */
    void saveUserOperate(String operateType);

    /**
     * 用户操作
     */
    void saveUserOperate(String operateType, String operateTarget);

    /**
     * 提交反馈
     */
    Result submitFeedback(String feedback, String contactInformation);

    /**
     * 获取应用内操作反馈
     */
    FeedbackResult getSuggestionFeedback(int pageIndex, int pageSize);

    /**
     * 获取历史登录用户列表
     */
    List<UserBean> getHistoryUserList(int currentPage, int pageSize);

    /**
     * Removes one entry from the list that getHistoryUserList pages through, identified by the
     * UserBean passed in.
     */
    void deleteHistoryUserList(UserBean userBean);

    /**
     * Returns a SyncTaskInfo, the same task record type the resource and exam services return, so
     * an app download can be followed like other sync tasks.
     */
    SyncTaskInfo downloadAPP(String downloadUrl, String destFile);


    /**
     * Takes no arguments, unlike the two saveUserOperate overloads, so whatever it commits must
     * already be held by the implementation.
     */
    void commitUserOperate();
}
