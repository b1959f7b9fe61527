// Stand-in for ML Kit's digital ink model classes (ML Kit is not served here).
package com.google.mlkit.vision.digitalink

import java.util.Locale

/**
 * Accepts any tag that names a language, where ML Kit gives null for a tag with no recognition
 * model.
 */
class DigitalInkRecognitionModelIdentifier private constructor(val languageTag: String) {
    companion object {
        /** Null for a tag that names no language. */
        fun fromLanguageTag(tag: String): DigitalInkRecognitionModelIdentifier? =
            if (Locale.forLanguageTag(tag).language.isEmpty()) null else DigitalInkRecognitionModelIdentifier(tag)
    }
}

class DigitalInkRecognitionModel private constructor(val languageTag: String) {
    class Builder(private val id: DigitalInkRecognitionModelIdentifier) {
        fun build() = DigitalInkRecognitionModel(id.languageTag)
    }

    companion object {
        fun builder(id: DigitalInkRecognitionModelIdentifier) = Builder(id)
    }
}

class DigitalInkRecognizerOptions private constructor(val model: DigitalInkRecognitionModel) {
    class Builder(private val model: DigitalInkRecognitionModel) {
        fun build() = DigitalInkRecognizerOptions(model)
    }

    companion object {
        fun builder(model: DigitalInkRecognitionModel) = Builder(model)
    }
}
