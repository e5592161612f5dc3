package drawing

/**
 * The scope a draw cache is built in.
 */
class BuildScope

/**
 * Called with the BuildScope the cache is being built in.
 */
class CacheHolder(val onBuild: (BuildScope) -> Unit)
