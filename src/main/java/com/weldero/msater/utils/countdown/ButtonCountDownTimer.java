/*
 * A CountDownTimer that sets a TextView's background and text from a mode ("now" or any other
 * value) and a state string ("1", "2", "3" or other). The constructor sets the first look through
 * updateStyle. Above two hours it shows remaining-place text or a blank; at or below two hours it
 * shows a clock. onTick repaints only when at most two hours remain and state is not "3". onFinish
 * goes back to the over-two-hour place look. updateTimeText builds the HH:MM:SS text that both
 * paths use.
 */
package com.weldero.msater.utils.countdown;

import android.os.CountDownTimer;
import android.view.Gravity;
import android.widget.TextView;

import com.weldero.msater.R;

public class ButtonCountDownTimer extends CountDownTimer {
  private TextView textView;
  private String mode; //数据模式(即时预约)
  private String state;//当前卡的状态(1.2.3)
/*
    * @param 1.millisInFuture 总时长(ms)
    * @param 2.countDownInterval 时间间隔(ms)
    */


  public ButtonCountDownTimer(long millisInFuture, long countDownInterval, TextView textView, String mode, String state) {
    super(millisInFuture, countDownInterval);
    this.textView = textView;
    this.mode = mode;
    this.state = state;
    // Set once here, so the text stays at the bottom centre over every background image that is
    // swapped in later.
    textView.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    // CountDownTimer calls onTick only after start(), so without this call the view keeps its
    // previous look until the first tick.
    updateStyle(millisInFuture);
  }

  private void updateStyle(long millSecond) {
    // 2 * 60 * 60 * 1000 = 7,200,000 ms; exactly two hours falls into the clock branch below, not
    // this one.
    if (millSecond > 2 * 60 * 60 * 1000) {
      //如果倒计时开始时，时间是大于2小时的
      if (mode.equals("now")) {
        //及时预约样式
        if (state.equals("1")) {
          textView.setBackgroundResource(R.mipmap.single_btn_real_time_counttime);

          textView.setText("剩2名额");
        }else if (state.equals("2")) {
          textView.setBackgroundResource(R.mipmap.single_btn_real_time_counttime);

          textView.setText("剩1名额");
        } else if (state.equals("3")) {
          textView.setBackgroundResource(R.mipmap.single_btn_over_time_normal);
          textView.setText("");
        }else {
          textView.setBackgroundResource(R.mipmap.single_btn_real_time_normal);
          textView.setText("");
        }
      } else {

        //1为报名剩两人
        if (state.equals("1")) {
          textView.setBackgroundResource(R.mipmap.single_btn_subscribe_counttime);

          textView.setText("剩2名额");
        }else if (state.equals("2")) {
          textView.setBackgroundResource(R.mipmap.single_btn_subscribe_counttime);
          textView.setText("剩1名额");
        }

         else if (state.equals("3")) {
          textView.setBackgroundResource(R.mipmap.single_btn_over_counttime);
          textView.setText("");
        } else {
          textView.setBackgroundResource(R.mipmap.single_btn_subscribe_normal);
          textView.setText("");
        }
      }
    } else {
      //当总时长小于等于2小时时, 直接刷新倒计时文本,而非显示剩余名额
      if (mode.equals("now")) {
        //时间段(及时)预约的样式
        textView.setBackgroundResource(R.mipmap.single_btn_real_time_limit_counttime);
      } else {
        //时间段(预约)预约的样式
        textView.setBackgroundResource(R.mipmap.single_btn_time_limit_counttime);
      }
      // For state 3 this overwrites the time-limit background set just above, so the view ends
      // with the over background and a blank text instead of a clock.
      if (state.equals("3")) {
        //状态3的样式
        if (mode.equals("now")) {
          textView.setBackgroundResource(R.mipmap.single_btn_over_time_normal);

        } else {
          textView.setBackgroundResource(R.mipmap.single_btn_over_counttime);
        }
        textView.setText("");
      } else {
        updateTimeText(millSecond);
      }
    }
  }

