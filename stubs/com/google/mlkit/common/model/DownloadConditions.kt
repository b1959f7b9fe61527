// Stand-in for ML Kit's DownloadConditions (ML Kit is not served here): the stand-in's download
// has no conditions to keep.
package com.google.mlkit.common.model

class DownloadConditions private constructor() {
    /**
     * Lacks the library's requireWifi and requireCharging options.
     */
    class Builder {
        fun build() = DownloadConditions()
    }
}
