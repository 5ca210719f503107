// Stand-in for the Play services task behind b_2 (a task completion source): holds the task's
// outcome, a result or an exception, which can be set only once.
package com.google.android.gms.e;

public class e<TResult> {
    private final Object lock = new Object();
    private boolean complete;
    private TResult result;
    private Exception exception;

    /** Sets the result; throws IllegalStateException if an outcome is already set. */
    public void a(TResult result) {
        if (!b(result)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    /** Sets the exception; throws IllegalStateException if an outcome is already set. */
    public void a(Exception exception) {
        if (!b(exception)) {
            throw new IllegalStateException("Task is already complete");
        }
    }

    /** Sets the result unless an outcome is already set; returns whether it was set. */
    public boolean b(TResult result) {
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            this.result = result;
            return true;
        }
    }

    /** Sets the exception unless an outcome is already set; returns whether it was set. */
    public boolean b(Exception exception) {
        if (exception == null) {
            throw new NullPointerException("exception must not be null");
        }
        synchronized (lock) {
            if (complete) {
                return false;
            }
            complete = true;
            this.exception = exception;
            return true;
        }
    }
}
