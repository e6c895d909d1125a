/*
 * Turns a Unix timestamp string in seconds into display text, compared with the device's current
 * date in the default time zone. formatRelativeDate compares year, month and day and picks
 * "昨天HH:mm", "今天HH:mm" or "MM-dd HH:mm". isToday returns "今天" only when both dates are the same
 * day. Neither method throws on unparsable input; each returns its own fallback string.
 */
package com.weldero.msater.utils.countdown;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatUtil {
  public static String formatRelativeDate(String timeStamp) {

    Date date;
    SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");
    //将时间戳转换为时间
    try {
      // The input is seconds, so it is scaled to milliseconds. For example "1" becomes 1000 ms.
      date = new Date(Long.parseLong(timeStamp) * 1000L);
    } catch (NumberFormatException e) {
      // Non-numeric input, and null (Long.parseLong throws NumberFormatException for null), is
      // shown as "今天".
      return "今天";
    }

    String getDate = formatDate.format(date);
    String[] allDate = getDate.split("-");
    String getNow = formatDate.format(new Date());
    String[] allNow = getNow.split("-");

    SimpleDateFormat dateFormat;

    if (Long.parseLong(allDate[0]) == Long.parseLong(allNow[0])) {
      if (Long.parseLong(allDate[1]) == Long.parseLong(allNow[1])) {
        // "Yesterday" is only found within the same month. With now on 03-01 and the date on
        // 02-28, the months differ and the result is "02-28 HH:mm".
        if (Long.parseLong(allDate[2]) + 1 == Long.parseLong(allNow[2])) {
          //昨天
          dateFormat = new SimpleDateFormat("昨天HH:mm");
        } else {
          if (Long.parseLong(allDate[2]) == Long.parseLong(allNow[2])) {
            //今天
            dateFormat = new SimpleDateFormat("今天HH:mm");
          } else {
            //其他
            dateFormat = new SimpleDateFormat("MM-dd HH:mm");
          }
        }
      } else {
        //不在本月
        dateFormat = new SimpleDateFormat("MM-dd HH:mm");
      }
    } else {
      //不在本年
      dateFormat = new SimpleDateFormat("MM-dd HH:mm");
    }
    return dateFormat.format(date);
  }

  public static String isToday(String timeStamp) {
    //判断时间戳是否是今天
    Date date;
    //将时间戳转换为时间
    try {
      date = new Date(Long.parseLong(timeStamp) * 1000L);
    } catch (NumberFormatException e) {
      return "";
    }
    SimpleDateFormat formatDate = new SimpleDateFormat("yyyy-MM-dd");

    String getDate = formatDate.format(date);
    //getNow(当前时间)
    String getNow = formatDate.format(System.currentTimeMillis());

    //比较年月日
    if (getDate.equals(getNow)) {
      return "今天";
    } else {
      return "";
    }
  }


}
