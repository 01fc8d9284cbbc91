/*
 * Holds an event's kind and description, which Builder.send() passes on unchanged.
 */
package com.meta.analytics

import androidx.annotation.Keep

@Keep
class Event(val kind: String, val desc: String)
