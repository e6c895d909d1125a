package com.weldero.msater.utils.bank;

/**
 * 银行卡归属: the bank and card kind from the first six digits (the BIN) of a card number,
 * returned as "银行名.卡种", e.g. "工商银行.借记卡".
 */
public class BankCardUtils {

    private static final String[][] BINS = {
            {"622202", "工商银行", "借记卡"},
            {"622208", "工商银行", "借记卡"},
            {"621226", "工商银行", "借记卡"},
            {"622848", "农业银行", "借记卡"},
            {"622845", "农业银行", "借记卡"},
            {"621700", "建设银行", "借记卡"},
            {"622700", "建设银行", "借记卡"},
            {"436742", "建设银行", "借记卡"},
            {"621661", "中国银行", "借记卡"},
            {"621663", "中国银行", "借记卡"},
            {"456351", "中国银行", "借记卡"},
            {"622588", "招商银行", "借记卡"},
            {"621483", "招商银行", "借记卡"},
            {"622575", "招商银行", "信用卡"},
            {"622262", "交通银行", "借记卡"},
            {"621799", "邮政储蓄银行", "借记卡"},
            {"622188", "邮政储蓄银行", "借记卡"},
            {"622908", "兴业银行", "借记卡"},
            {"622909", "兴业银行", "借记卡"},
            {"622622", "民生银行", "借记卡"},
            {"622690", "中信银行", "借记卡"},
            {"621771", "中信银行", "借记卡"},
    };

    /**
     * @param cardNumber the card digits
     * @param offset     where the six BIN digits start in cardNumber
     */
    public static String getBankInfo(char[] cardNumber, int offset) {
        if (cardNumber != null && offset >= 0 && cardNumber.length - offset >= 6) {
            String bin = new String(cardNumber, offset, 6);
            for (String[] row : BINS) {
                if (row[0].equals(bin)) {
                    return row[1] + "." + row[2];
                }
            }
        }
        return "其他银行.银行卡";
    }
}
