package com.quavorix.docscanner.sdk.exception

/**
 * Sdk Not Initialized Exception
 */
class SdkNotInitializedException(message: String) : RuntimeException(message)
