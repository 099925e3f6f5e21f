/*
 * Sets the pattern for the track info loaders: a subclass supplies load and sets url, while this
 * class fixes doInBackground and how results reach the LoadTarget. A null result, from a failure
 * or from load itself, never reaches loadData.
 */
package com.telrefen.burung.tekukurderkuku;

import android.os.AsyncTask;

/**
 * Looks up the info of one track on a worker thread. The info found goes to the target's loadData
 * on the main thread, a cancel to onTaskCancelled. A failure is reported to onTaskError from the
 * worker thread itself, unless the lookup was cancelled by then.
 */
abstract class LoaderTask<P> extends AsyncTask<P, Void, TrackInfo> {

    interface LoadTarget {
        /**
         * Takes the info loaded from url (null for a bundled file) as tag; returns false when the
         * tag is not the kind it expects.
         */
        boolean loadData(String url, Object tag);
        void onTaskCancelled();
        void onTaskError();
    }

    final LoadTarget target;
    /**
     * The address handed to loadData; set by load.
     */
    String url;

    LoaderTask(LoadTarget target) {
        this.target = target;
    }

    /**
     * Reads the info of one track; throws when it cannot be read.
     */
    abstract TrackInfo load(P param) throws Exception;

    @Override
    protected final TrackInfo doInBackground(P... params) {
        try {
            // Only the first parameter is used, so execute must be given at least one.
            return load(params[0]);
        } catch (Exception e) {
            // A failure after cancel() is left to onCancelled, so a cancelled run reports only the
            // cancel.
            if (!isCancelled()) {
                target.onTaskError();
            }
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        if (info != null) {
            // url is read here on the main thread after load set it on the worker thread, and
            // AsyncTask runs onPostExecute after doInBackground returns.
            target.loadData(url, info);
        }
    }

    @Override
    protected void onCancelled() {
        target.onTaskCancelled();
    }
}
