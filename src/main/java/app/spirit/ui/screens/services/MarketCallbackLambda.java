/*
 * Turns an index-taking callback into a no-argument one by capturing the index, so code that wants
 * a Function0 can trigger the action for one fixed index.
 */
package app.spirit.ui.screens.services;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class MarketCallbackLambda implements Function0<Unit> {
                final Function1<Integer,Unit> action;
    final int index;
    final byte classId;

    public MarketCallbackLambda(final Function1<Integer,Unit> action, final int index, final byte classId) {
        this.classId = classId;
        this.action = action;
        this.index = index;
    }
     public Unit invoke() {
        // Every branch does the same thing, boxing index into an Integer and passing it to action,
        // so classId does not change the result.
        switch (classId) {
            case 0: {
                this.action.invoke(index);
                break;
            }
            case 1: {
                this.action.invoke(index);
                break;
            }
            default: {
                this.action.invoke(index);
                break;
            }}
        return Unit.INSTANCE;
    }}
