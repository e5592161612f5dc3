/*
 * A mutable one-value holder and a callback for single elements.
 */
package runtime

class MutableState<T>(var value: T)

fun interface ElementConsumer {

    fun consume(element: Any?)
}
