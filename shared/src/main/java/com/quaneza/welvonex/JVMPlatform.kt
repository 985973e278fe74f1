/*
 * Reports the platform name from the running JVM's java.version system property.
 */
package com.quaneza.welvonex

class JVMPlatform: Platform {
    override val name: String = "Java ${System.getProperty("java.version")}"
}
