/*
 * Holders for a success value, a failure's error and a pending value.
 */
package results

class SuccessResult(val value: Any?)

class FailureResult(val error: Throwable?)

class PendingResult(val value: Any?)
