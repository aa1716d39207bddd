// Stand-in for NewPipe Extractor (org.schabi.newpipe.extractor; not on Maven Central): only the
// members the app calls.
package org.schabi.newpipe.extractor

import org.schabi.newpipe.extractor.downloader.Downloader

object NewPipe {
    /** The HTTP layer every extractor request goes through; set by [init]. */
    var downloader: Downloader? = null
        private set

    fun init(d: Downloader) {
        downloader = d
    }
}
