/*
 * The receiver LoadTimeline hands each published page timing to (its static sink); callers set it
 * with a Kotlin lambda.
 */
package app.spirit.messenger.ui;

import app.spirit.messenger.data.LoadTimeline$Timing;

/** Takes one finished page timing. */
@FunctionalInterface
public interface PinChooser$$ExternalSyntheticLambda0 {

    void invoke(LoadTimeline$Timing timing);
}
