/*
 * Stops thread pools: shutdown quiets rejections and halts work, and awaitTermination waits a
 * bounded time for the workers to end.
 */
package com.calroto.sdk.internal.utils;

import com.calroto.common.executor.CustomThreadPoolExecutor;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Utils {
    static final Log.Tag logTag = Log.tag(Utils.class);

    public static boolean shutdown(ThreadPoolExecutor tpe) {
        try {
            // The new handler logs each task submitted after shutdown, replacing the pool's
            // earlier rejection policy, which by default throws.
            tpe.setRejectedExecutionHandler(new RejectedExecutionHandler() {
                @Override
                public final void rejectedExecution(Runnable runnable, ThreadPoolExecutor executor) {
                    Log.e(logTag, "`" + executor + "` rejected `" + runnable + "`");
                }
            });
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        try {
            if (tpe instanceof CustomThreadPoolExecutor) {
                ((CustomThreadPoolExecutor) tpe).prepareShutdown();
            }
            // shutdownNow interrupts running workers and drops queued tasks; purge then clears any
            // cancelled tasks left in the queue.
            tpe.shutdownNow();
            tpe.purge();
            return false;
        } catch (Exception e) {
            Log.e(logTag, e.getMessage());
        }
        return false;
    }

    public static boolean awaitTermination(ThreadPoolExecutor tpe) {
        try {
            // Returns true only if every worker ends within 10 seconds; an interrupt while waiting
            // also yields false.
            return tpe.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Log.e(logTag, e.getMessage());
        }
        return false;
    }
}
