package common

/** The outcome of the cross-app lookup. */
abstract class CrossAppResult
