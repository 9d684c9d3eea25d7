package unnamed

class ScanMapEntries(val mapStorage: MapStorage) {
    // Yields every key stored in a full slot, walking the metadata one group of eight slots at a time.
    suspend fun SequenceScope<Any?>.scan(): Unit {
        val keys = mapStorage.keys
        val controls = mapStorage.controlWords
        // The control array holds one more word than there are groups, so fewer than two words
        // means nothing to scan.
        val lastControlGroup = controls.size - 2
        if (lastControlGroup < 0) return

        for (group in 0..lastControlGroup) {
            val word = controls[group]
            // Only seven slots are read in the last group.
            val slotsInGroup = if (group != lastControlGroup) 8 else 7

            // Skip groups in which no slot is full
            if ((word.inv().shl(7) and word and -0x7f7f7f7f7f7f7f80L) != -0x7f7f7f7f7f7f7f80L) {
                var remaining = word
                for (i in 0 until slotsInGroup) {
                    // A byte below 0x80 marks a full slot. Group 2, slot 3 reads keys[19].
                    if (remaining and 0xFFL < 0x80L) {
                        yield(keys[(group shl 3) + i])
                    }
                    remaining = remaining shr 8
                }
            }
            if (group == lastControlGroup) return
        }
    }
}
