/*
 * Static checks on user text and phone data: email, leading zero, bank card checksum, mobile and
 * landline formats, non-ASCII text, character ranges, weak passwords and audio file names, plus a
 * private network speed test. Each method works alone on its argument, and most compile their
 * regex on every call.
 */
package com.zy.callrecord.utils;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import anet.channel.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidUtils {
    /**
     * Used by isEasyPasswordValid; with String.matches the surrounding .* lets a single digit, or
     * in the next pattern a single ASCII letter, anywhere satisfy the check.
     */
    public static final String regexHasNumber = ".*\\d+.*";
    public static final String regexHasLetters = ".*[a-zA-Z]+.*";
    /**
     * Matched with find and the trailing $, so only the ending counts and case matters: "call.mp3"
     * passes and "call.MP3" does not.
     */
    public static final String voiceReg = ".+(.arm|.amr|.ogg|.mpc|.flac|.mp3|.aac|.mp4|.wav|.wma|.m4a|.cda|.ra|.midi|.ape)$";

    public static boolean isEmail(String email) {
        String regex = "^(\\w)+(\\.\\w+)*@(\\w)+((\\.\\w{2,3}){1,2})";
        Pattern p = Pattern.compile(regex);
        Matcher m = p.matcher(email);
        return m.matches();
    }

    /**
     * 以0开头的字符串
     */
    public static boolean isZero(String s) {
        // True for any string whose first character is 0, whatever follows, line breaks included;
        // empty input is false.
        Matcher matcher = Pattern.compile("[0](\\s|\\S)*").matcher(s);
        return matcher.matches();
    }

    /**
     * 正則表达式验证银行卡(luhn算法验证)
     */
    public static String isBankNo(String bankno) {
        // Returns the string "true" on success or a message describing the failure, so callers
        // compare against "true" rather than test a boolean.
        if (bankno.length() < 16 || bankno.length() > 19) {
            return "银行卡号长度必须在16到19之间";
        }
        String regex = "[0-9]*";
        Pattern pattern = Pattern.compile(regex);
        if (!pattern.matcher(bankno).matches()) {
            return "银行卡必须全部为数字";
        }
        // The last digit is the check digit; the remaining digits are reversed so index 0 is the
        // digit next to it.
        int lastNum = Integer.parseInt(bankno.substring(bankno.length() - 1, bankno.length()));
        bankno = bankno.substring(0, bankno.length() - 1);
        char[] bankChars = new char[bankno.length()];
        char[] chStr = bankno.toCharArray();
        for (int i = 0, m = chStr.length - 1; i < chStr.length; i++, m--) {
            bankChars[m] = chStr[i];
        }
        int[] first = new int[bankChars.length];
        int[] secondBig = new int[bankChars.length];
        int[] secondSmall = new int[bankChars.length];
        //位数判断
        for (int i = 0; i < bankChars.length; i++) {
            // Even indexes are doubled. A doubled value from 10 to 18 goes to secondBig to be
            // split later, and 0 to 8 is summed directly; 9 cannot occur.
            if ((i + 1) % 2 == 1) {
                if ((bankChars[i] - 48) * 2 < 9) {
                    first[i] = (bankChars[i] - 48) * 2;
                } else {
                    secondBig[i] = (bankChars[i] - 48) * 2;
                }
            } else {
                first[i] = bankChars[i] - 48;
            }
        }
        //凑整处理
        int[] secondBigSmall = new int[bankChars.length];
        int[] secondBigBig = new int[bankChars.length];
        // A doubled digit is split into tens and units and both are added, so 7 doubled is 14 and
        // counts 1 + 4 = 5.
        for (int m = 0; m < secondBig.length; m++) {
            secondBigSmall[m] = secondBig[m] % 10;
            secondBigBig[m] = secondBig[m] / 10;
        }
        //判断
        int f = 0;
        for (int i = 0; i < first.length; i++) {
            f += first[i];
        }
        int s = 0;
        for (int j = 0; j < first.length; j++) {
            s += secondBigSmall[j];
            s += secondBigBig[j];
        }
        // For 4111111111111111, the 15 leading digits sum to 29 after doubling, giving result 9,
        // and the check digit 1 equals 10 - 9, so it passes; a sum ending in 0 needs check digit
        // 0.
        int result = (f + s) % 10;
        if (result == 0) {
            result = 10;
        }
        if (lastNum == 10 - result) {
            return "true";
        }
        return "银行卡不符合规则";
    }

    /**
     * 判断手机格式是否正确
     *
     * @return boolean
     */
    public static boolean isMobileNumber(String mobiles) {
        if (TextUtils.isEmpty(mobiles)) return false;
        // Exactly 11 digits, the first 1 and the second one of 3, 4, 5, 7 or 8; null or empty is
        // false before the match.
        return mobiles.matches("[1][34758]\\d{9}");
    }

    /**
     * 是否是较快的移动网络
     */
    private static boolean isFastMobileNetwork(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        // Needs a Context that returns the telephony service; the 2G types, IDEN, unknown and any
        // type not listed count as slow.
        switch (telephonyManager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_1xRTT:
                return false;
            case TelephonyManager.NETWORK_TYPE_CDMA:
                return false;
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return false;
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
                return true;
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return false;
            case TelephonyManager.NETWORK_TYPE_HSDPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
                return true;
            case TelephonyManager.NETWORK_TYPE_UMTS:
                return true;
            case TelephonyManager.NETWORK_TYPE_EHRPD:
                return true;
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
                return true;
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return true;
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return false;
            case TelephonyManager.NETWORK_TYPE_LTE:
                return true;
            case TelephonyManager.NETWORK_TYPE_UNKNOWN:
            default:
                return false;
        }
    }

    public static boolean isFixedPhone(String s) {
        // Either an optional (86) or (+86) prefix, or an optional 86 or 86-. Then comes an
        // optional area code of 0 plus 2 or 3 digits with an optional dash, a local part of 7 or 8
        // digits starting 2 to 9, and an optional dash with 1 to 4 extension digits;
        // "010-62345678" passes.
        String telRegex = "(?:(\\(\\+?86\\))(0[0-9]{2,3}\\-?)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?)|"
                + "(?:(86-?)?(0[0-9]{2,3}\\-?)?([2-9][0-9]{6,7})+(\\-[0-9]{1,4})?)";

        return Pattern.matches(telRegex, s);
    }

    /**
     * 是否包含中文
     */
    public static boolean isCN(String str) {
        int cn = 0;
        try {
            // Compares the UTF-8 byte count with the char count. They differ for any non-ASCII
            // character, not only Chinese: "ab中" is 5 bytes against 3 chars. UTF-8 is always
            // supported, so the catch does not run.
            cn = str.getBytes("UTF-8").length;//中文占3个字节
            int len = str.length();
            if (cn != len) {//说明有中文字符
                return true;
            }// else 全英文
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return false;
    }

    public static boolean containsEmoji(String source) {
        int len = source.length();
        for (int i = 0; i < len; i++) {
            char codePoint = source.charAt(i);
            // True as soon as one char falls outside the ranges isEmojiCharacter accepts, such as
            // a surrogate half, which is how characters above 0xFFFF like most emoji are stored.
            if (!isEmojiCharacter(codePoint)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmojiCharacter(char codePoint) {
        // True for 0x0, tab, LF, CR and characters from 0x20 up to 0xFFFD outside the surrogate
        // range 0xD800 to 0xDFFF.
        return (codePoint == 0x0) ||
                (codePoint == 0x9) ||
                (codePoint == 0xA) ||
                (codePoint == 0xD) ||
                ((codePoint >= 0x20) && (codePoint <= 0xD7FF)) ||
                ((codePoint >= 0xE000) && (codePoint <= 0xFFFD)) ||
                ((codePoint >= 0x10000) && (codePoint <= 0x10FFFF));
    }


    /**
     * Returns true when the password counts as too easy: blank, under 6 characters, or missing
     * either a digit or an ASCII letter; "abc123" gives false and "abcdef" gives true.
     */
    public static boolean isEasyPasswordValid(String password) {

        if (StringUtils.isBlank(password)) {
            return true;

        } else if (password.length() < 6) {
            return true;
        }

        return !(password.matches(regexHasNumber) && password.matches(regexHasLetters));
    }

    public static boolean isVoiceFile(String path) {

        Pattern pattern = Pattern
                .compile(voiceReg);
        Matcher matcher = pattern.matcher(path);

        return matcher.find();
    }
}
