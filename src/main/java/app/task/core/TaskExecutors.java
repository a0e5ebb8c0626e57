/*
 * Holds one instance, built eagerly during class initialization, that obtains three executors in
 * its constructor. Other classes in the package reach the executor service through the
 * package-private getExecutorService. DirectExecutor runs each command immediately on the calling
 * thread.
 */
package app.task.core;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;

public final class TaskExecutors {
  private final static TaskExecutors INSTANCE = new TaskExecutors();
  private final ExecutorService executorService;
  private final Executor backgroundExecutor;
  private final Executor directExecutor;

  private TaskExecutors() {
    this.executorService = com.huawei.hmf.tasks.a.if_.a();
    this.directExecutor = new DirectExecutor();
    this.backgroundExecutor = com.huawei.hmf.tasks.a.if_.b();
  }

  static ExecutorService getExecutorService() {
    return INSTANCE.executorService;
  }

  final static class DirectExecutor implements Executor {
    @Override
    public final void execute(Runnable command) {
      // Runs synchronously, so execute returns only after the command finishes, and any exception
      // the command throws reaches the caller of execute.
      command.run();
    }
  }
}
