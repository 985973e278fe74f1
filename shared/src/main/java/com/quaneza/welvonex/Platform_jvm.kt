/*
 * Returns a new JVMPlatform on each call, reporting the Java runtime version.
 */
package com.quaneza.welvonex

fun getPlatform(): Platform = JVMPlatform()
