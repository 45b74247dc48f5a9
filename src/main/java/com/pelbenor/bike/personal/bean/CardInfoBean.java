/*
 * Maps the data object of the personal-center response. AccountActivity parses it with Gson and
 * reads amount, creditScore, inviteCode and isCompleteInfo from the nested UserInfo, while UserVo
 * adds the user's city. All values are strings, so isCompleteInfo is compared with the string "1"
 * rather than a number.
 */
package com.pelbenor.bike.personal.bean;

/**
 * 个人中心的用户资料
 */
public class CardInfoBean {

    private UserInfo userInfo;

    public UserInfo getUserInfo() {
        return userInfo;
    }

    /**
     * amount 余额，creditScore 信用分，isCompleteInfo 1 已完成注册（认证并交押金）
     */
    public static class UserInfo {

        private String firstname;
        private String idcard;
        private String amount;
        private String creditScore;
        private String inviteCode;
        private String isCompleteInfo;
        private UserVo userVo;

        public String getFirstname() {
            return firstname;
        }

        public String getIdcard() {
            return idcard;
        }

        public String getAmount() {
            return amount;
        }

        public String getCreditScore() {
            return creditScore;
        }

        public String getInviteCode() {
            return inviteCode;
        }

        public String getIsCompleteInfo() {
            return isCompleteInfo;
        }

        public UserVo getUserVo() {
            return userVo;
        }
    }

    public static class UserVo {

        private String cityId;
        private String cityName;

        public String getCityId() {
            return cityId;
        }

        public String getCityName() {
            return cityName;
        }
    }
}
