/*
 * Holds the application id as a compile-time constant for code that needs the package name.
 */
package com.garvero.airport

object BuildConfig {
    const val APPLICATION_ID = "com.garvero.airport"
}
