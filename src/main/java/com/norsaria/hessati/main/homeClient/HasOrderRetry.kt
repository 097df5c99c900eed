/*
 * A retry callback that reruns hasOrder on the consumer's fragment.
 */
package com.norsaria.hessati.main.homeClient

class HasOrderRetry(private val consumer: HasOrderErrorConsumer):()->Unit {
  override fun invoke() {
    consumer.fragment.hasOrder()
  }
}
