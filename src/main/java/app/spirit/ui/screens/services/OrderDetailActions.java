/*
 * Bundles the callbacks the order detail screen invokes, each a Kotlin function object, so the
 * screen can call a handler without knowing what it does. Function0 handlers take no input, while
 * Function1 handlers receive a String, or an Integer for the review rating. The fields fall into
 * groups for the order itself, a PIN prompt, a message draft, reporting with evidence, a review
 * sheet and a delivery choice. Every field is set once in the constructor and never reassigned.
 */
package app.spirit.ui.screens.services;



import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/** The order screen's verbs. */
public final class OrderDetailActions {
    public final Function0<Unit> onBack;
    public final Function1<String, Unit> onAction;
    public final Function0<Unit> onConfirm;
    public final Function0<Unit> onDismiss;
    public final Function1<String, Unit> onPinChange;
    public final Function0<Unit> onPinConfirm;
    public final Function0<Unit> onPinDismiss;
    public final Function1<String, Unit> onDraft;
    public final Function0<Unit> onSend;
    public final Function0<Unit> onReport;
    public final Function0<Unit> onAddEvidence;
    /**
     * This is the only field the constructor does not null-check, so it may hold null and code
     * reading it must test for that first.
     */
    public final ProblemReportActions problem;
    /** Open the review sheet. */
    public final Function0<Unit> onReviewAction;
    /**
     * The rating arrives as a boxed Integer rather than an int because Function1 is generic.
     */
    public final Function1<Integer, Unit> onReviewRating;
    public final Function1<String, Unit> onReviewText;
    public final Function0<Unit> onReviewPost;
    /** Close the review sheet. */
    public final Function0<Unit> onReviewClose;
    public final Function1<String, Unit> onDeliverChoose;
    public final Function0<Unit> onDeliverSubmit;
    public final Function0<Unit> onDeliverClose;

    public OrderDetailActions(Function0<Unit> onBack, Function1<String, Unit> onAction,
                              Function0<Unit> onConfirm, Function0<Unit> onDismiss,
                              Function1<String, Unit> onPinChange, Function0<Unit> onPinConfirm,
                              Function0<Unit> onPinDismiss, Function1<String, Unit> onDraft,
                              Function0<Unit> onSend, Function0<Unit> onReport,
                              Function0<Unit> onAddEvidence, ProblemReportActions problem,
                              Function0<Unit> onReviewAction,
                              Function1<Integer, Unit> onReviewRating,
                              Function1<String, Unit> onReviewText,
                              Function0<Unit> onReviewPost, Function0<Unit> onReviewClose,
                              Function1<String, Unit> onDeliverChoose,
                              Function0<Unit> onDeliverSubmit, Function0<Unit> onDeliverClose) {
        // requireNonNull makes a missing handler fail here with NullPointerException, rather than
        // later when the screen invokes it.
        this.onBack = Objects.requireNonNull(onBack);
        this.onAction = Objects.requireNonNull(onAction);
        this.onConfirm = Objects.requireNonNull(onConfirm);
        this.onDismiss = Objects.requireNonNull(onDismiss);
        this.onPinChange = Objects.requireNonNull(onPinChange);
        this.onPinConfirm = Objects.requireNonNull(onPinConfirm);
        this.onPinDismiss = Objects.requireNonNull(onPinDismiss);
        this.onDraft = Objects.requireNonNull(onDraft);
        this.onSend = Objects.requireNonNull(onSend);
        this.onReport = Objects.requireNonNull(onReport);
        this.onAddEvidence = Objects.requireNonNull(onAddEvidence);
        // Stored exactly as given, unlike every other argument.
        this.problem = problem;
        this.onReviewAction = Objects.requireNonNull(onReviewAction);
        this.onReviewRating = Objects.requireNonNull(onReviewRating);
        this.onReviewText = Objects.requireNonNull(onReviewText);
        this.onReviewPost = Objects.requireNonNull(onReviewPost);
        this.onReviewClose = Objects.requireNonNull(onReviewClose);
        this.onDeliverChoose = Objects.requireNonNull(onDeliverChoose);
        this.onDeliverSubmit = Objects.requireNonNull(onDeliverSubmit);
        this.onDeliverClose = Objects.requireNonNull(onDeliverClose);
    }
}
