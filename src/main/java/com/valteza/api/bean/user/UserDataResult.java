/*
 * User profile response extending the result envelope with identity, contact and type fields, plus
 * a toString that renders them as labelled lines.
 */
package com.valteza.api.bean.user;

import com.valteza.api.bean.Result;

public class UserDataResult extends Result {

    /**
     * 功能说明：用户姓名；
     */
    public String name;

    /**
     * 功能说明：用户名；
     */
    public String userName;

    /**
     * 功能说明：手机号码;
     */
    public String mobile;

    /**
     * 功能说明：用户的学习时长;
     */
    public String studyTime;

    /**
     * 功能说明： 头像地址;
     */
    public String picUrl;

    /**
     * 功能说明： 用户单位;
     */
    public String unit;

    /**
     * 功能说明：0-普通用户 1-VIP用户;
     */
    public int userType;

    /**
     * 功能说明：性别--1：男；2：女;
     */
    public int sex;

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        // Each field becomes one labelled line; null strings print as the text null, and codes
        // outside the known ones fall to the unknown label, so userType 2 or sex 0 both print it.
        builder.append("用户名：").append(userName)
                .append("\n手机：").append(mobile)
                .append("\n学习时长：").append(studyTime)
                .append("\n头像地址：").append(picUrl)
                .append("\n昵称：").append(name)
                .append("\n用户类别：").append((userType == 0 ? "普通用户" :
                (userType == 1 ? "VIP" : "未知")))
                .append("\n性别：").append((sex == 1 ? "男" :
                        (sex == 2 ? "女" : "未知")))
                .append("\n单位：").append(unit);
        return builder.toString();
    }
}
