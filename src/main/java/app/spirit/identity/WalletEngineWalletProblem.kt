package app.spirit.identity

/** Wallet failure identified by its [code]. */
class WalletEngineWalletProblem(val code: String) : Exception(code)
