/*
 * A CountDownTimer that writes the time left into a TextView as MM:SS on each tick and "00:00"
 * when it finishes.
 */
package com.weldero.msater.utils.countdown;

import android.os.CountDownTimer;
import android.widget.TextView;

public class MinuteSecondTimer extends CountDownTimer {
  private TextView textView;

/**
    * @param 1.millisInFuture 总时长
    * @param 2.countDownInterval 时间间隔
    */

  public MinuteSecondTimer(long millisInFuture, long countDownInterval, TextView tv) {
    super(millisInFuture, countDownInterval);
    textView = tv;

  }

  // 根据毫秒数格式化时间
  private void formatTime(long seconds) {
    // The parameter named seconds holds milliseconds. Example: 125,000 gives minute 2 and second
    // 5, so the text is "02:05". Minutes above 99 print in full, so 6,000,000 gives "100:00".
    long minute = seconds / 60000;
    // 剩余秒数
    long second = (seconds - minute * 60000) / 1000;
    if (minute < 10) {// 如果分钟数少于10
      if (second >= 10) {
        // 秒数大于等于10
        textView.setText("0" + minute + ":" + second);
      } else {
        textView.setText("0" + minute + ":0" + second);
      }
    } else {
      if (second >= 10) {
        // 秒数大于等于10
        textView.setText(minute + ":" + second);
      } else {
        textView.setText(minute + ":0" + second);
      }

    }
  }

  @Override
  public void onFinish() {
    textView.setText("00:00");
  }

  @Override
  public void onTick(long millisUntilFinished) {
    formatTime(millisUntilFinished);

  }

}
