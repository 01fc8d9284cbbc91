/*
 * Builds a DownloadAutoDecodeTask from the fields collected on this builder, so the task probes
 * the file tail for an encoded payload before it downloads.
 */
package com.meta.p4n.a3.p4n_c2e_s4w.d8r;

import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.FileException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.InvalidException;
import com.meta.p4n.a3.p4n_c2e_s4w.c4n.exception.NullException;
import com.meta.p4n.a3.p4n_c2e_s4w.d8r.interfaces.IDownloadTask;

import java.io.IOException;
import java.net.URL;

public class DownloadAutoDecodeTaskBuilder extends DownloadTaskBuilder {
    @Override
    public IDownloadTask build()
            throws FileException, NullException, InvalidException {
        // The save file is checked before the URL is parsed.
        checkSaveFile();
        try {
            return new DownloadAutoDecodeTask(this, new URL(url), url, resourceId, saveFile, fileSize, threadCount,
                    segSize, lastProgress, startTimeMs, hashCalc, hashContent,
                    queue, queueOnlyKey, queuePriority, downloadTotalSize, onCheckHash, onComplete, onInterrupt,
                    onProgress, onSpeed, onFirstProgress, crashHandler);
        } catch (IOException error) {
            // A malformed url throws MalformedURLException, an IOException, which is rethrown as
            // InvalidException with code 2.
            throw new InvalidException(error, 2);
        }
    }
}
