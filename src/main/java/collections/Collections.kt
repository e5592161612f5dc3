package collections

/**
 * Storage of an open-addressing set. Each long of [metadata] holds the bytes of eight slots, lowest byte
 * first: a byte below 128 marks a full slot whose element stands at the same index of [elements], 0x80 an
 * empty one. One trailing group follows the last group that is read.
 */
class PackedSet(val elements: Array<Any?>, val metadata: LongArray)
