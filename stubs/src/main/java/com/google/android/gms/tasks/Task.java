// Stand-in for the gms Task API (play-services-tasks is served only as an AAR): a task that runs
// its work on a thread of its own. It carries only what the text recognition stand-in needs.
package com.google.android.gms.tasks;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class Task<TResult> {
    final FutureTask<TResult> future;

    public Task(Callable<TResult> work) {
        future = new FutureTask<>(work);
        Thread thread = new Thread(future, "task");
        thread.setDaemon(true);
        thread.start();
    }
}
