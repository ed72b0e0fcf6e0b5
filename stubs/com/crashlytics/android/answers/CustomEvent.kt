// Stand-in for Crashlytics Answers' custom event: a name and its attributes, which Answers logs.
package com.crashlytics.android.answers

class CustomEvent(val name: String) {

    val attributes = LinkedHashMap<String, Any>()

    fun putCustomAttribute(key: String, value: String): CustomEvent {
        attributes[key] = value
        return this
    }

    fun putCustomAttribute(key: String, value: Number): CustomEvent {
        attributes[key] = value
        return this
    }
}
