/*
 * Keeps the pool settings as mutable statics and builds one shared ThreadPoolHelper lazily, with
 * double-checked locking. Any change to the settings after the first getInstance call does not
 * reach the helper that was already built.
 */
package com.weldero.msater.utils.executor;

public class ExecutorManager {

  public static int corePoolSize = 5;
  public static int maxPoolSize = 5;
  public static int keepAliveSeconds = 1;
  public static int maxQueueSize = 5;
  public static int defaultPriority = 5;

  //配置线程池
  public static volatile ThreadPoolHelper instance;

  public static ThreadPoolHelper getInstance() {
    // Because instance is volatile, a thread that sees it as non-null on this unlocked check also
    // sees a fully built helper.
    if (instance == null) {
      synchronized (ExecutorManager.class) {
        if (instance == null) {
          instance = new ThreadPoolHelper(corePoolSize, maxPoolSize, keepAliveSeconds);
        }
      }
    }
    return instance;
  }
}
