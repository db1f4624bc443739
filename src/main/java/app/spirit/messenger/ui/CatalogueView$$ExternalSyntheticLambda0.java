/*
 * Turns a String key into a display name through the captured MarketPolicy. A classId of 0 looks
 * the key up as a category, and any other value looks it up as an area.
 */
package app.spirit.messenger.ui;

import app.spirit.identity.MarketArea;
import app.spirit.identity.MarketCategory;
import app.spirit.identity.MarketPolicy;

import kotlin.jvm.functions.Function1;

public final class CatalogueView$$ExternalSyntheticLambda0 implements Function1 {
  public final byte $r8$classId;
  public final MarketPolicy f$0;

  public CatalogueView$$ExternalSyntheticLambda0(MarketPolicy marketPolicy, byte b) {
    this.$r8$classId = b;
    this.f$0 = marketPolicy;
  }

  @Override
  public final Object invoke(Object input) {
    // str starts as null, so a key with no matching category or area returns null rather than
    // failing.
    String str = null;
    MarketPolicy marketPolicy = this.f$0;
    String key = (String) input;
    switch (this.$r8$classId) {
      case 0:
        MarketCategory category = marketPolicy.category(key);
        str = category != null ? category.name : null;
        break;
      default:
        MarketArea area = marketPolicy.area(key);
        if (area != null) {
          str = area.name;
        }
        break;
    }
    return str;
  }
}
