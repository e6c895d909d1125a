/*
 * Wraps a ThreadPoolExecutor that is created lazily on the first execute call. The queue is an
 * unbounded LinkedBlockingQueue. So tasks beyond corePoolSize wait in the queue instead of
 * starting extra threads, and maxPoolSize and keepAliveTime make no difference to how many threads
 * run.
 */
package com.weldero.msater.utils.executor;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolHelper {

  private ThreadPoolExecutor executor;
  private int corePoolSize;
  private int maxPoolSize;
  private long keepAliveTime;


  public ThreadPoolHelper(int corePoolSize, int maxPoolSize, long keepAliveTime) {
    this.corePoolSize = corePoolSize;
    this.maxPoolSize = maxPoolSize;
    this.keepAliveTime = keepAliveTime;
  }


  public void initExecutor() {
    if (executor == null) {
      // The lock is the class object, so it is shared by every ThreadPoolHelper instance, not only
      // this one.
      synchronized (ThreadPoolHelper.class) {
        if (executor == null) {
          LinkedBlockingQueue<Runnable> linkedBlockingQueue = new LinkedBlockingQueue<Runnable>();
          ThreadFactory threadFactory = Executors.defaultThreadFactory();
          ThreadPoolExecutor.AbortPolicy abortPolicy = new ThreadPoolExecutor.AbortPolicy();
          // ThreadPoolExecutor throws IllegalArgumentException when corePoolSize is negative,
          // maxPoolSize is zero or less, maxPoolSize is below corePoolSize, or keepAliveTime is
          // negative.
          executor = new ThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveTime, TimeUnit.SECONDS, linkedBlockingQueue, threadFactory, abortPolicy);
        }

      }
    }
  }

  public void execute(Runnable r) {
    //每次执行之前都调用下面
    initExecutor();
    executor.execute(r);
  }


}
