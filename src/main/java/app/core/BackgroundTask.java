package app.core;

import android.os.AsyncTask;

/**
 * Base of the app's background jobs: an AsyncTask whose background step may be written
 * either as doInBackground or as runInBackground.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    @Override
    protected Result doInBackground(Params... params) {
        return runInBackground(params);
    }

    /** The background step for tasks that don't override doInBackground; does nothing by default. */
    public Result runInBackground(Params[] params) {
        return null;
    }

}