  /**
   * The hour field is written literally as "01" or "00", so the text is only meaningful for inputs
   * up to two hours, which is what both callers pass.
   */
  private void updateTimeText(long millsUntilFinished) {

    if (millsUntilFinished > 60 * 60 * 1000) {
      //倒计时大于一小时的状态时
      // 剩余毫秒数
      long seconds = millsUntilFinished - 60 * 60 * 1000;
      // 转换成分钟
      long minute = seconds / 60000;
      // 剩余秒数
      long second = (seconds - minute * 60000) / 1000;
      // Zero-padding is done by hand. Example: 8 minutes 5 seconds past the hour gives "01:08:05".
      if (minute < 10) {// 如果分钟数少于10
        if (second >= 10) {
          // 秒数大于等于10,例:01:08:50
          textView.setText("01:0" + minute + ":" + second);
        } else {
          textView.setText("01:0" + minute + ":0" + second);
        }
      } else {
        if (second >= 10) {
          // 秒数大于等于10
          textView.setText("01:" + minute + ":" + second);
        } else {
          textView.setText("01:" + minute + ":0" + second);
        }

      }
    } else if (millsUntilFinished > 60 * 1000) {
      // 转换成分钟
      long minute = millsUntilFinished / 60000;
      // 剩余秒数
      long second = (millsUntilFinished - minute * 60000) / 1000;
      if (minute < 10) {// 如果分钟数少于10
        if (second >= 10) {
          textView.setText("00:0" + minute + ":" + second);
        } else {
          textView.setText("00:0" + minute + ":0" + second);
        }
      } else {
        if (second >= 10) {
          // 秒数大于等于10
          textView.setText("00:" + minute + ":" + second);
        } else {
          textView.setText("00:" + minute + ":0" + second);
        }

      }
    } else {
      // 转换成秒
      long second = millsUntilFinished / 1000;
      if (second >= 10) {
        textView.setText("00:00:" + second);
      } else {
        textView.setText("00:00:0" + second);
      }
    }
  }

  /**
   * Shows no clock at the end; it repeats the over-two-hour place look from updateStyle for the
   * same mode and state.
   */
  @Override
  public void onFinish() {
    if (mode.equals("now")) {
      //及时预约样式
      if (state.equals("1")) {
        textView.setBackgroundResource(R.mipmap.single_btn_real_time_counttime);
        textView.setText("剩2名额");
      }else if (state.equals("2")) {
        textView.setBackgroundResource(R.mipmap.single_btn_real_time_counttime);
        textView.setText("剩1名额");
      } else if (state.equals("3")) {
        textView.setBackgroundResource(R.mipmap.single_btn_over_time_normal);
        textView.setText("");
      }else {
        textView.setBackgroundResource(R.mipmap.single_btn_real_time_normal);
        textView.setText("");
      }
    } else {
      //1为报名剩两人
      if (state.equals("1")) {
        textView.setBackgroundResource(R.mipmap.single_btn_subscribe_counttime);
        textView.setText("剩2名额");
      }else if (state.equals("2")) {
        textView.setBackgroundResource(R.mipmap.single_btn_subscribe_counttime);
        textView.setText("剩1名额");
      }
       else if (state.equals("3")) {
        textView.setBackgroundResource(R.mipmap.single_btn_over_counttime);
        textView.setText("");
      } else {
        textView.setBackgroundResource(R.mipmap.single_btn_subscribe_normal);
        textView.setText("");
      }
    }
  }

  /**
   * While more than two hours remain, or when state is "3", nothing changes and the look from the
   * constructor stays. Otherwise the background is set again on every tick, before the clock text.
   */
  @Override
  public void onTick(long millsUntilFinished) {
    if (millsUntilFinished <= 2 * 60 * 60 * 1000 && !state.equals("3")) {
      // 当剩余时间小于等于两小时且状态不为3时
      //时刻刷新按钮样式
      if (mode.equals("now")) {
        //及时预约样式
        textView.setBackgroundResource(R.mipmap.single_btn_real_time_limit_counttime);
      } else {
        //预约
        textView.setBackgroundResource(R.mipmap.single_btn_time_limit_counttime);
      }
      updateTimeText(millsUntilFinished);
    }


  }

}
