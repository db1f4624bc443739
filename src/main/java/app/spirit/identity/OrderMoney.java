/*
 * Pairs an order view with a raw list of signatures, both stored as given.
 */
package app.spirit.identity;

import java.util.ArrayList;

public final class OrderMoney {
    public final OrderView order;
    public final ArrayList signatures;

    public OrderMoney(OrderView order, ArrayList signatures) {
        this.order = order;
        this.signatures = signatures;
    }

}
