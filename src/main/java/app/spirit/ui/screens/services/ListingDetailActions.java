/*
 * Holds the eighteen callbacks the listing detail screen needs, grouped as navigation, a report
 * flow, an order flow with a PIN step, an ask flow, and the Shop and edit links. The four
 * Function1 callbacks carry text as the user types or picks it, while the Function0 ones signal a
 * tap; the screen only invokes them and keeps no state here. The single constructor requires all
 * eighteen and fails on the first null in parameter order before assigning anything.
 */
package app.spirit.ui.screens.services;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** The actions on the Listing detail: report, order, ask. */
public final class ListingDetailActions {
    public final Function0<Unit> onBack;          // go back
    public final Function0<Unit> onReport;        // open the report sheet
    /**
     * Unlike the tap callbacks, this and the other String callbacks receive a value, so the text
     * the user enters reaches the owner through them rather than through onSendReport or
     * onAskSend, which take nothing.
     */
    public final Function1<? super String, Unit> onReason; // choose a reason
    public final Function1<? super String, Unit> onNote;   // the report note
    public final Function0<Unit> onSendReport;    // send the report
    public final Function0<Unit> onCloseReport;
    public final Function0<Unit> onOrder;         // open the order confirm
    public final Function0<Unit> onPlayVideo;     // play the listing video
    public final Function0<Unit> onOrderConfirm;  // confirm the order
    public final Function0<Unit> onOrderDismiss;  // dismiss the order
    /**
     * The PIN text arrives here as it changes, while onPinConfirm takes no argument, so whoever
     * owns these callbacks must keep the latest text itself.
     */
    public final Function1<? super String, Unit> onPinChange; // the PIN field
    public final Function0<Unit> onPinConfirm;    // order with the entered PIN
    public final Function0<Unit> onAsk;           // open the ask sheet
    public final Function1<? super String, Unit> onAskText; // the ask message
    public final Function0<Unit> onAskSend;       // send the question
    public final Function0<Unit> onAskDismiss;    // dismiss the ask sheet
    public final Function0<Unit> onShop;          // open the author's Shop
    public final Function0<Unit> onEdit;          // edit the listing

    /**
     * The parameter order matches the field order. The many same-typed Function0 arguments are
     * matched by position only, so a swapped pair compiles and wires the wrong button.
     */
    public ListingDetailActions(Function0<Unit> onBack, Function0<Unit> onReport,
            Function1<? super String, Unit> onReason, Function1<? super String, Unit> onNote,
            Function0<Unit> onSendReport, Function0<Unit> onCloseReport, Function0<Unit> onOrder, Function0<Unit> onPlayVideo,
            Function0<Unit> onOrderConfirm, Function0<Unit> onOrderDismiss,
            Function1<? super String, Unit> onPinChange, Function0<Unit> onPinConfirm,
            Function0<Unit> onAsk, Function1<? super String, Unit> onAskText, Function0<Unit> onAskSend, Function0<Unit> onAskDismiss,
            Function0<Unit> onShop, Function0<Unit> onEdit) {
        // Every callback is checked before the first assignment, so a NullPointerException carries
        // the parameter's name and no instance is created.
        if (onBack == null) throw new NullPointerException("onBack");
        if (onReport == null) throw new NullPointerException("onReport");
        if (onReason == null) throw new NullPointerException("onReason");
        if (onNote == null) throw new NullPointerException("onNote");
        if (onSendReport == null) throw new NullPointerException("onSendReport");
        if (onCloseReport == null) throw new NullPointerException("onCloseReport");
        if (onOrder == null) throw new NullPointerException("onOrder");
        if (onPlayVideo == null) throw new NullPointerException("onPlayVideo");
        if (onOrderConfirm == null) throw new NullPointerException("onOrderConfirm");
        if (onOrderDismiss == null) throw new NullPointerException("onOrderDismiss");
        if (onPinChange == null) throw new NullPointerException("onPinChange");
        if (onPinConfirm == null) throw new NullPointerException("onPinConfirm");
        if (onAsk == null) throw new NullPointerException("onAsk");
        if (onAskText == null) throw new NullPointerException("onAskText");
        if (onAskSend == null) throw new NullPointerException("onAskSend");
        if (onAskDismiss == null) throw new NullPointerException("onAskDismiss");
        if (onShop == null) throw new NullPointerException("onShop");
        if (onEdit == null) throw new NullPointerException("onEdit");
        this.onBack = onBack;
        this.onReport = onReport;
        this.onReason = onReason;
        this.onNote = onNote;
        this.onSendReport = onSendReport;
        this.onCloseReport = onCloseReport;
        this.onOrder = onOrder;
        this.onPlayVideo = onPlayVideo;
        this.onOrderConfirm = onOrderConfirm;
        this.onOrderDismiss = onOrderDismiss;
        this.onPinChange = onPinChange;
        this.onPinConfirm = onPinConfirm;
        this.onAsk = onAsk;
        this.onAskText = onAskText;
        this.onAskSend = onAskSend;
        this.onAskDismiss = onAskDismiss;
        this.onShop = onShop;
        this.onEdit = onEdit;
    }
}
