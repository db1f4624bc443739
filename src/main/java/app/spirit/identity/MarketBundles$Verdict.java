package app.spirit.identity;

/** The outcome of checking a market bundle: {@code Ok} or {@code Refused}. */
public interface MarketBundles$Verdict {}
