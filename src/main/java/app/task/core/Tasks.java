package app.task.core;

import java.util.concurrent.Callable;

/**
 * Runs a callable on the shared executor service and returns its task.
 */

public class Tasks {
    /**
     * One static instance serves every call, across all result types.
     */
    private static com.huawei.hmf.tasks.a.do_ completionSource = new com.huawei.hmf.tasks.a.do_();
    public static <TResult> Task<TResult> call(Callable<TResult> action){
        return completionSource.a(TaskExecutors.getExecutorService(), action);
    }
}
