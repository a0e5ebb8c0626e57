/*
 * Declares two callbacks, cancel and onComplete, the latter receiving a Task of the same result
 * type.
 */
package app.task.core;

public interface CancellableAction<TResult> {
  void cancel();
  void onComplete(Task<TResult>task);
}
