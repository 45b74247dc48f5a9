/*
 * Validates ID numbers after trimming whitespace. Both the 15-digit and 18-character forms need a
 * real birth date, checked by isDate. The 18-character form also needs its last character to match
 * the weighted checksum.
 */
package com.pelbenor.bike.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 身份证号校验：18位（出生日期 + ISO 7064 MOD 11-2 校验码）和旧的15位
 */
public class VerificationIdCard {

    private static final int[] WEIGHT = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String CHECK_CODE = "10X98765432";

    public boolean isValidatedAllIdcard(String idcard) {
        if (idcard == null) {
            return false;
        }
        idcard = idcard.trim();
        if (idcard.length() == 15) {
            return idcard.matches("\\d{15}") && isDate("19" + idcard.substring(6, 12));
        }
        if (idcard.length() != 18 || !idcard.matches("\\d{17}[0-9Xx]")) {
            return false;
        }
        if (!isDate(idcard.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idcard.charAt(i) - '0') * WEIGHT[i];
        }
        // sum % 11 indexes CHECK_CODE: remainder 0 needs '1', 2 needs 'X', and 10 needs '2'. A
        // lowercase x is accepted.
        return CHECK_CODE.charAt(sum % 11) == Character.toUpperCase(idcard.charAt(17));
    }

    //出生日期yyyyMMdd：真实存在、不早于1900年、不晚于今天
    private boolean isDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient parsing rejects impossible dates such as 19990230 instead of rolling them
        // over into the next month.
        format.setLenient(false);
        try {
            Date birthday = format.parse(date);
            return Integer.parseInt(date.substring(0, 4)) >= 1900 && !birthday.after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
