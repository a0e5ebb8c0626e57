/*
 * Each instance creates one task object and returns that same object from getTask. setException
 * and setResult pass their argument to that object's a and b methods. Because getTask returns the
 * field as a Task, the field's type must be assignable to Task for this to compile.
 */
package app.task.core;

public class TaskCompletionSource<TResult> {
  private final com.huawei.hmf.tasks.a.for_<TResult> task = new com.huawei.hmf.tasks.a.for_<>();

  public Task<TResult> getTask() {
    return this.task;
  }

  public void setException(Exception e) {
    this.task.a(e);
  }

  public void setResult(TResult result) {
    this.task.b((result));
  }
}
