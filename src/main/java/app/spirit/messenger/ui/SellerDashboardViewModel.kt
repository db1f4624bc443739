/*
 * Keeps the seller dashboard state current by reloading on every orders change emission and
 * mapping earnings, open orders and rating into display values; a failed reload keeps the last
 * data and adds an error message.
 */
package app.spirit.messenger.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.tracing.Trace

import app.spirit.messenger.data.DashboardOrder
import app.spirit.messenger.data.PhoneOrders
import app.spirit.messenger.data.syncOrders
import app.spirit.ui.screens.services.DashboardRowUi
import app.spirit.ui.screens.services.EarningsUi
import app.spirit.ui.screens.services.SellerDashboardUi
import app.spirit.ui.screens.services.ghs

import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * The seller console's state holder.
 */
class SellerDashboardViewModel(
	private val orders: PhoneOrders
) : ViewModel() {
	/** Wall clock used to date order deadlines. */
	private val clock: () -> Long = System::currentTimeMillis

	val state = MutableStateFlow(SellerDashboardUi())

	init {
		viewModelScope.launch {
			// Re-read the dashboard on every order change.
			orders.changes.collect { reload() }
		}
		// Opening the dashboard pulls the shop's inboxes and new orders, as the orders hub does.
		viewModelScope.launch { runCatching { orders.syncOrders() } }
	}

	suspend fun reload() {
		try {
			val board = orders.dashboard()
			val now = clock()
			val earnings = board.earnings
			val rating = board.rating
			val earningsUi = EarningsUi(
				reserved = earnings.reserved.ghs(),
				pending = earnings.pending.ghs(),
				available = earnings.available.ghs(),
				// Only shown when something is disputed.
				disputed = if (earnings.disputed > 0) earnings.disputed.ghs() else null
			)
			// Orders without a deadline get a null due text; otherwise the label is followed by
			// the deadline formatted against the same now for every row.
			val open = board.open.map { row ->
				val order = row as DashboardOrder
				DashboardRowUi(
					id = order.id,
					title = order.title,
					alias = order.alias,
					status = order.state,
					deadline = order.deadline?.let { deadline ->
						"${order.deadlineLabel} ${Trace.orderTime(deadline, now)}"
					}
				)
			}
			// Locale.ROOT keeps a dot separator, so 4.66 shows as "4.7"; a missing rating shows no
			// average and a count of 0.
			state.value = SellerDashboardUi(
				false,
				earnings = earningsUi,
				open = open,
				ratingAverage = rating?.average?.let { average -> "%.1f".format(Locale.ROOT, average) },
				ratingCount = rating?.count ?: 0
			)
		} catch (cause: Exception) {
			state.update {
				// A failed reload keeps the previous earnings, rows and rating and only adds the
				// message.
				SellerDashboardUi(false, it.earnings, it.open, it.ratingAverage, it.ratingCount, Trace.orderMessage(cause))
			}
		}
	}
}
