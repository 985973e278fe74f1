/*
 * Abstraction exposing a readable platform name; JVMPlatform is one implementation.
 */
package com.quaneza.welvonex

interface Platform {
    val name: String
}
