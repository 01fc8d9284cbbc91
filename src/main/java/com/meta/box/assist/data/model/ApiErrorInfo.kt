/*
 * Sealed root of API errors. Every subclass carries its url and must sit in this package and
 * module.
 */
package com.meta.box.assist.data.model

sealed class ApiErrorInfo(val url: String)
