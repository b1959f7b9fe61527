// Stand-in for ML Kit's RemoteModelManager (ML Kit is not served here): a model counts as
// downloaded once download() ran for it in this process.
package com.google.mlkit.common.model

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.digitalink.DigitalInkRecognitionModel

class RemoteModelManager private constructor() {
    private val downloaded = HashSet<String>()

    fun isModelDownloaded(m: DigitalInkRecognitionModel): Task<Boolean> =
        Task.of { m.languageTag in downloaded }

    /**
     * Ignores conditions and fetches nothing, whereas ML Kit downloads the model and honours them.
     */
    fun download(m: DigitalInkRecognitionModel, conditions: DownloadConditions): Task<Void?> =
        Task.of { downloaded.add(m.languageTag); null }

    companion object {
        private val instance = RemoteModelManager()
        fun getInstance() = instance
    }
}
