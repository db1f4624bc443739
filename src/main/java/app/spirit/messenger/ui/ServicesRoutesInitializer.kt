/*
 * The seller dashboard route's view-model initializer: a SellerDashboardViewModel over the captured
 * orders.
 */
package app.spirit.messenger.ui

import app.spirit.messenger.data.PhoneOrders

class ServicesRoutesInitializer(private val orders: PhoneOrders, private val classId: Byte) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = SellerDashboardViewModel(orders)
}
