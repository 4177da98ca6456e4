// Stand-in for the gms Task API (play-services-tasks is served only as an AAR): await only.
package com.google.android.gms.tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class Tasks {
    private Tasks() {}

    /** The task's result; its failure as an ExecutionException; a TimeoutException past the timeout. */
    public static <TResult> TResult await(Task<TResult> task, long timeout, TimeUnit unit)
            throws ExecutionException, InterruptedException, TimeoutException {
        return task.future.get(timeout, unit);
    }
}
