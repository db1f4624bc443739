/*
 * A ViewModel that holds a PhoneMarket together with a coroutine scope tied to this ViewModel and
 * a mutable state flow that starts as a blank CategoryRequestUi.
 */
package app.spirit.messenger.ui;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelKt;

import app.spirit.messenger.data.PhoneMarket;
import app.spirit.ui.screens.services.CategoryRequestUi;

import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

public final class CategoryRequestViewModel extends ViewModel {
  public final PhoneMarket market;
  public final CoroutineScope scope;
  public final MutableStateFlow<CategoryRequestUi> state;

  public CategoryRequestViewModel(PhoneMarket market) {
    this.market = market;
    this.scope = ViewModelKt.getViewModelScope(this);
    // The first state holds four empty strings, two false flags and a null last field, so
    // observers see a blank form until something updates it.
    this.state = StateFlowKt.MutableStateFlow(new CategoryRequestUi("", "", "", "", false, false, null));
  }
}
