package modifier

/**
 * The values provided to a node, by key.
 */
class LocalConsumer(val provided: Map<Any, Any?>)
