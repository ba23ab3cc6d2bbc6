/*
 * Passes each upstream value on unchanged, cast to a map of strings to ints, so one collector
 * subscription exists per collection.
 */
package com.dorbeza.player.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class MappedFlow2<T>(private val upstream: Flow<T>) : Flow<Map<String, Int>> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(collector: FlowCollector<Map<String, Int>>) {
        upstream.collect(object : FlowCollector<T> {
            override suspend fun emit(value: T) {
                collector.emit(value as Map<String, Int>)
            }
        })
    }
}
