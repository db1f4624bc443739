package com.google.zxing

/** The app's plain failure with a message (a backup reply refused, a camera not active). */
class WriterException(message: String) : Exception(message)
