/*
 * Exception subclass whose only constructor passes its message straight to Exception.
 */
package com.quaneza.welvonex.importer

class FormatInvalide(message: String) : Exception(message)
