/*
 * Carries the failed operation name, HTTP status and raw reply body.
 */
package com.drarotec.control.messaging.transport

import java.io.IOException

class RelayException(val op: String, val code: Int, val body: String) : IOException("relay $op failed: HTTP $code")
