/*
 * The name SpiritModeRoutesLambda0 builds the Spirit Mode scope chooser's callback under: the
 * PIN chooser hub PinChooserLambda6, whose id 20 applies a chosen scope.
 */
package app.spirit.messenger.ui

typealias PinChooserAction = PinChooserLambda6
