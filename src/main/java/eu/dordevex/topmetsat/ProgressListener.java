/*
 * Listener for integer progress updates, errors and completion of work.
 */
package eu.dordevex.topmetsat;

interface ProgressListener{

    void onProgress(int progress);

    void onError();

    void onDone();

}
