/*
 * Validates email addresses, mobile numbers and passwords. Each check returns false for null or
 * empty input and otherwise tests the whole string. The email and mobile checks use a full regex
 * match that is compiled on each call.
 */
package com.welvivio.util;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 校验工具类
 */
public class VerifyUtils {

    // 邮件正则验证 规则
    public static final String REGEX_EMAIL = "(([\\w_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([\\w\\-]+\\.)+))([A-Za-z]{2,4}|[0-9]{1,3})(\\]?))";

    // 手机号码正则验证 规则 （1：只能输入数字 ；2：只能输入11位 ；3：只能输入 13;15;18;170;177 开头的）
    public static final String REGEX_MOBILE = "((((13|18)[0-9])|170|177|(15[^4,\\D]))\\d{8})";

    /**
     * 判断是否是 邮箱
     */
    public static boolean isEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        } else {
            Pattern pattern = Pattern.compile(REGEX_EMAIL);
            Matcher matcher = pattern.matcher(email);
            // matches() requires the whole input to fit the pattern, so any surrounding text makes
            // it fail.
            return matcher.matches();
        }
    }

    /**
     * 判断是否是 手机号码
     */
    public static boolean isMobile(String mobile) {
        if (TextUtils.isEmpty(mobile)) {
            return false;
        } else {
            Pattern p = Pattern.compile(REGEX_MOBILE);
            Matcher matcher = p.matcher(mobile);
            return matcher.matches();
        }
    }

    /**
     * 密码须同时包含字母和数字
     */
    public static boolean isPassword(String password) {
        boolean flag = false;
        if (TextUtils.isEmpty(password)) {
            flag = false;

        } else {
            // Each replaceAll leaves the string unchanged only if it had no such characters, so
            // the password passes only when both removals change it: "abc1" passes, "abcd" and
            // "1234" fail, and other characters are allowed alongside.
            String withoutLetters = password.replaceAll("[A-Za-z]+", "");

            if (withoutLetters.equals(password)) {
                System.out.println("111");
                flag = false;
            } else {

                String withoutDigits = password.replaceAll("[0-9]+", "");
                if (withoutDigits.equals(password)){
                    System.out.println("222");
                }else {
                    flag = true;
                }
            }
        }

    return flag;
    }

}
