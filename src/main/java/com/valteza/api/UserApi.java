package com.valteza.api;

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

/**
 * 用户相关接口
 *
 */
public interface UserApi {
	/**
	 * 用户登录
	 * @param userName
	 * @param password
	 * @return
	 */
    public LoginResult login(String userName, String password);

    /**
     * 获取用户秘钥
     * @param jsonStr
     * @return
     */
    public SecretKeyResult getSecretKey(String jsonStr);
    /**
     * 检查应用更新
     * @param version 当前客户端版本号
     * @return
     */
    public AppVersionResult checkAppVersion(String version);

    /**
     * 注册
     * @param name
     * @param password
     * @param nickname
     * @param phone
     * @param email
     * @param code
     * @return
     */
    public SignUpResult signUp(String name, String password,String nickname,String phone,String email,String code);

    /**
     * 获取用户详细信息
     * @param userId
     * @return
     */
	public UserDataResult getUserData(int userId);
	
	/**
	 * userId用户对象改头像为filePath
	 * @param userId
	 * @param filePath
	 * @return
	 */
	public Result uploadFace(int userId, String filePath);
	
	/**
	 * 获取验证码
	 * @param jsonStr
	 * @param type
	 * @return
	 */
	public SmsValidationResult sendSmsValidation(String jsonStr, int type);
	
	/**
	 * 提交反馈
	 * @param userId
	 * @param content
	 * @param contact
	 * @return
	 */
	public Result submitFeedback(int userId, String content, String contact);
	
	/**
	 * 获取反馈列表
	 * @param userId
	 * @param page
	 * @param pageSize
	 * @return
	 */
	public FeedbackResult getSuggestionFeedback(int userId, int page, int pageSize);
	
	/**
	 * Unlike the other paged calls in this interface, this takes no userId.
	 */
	public UserListResult getUserList(int page, int pageSize);
	
	/**
	 * Takes only the name, with no userId. Returns CheckNameResult rather than the shared Result
	 * type.
	 */
	public CheckNameResult checkName(String name);
	
	/**
	 * 重置密码
	 * @param loginName
	 * @param code
	 * @param password
	 * @return
	 */
	public ResetPasswordResult resetPassword(String loginName,String code,String password);

	/**
	 * name, nickName, phone and email are all Strings in a fixed order, so swapping two still
	 * compiles. The order matches signUp without password and code. gender is an int.
	 */
	public UpdateUserResult updateUserData(int userId,String name,String nickName,String phone,String email,int gender);
	
	/**
	 * 上报用户日志
	 * @param operate
	 * @return
	 */
    public saveUserOperateResult saveUserOperate(String operate);

}
