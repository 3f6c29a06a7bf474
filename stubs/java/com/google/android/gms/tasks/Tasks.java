// Stand-in for Play services' Tasks: makes finished tasks, with a result or with a failure.
package com.google.android.gms.tasks;

public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new Finished<TResult>(result, null);
    }

    public static <TResult> Task<TResult> forException(Exception e) {
        return new Finished<TResult>(null, e);
    }

    private static final class Finished<TResult> extends Task<TResult> {
        private final TResult result;
        private final Exception exception;

        Finished(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public boolean isComplete() {
            return true;
        }

        @Override
        public boolean isSuccessful() {
            return exception == null;
        }

        @Override
        public TResult getResult() {
            return result;
        }

        @Override
        public Exception getException() {
            return exception;
        }
    }
}
