/*
 * Callback that receives a ready file together with its document and page counts.
 */
package com.obnomex.pdf;

import java.io.File;

public interface FileCallback {

    void onFileReady(File file, int numberOfDocs, int numberOfPages);

}
