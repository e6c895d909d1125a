/*
 * Sends background tasks to the shared pool from ExecutorManager, and posts main-thread tasks to a
 * Handler.
 */
package com.weldero.msater.utils.executor;

import android.os.Handler;

public class ThreadUtil {
  /**
   * The no-argument Handler binds to the Looper of the thread that first loads this class. It
   * posts to the main thread only if that is where the class loads, and it throws if that thread
   * has no Looper.
   */
  private static Handler mainHandler = new Handler();

  /**
   * 在子线程中执行任务
   */
  public static void runInBackground(Runnable r) {
    ExecutorManager.getInstance().execute(r);
  }

  /**
   * 在主线程中执行任务
   */
  public static void runOnMainThread(Runnable r) {
    mainHandler.post(r);
  }

}
