/*
 * Receives an image attached at a level, and download state changes.
 */
package eu.dordevex.topmetsat;

interface DownloadCallback {
    void onDownloadAttached(int level, ProductImage image);
    void onDownloadStatus(int imageState);
}
