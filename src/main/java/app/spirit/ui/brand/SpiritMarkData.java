/*
 * Holds the five petals as one static list, built once when the class loads; every path is a
 * closed pair of cubic curves, and all five meet at the shared point (418, 600).
 */
package app.spirit.ui.brand;

import kotlin.collections.CollectionsKt;

/**
 * The Spirit mark as data: the path geometry and gradient endpoints of its
 * five petals.
 */
public abstract class SpiritMarkData {
    /**
     * Gradient endpoints: the first two petals run left to right across the middle (0,0.5 to
     * 1,0.5), the third and fourth run diagonally from opposite top corners, and the last runs
     * straight down (0.5,0 to 0.5,1).
     */
    public static final java.util.List petals = CollectionsKt.listOf((Object[])new MarkPetal[]{new MarkPetal("M28 474 C93.4 618.1 307.9 647.6 418 600 C356.5 496.9 165.4 395.4 28 474 Z", 4282360562L, 4280793020L, 0.0f, 0.5f, 1.0f, 0.5f), new MarkPetal("M808 474 C670.6 395.4 479.5 496.9 418 600 C528.1 647.6 742.6 618.1 808 474 Z", 4282232467L, 4292013724L, 0.0f, 0.5f, 1.0f, 0.5f), new MarkPetal("M96 240 C65.4 435.9 269.8 590.0 418 600 C424.6 451.6 294.1 231.3 96 240 Z", 4279527160L, 4282760688L, 0.0f, 0.0f, 1.0f, 1.0f), new MarkPetal("M740 240 C541.9 231.3 411.4 451.6 418 600 C566.2 590.0 770.6 435.9 740 240 Z", 4283284920L, 4291094688L, 1.0f, 0.0f, 0.0f, 1.0f), new MarkPetal("M418 40 C256.8 185.6 308.9 476.8 418 600 C527.1 476.8 579.2 185.6 418 40 Z", 4279592441L, 4282835178L, 0.5f, 0.0f, 0.5f, 1.0f)});
}
