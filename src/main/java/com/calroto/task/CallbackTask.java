package com.calroto.task;

/**
 * Task that reports its completion or failure to an optional callback.
 * 
 */
public abstract class CallbackTask<Targs, Tresults> extends Task2<Targs, Tresults> {

    /**
     * May be null. The outcome is then visible only through status and errors.
     */
    private final Callback callback;

    /**
     * Constructor, creates a new task with completion callback and input arguments
     * 
     * @param completeCallback completion callback, may be null
     * @param args input arguments of the task
     */
    public CallbackTask(Callback completeCallback, Targs args) {
        super(args);
        callback = completeCallback;
    }

    /**
     * Executes the task and notifies the callback of the outcome.
     */
    @Override
    public void run() {
        // A status of -1 is promoted to 1. Any status other than 1 records an error and skips
        // execute.
        if (getStatus() == -1) setStatus(1);
        if (getStatus() == 1) {
            try {
                setStatus(2);
                results = execute(getArgs());
            } catch (Exception e) {
                // Record any uncaught exception as a task error.
                addError(new TaskError(this, null, "Uncaught Task exception", e));
            }
        } else {
            addError(new TaskError(this, null, "Task run while not ready"));
        }
        // Errors added inside execute, not only thrown exceptions, also lead to onError.
        if (getErrors().isEmpty()) {
            setStatus(3);
            if (callback != null) {
                callback.onComplete();
            }
        } else {
            // Failure ends at Integer.MAX_VALUE, success at 3.
            setStatus(Integer.MAX_VALUE);
            Throwable e = null;
            if (!getErrors().isEmpty()) {
                // Only the first error's cause is passed on, so onError may receive null.
                TaskError error = getErrors().peek();
                if (error != null) e = error.getCause();
            }
            if (callback != null) {
                callback.onError(e);
            }
        }
    }

    // ============================================================================================
    // Interfaces
    // ============================================================================================

    /**
     * Receives the task's completion or failure.
     */
    public interface Callback {
        public void onComplete();

        public void onError(Throwable e);
    }
}
