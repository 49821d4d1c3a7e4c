/*
 * Validates Chinese resident ID numbers. A 15-digit number needs all digits and a real past date
 * in positions 7-12, read as 19yyMMdd. An 18-digit number needs 17 digits, a final digit or X, a
 * real past yyyyMMdd date in positions 7-14, and a matching check character.
 */
package com.privovia.workersign.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 居民身份证号码校验：18位（出生日期与ISO 7064 MOD 11-2校验码）或旧的15位（出生日期）
 */
public class IdcardValidator {

    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    /**
     * Indexed by the weighted sum mod 11.
     */
    private static final String CHECK_CODES = "10X98765432";

    public static boolean isValidatedAllIdcard(String idcard) {
        if (idcard == null) {
            return false;
        }
        if (idcard.length() == 15) {
            return idcard.matches("\\d{15}") && isValidDate("19" + idcard.substring(6, 12));
        }
        if (idcard.length() != 18 || !idcard.matches("\\d{17}[0-9Xx]") || !isValidDate(idcard.substring(6, 14))) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            // For seventeen 1s the weights add to 100 and 100 % 11 = 1, so the check character
            // must be '0'. 111111111111111110 passes, since 11111111 is a real past date.
            sum += (idcard.charAt(i) - '0') * WEIGHTS[i];
        }
        // A lowercase x is accepted through toUpperCase.
        return Character.toUpperCase(idcard.charAt(17)) == CHECK_CODES.charAt(sum % 11);
    }

    private static boolean isValidDate(String yyyyMMdd) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        // Non-lenient parsing rejects month 13 or day 32 instead of rolling them into a later
        // date.
        format.setLenient(false);
        try {
            // Future dates fail; the current day passes.
            return !format.parse(yyyyMMdd).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }
}
