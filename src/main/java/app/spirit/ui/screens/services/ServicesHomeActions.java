/*
 * Bundles fourteen callbacks the services home screen invokes, all fixed at construction and never
 * reassigned. Five take a String and one a Boolean through Function1, and the other eight take nothing through
 * Function0. The screen calls them, and this class only stores them.
 */
package app.spirit.ui.screens.services;

import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class ServicesHomeActions {
    public final Function1<String, Unit> onQuery;
    public final Function1<String, Unit> onGroup;
    public final Function1<String, Unit> onOpenListing;
    public final Function0<Unit> onSell;
    /**
     * onRecent takes a String and onRecentOn a Boolean, while onClearRecent, placed between them, takes none.
     */
    public final Function1<String, Unit> onRecent;
    public final Function0<Unit> onClearRecent;
    public final Function1<Boolean, Unit> onRecentOn;
    public final Function0<Unit> onRetry;
    public final Function0<Unit> onOrders;
    public final Function1<String, Unit> onSort;
    public final Function0<Unit> onSellSomething;
    public final Function0<Unit> onDashboard;
    public final Function0<Unit> onDisputes;
    public final Function0<Unit> onHelp;

    /**
     * Parameters follow the field order exactly; because many share the same type, swapping two of
     * the same arity still compiles, so pass them by position with care.
     */
    public ServicesHomeActions(Function1<String, Unit> onQuery,
                               Function1<String, Unit> onGroup,
                               Function1<String, Unit> onOpenListing,
                               Function0<Unit> onSell,
                               Function1<String, Unit> onRecent,
                               Function0<Unit> onClearRecent,
                               Function1<Boolean, Unit> onRecentOn,
                               Function0<Unit> onRetry,
                               Function0<Unit> onOrders,
                               Function1<String, Unit> onSort,
                               Function0<Unit> onSellSomething,
                               Function0<Unit> onDashboard,
                               Function0<Unit> onDisputes,
                               Function0<Unit> onHelp) {
        // Every handler is required, and a null argument throws NullPointerException here instead
        // of when the screen later invokes it.
        this.onQuery = Objects.requireNonNull(onQuery);
        this.onGroup = Objects.requireNonNull(onGroup);
        this.onOpenListing = Objects.requireNonNull(onOpenListing);
        this.onSell = Objects.requireNonNull(onSell);
        this.onRecent = Objects.requireNonNull(onRecent);
        this.onClearRecent = Objects.requireNonNull(onClearRecent);
        this.onRecentOn = Objects.requireNonNull(onRecentOn);
        this.onRetry = Objects.requireNonNull(onRetry);
        this.onOrders = Objects.requireNonNull(onOrders);
        this.onSort = Objects.requireNonNull(onSort);
        this.onSellSomething = Objects.requireNonNull(onSellSomething);
        this.onDashboard = Objects.requireNonNull(onDashboard);
        this.onDisputes = Objects.requireNonNull(onDisputes);
        this.onHelp = Objects.requireNonNull(onHelp);
    }
}
