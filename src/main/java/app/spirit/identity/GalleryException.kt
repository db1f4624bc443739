/*
 * A refusal from the gallery service, carrying the error code it answered with.
 */
package app.spirit.identity

class GalleryException(val code: String) : Exception("gallery: $code")
