/*
 * Asks the system ActivityManager about this app's processes and tasks. The process checks compare
 * process names from getRunningAppProcesses against the package name. The task checks look at no
 * more than ten tasks from getRunningTasks and compare their top and base activities. Each method
 * returns false when nothing matches.
 */
package com.weldero.msater.utils.process;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * Every method reads the system ActivityManager. isHomeActivityOnTop and isHomeActivityAlive match HomeActivity
 * by its fully qualified class name, so renaming or moving that class changes their results.
 */
public class AppStateUtil {

  /**
   * 当前应用是否切换到后台
   */
  public static boolean isAppInBackground(Context context) {
    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
    // Only the process named exactly as the package is checked, not its ":" processes. Any
    // importance other than IMPORTANCE_FOREGROUND counts as background. If no process matches, the
    // result is false, meaning "not in background".
    for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
      if (appProcess.processName.equals(context.getPackageName())) {
        if (appProcess.importance != ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
          return true;
        } else {
          return false;
        }
      }
    }
    return false;
  }

  /**
   * 应用是否回到HomeActivity界面
   */
  public static boolean isHomeActivityOnTop(Context context) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    // Any of up to ten tasks with HomeActivity on top returns true, not only the front task.
    List<ActivityManager.RunningTaskInfo> appProcesses = am.getRunningTasks(10);
    if (appProcesses != null && appProcesses.size() > 0) {
      for (int i = 0; i < appProcesses.size(); i++) {
        String topAct = appProcesses.get(i).topActivity.getClassName();
        if ("com.weldero.msater.activity.HomeActivity".equals(topAct)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 应用进程是否存活: a running process of this app (the main one or one of its ":" processes).
   */
  public static boolean isAppAlive(Context context) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningAppProcessInfo> appProcesses = am.getRunningAppProcesses();
    if (appProcesses != null) {
      String packageName = context.getPackageName();
      for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
        // The ":" suffix matches secondary processes such as "<package>:remote". A bare prefix
        // check would also match other packages whose names start with this one.
        if (appProcess.processName.equals(packageName) || appProcess.processName.startsWith(packageName + ":")) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * 是否有本应用的界面存活: a running task whose bottom or top activity belongs to this app.
   */
  public static boolean isActivityAlive(Context context) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
    if (tasks != null) {
      String packageName = context.getPackageName();
      for (ActivityManager.RunningTaskInfo task : tasks) {
        // Compares package names, so any activity of this app at either end of a task counts.
        if ((task.baseActivity != null && packageName.equals(task.baseActivity.getPackageName()))
            || (task.topActivity != null && packageName.equals(task.topActivity.getPackageName()))) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * HomeActivity是否存活: a running task that holds HomeActivity at its bottom or top.
   */
  public static boolean isHomeActivityAlive(Context context) {
    ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
    List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(10);
    if (tasks != null) {
      String home = "com.weldero.msater.activity.HomeActivity";
      for (ActivityManager.RunningTaskInfo task : tasks) {
        // Compares full class names, unlike the package check in isActivityAlive, so only
        // HomeActivity itself matches.
        if ((task.baseActivity != null && home.equals(task.baseActivity.getClassName()))
            || (task.topActivity != null && home.equals(task.topActivity.getClassName()))) {
          return true;
        }
      }
    }
    return false;
  }

}
