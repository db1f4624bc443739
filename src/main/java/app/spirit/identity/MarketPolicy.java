/*
 * Immutable bundle of market configuration holding typed lists alongside limit, order-timing and
 * dispute settings. The category and area lookups scan those lists by id. The constructor stores
 * each list as given, so later changes to a passed list show through here.
 */
package app.spirit.identity;

import java.util.ArrayList;
import java.util.List;

public final class MarketPolicy {
    public final long sequence;
    public final long expiresMs;
    public final ArrayList<MarketGroup> groups;
    public final ArrayList<MarketCategory> categories;
    public final ArrayList<MarketArea> areas;
    public final List<Integer> radiiKm;
    public final ArrayList<MarketReason> reasons;
    public final MarketLimits limits;
    public final MarketOrderTiming orders;
    public final MarketDisputePolicy dispute;

    public MarketPolicy(
            long sequence,
            long expiresMs,
            ArrayList<MarketGroup> groups,
            ArrayList<MarketCategory> categories,
            ArrayList<MarketArea> areas,
            List<Integer> radiiKm,
            ArrayList<MarketReason> reasons,
            MarketLimits limits,
            MarketOrderTiming orders,
            MarketDisputePolicy dispute
    ) {
        this.sequence = sequence;
        this.expiresMs = expiresMs;
        this.groups = groups;
        this.categories = categories;
        this.areas = areas;
        this.radiiKm = radiiKm;
        this.reasons = reasons;
        this.limits = limits;
        this.orders = orders;
        this.dispute = dispute;
    }

    /**
     * Returns the first category whose id equals the argument, or null if none does. Elements are
     * cast to MarketCategory, so a list holding any other type throws ClassCastException.
     */
    public MarketCategory category(String id) {
        for (Object c : categories) {
            if (((MarketCategory) c).getId().equals(id)) {
                return (MarketCategory) c;
            }
        }
        return null;
    }

    public MarketArea area(String id) {
        // Null is rejected up front; otherwise this is the same first-match scan as category.
        if (id == null) {
            return null;
        }
        for (Object a : areas) {
            if (((MarketArea) a).id.equals(id)) {
                return (MarketArea) a;
            }
        }
        return null;
    }
}
