/*
 * Single-method callback that receives a parsed sign result, possibly null.
 */
package com.zenrorel.ywx.sign

fun interface SignCallback {
    fun callback(result: SignResultEntity?)
}
