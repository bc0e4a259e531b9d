/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.response.Status, which no served
 * release holds: the status enum of NanoHTTPD 2.3.1.
 */
package org.nanohttpd.protocols.http.response

import fi.iki.elonen.NanoHTTPD

typealias Status = NanoHTTPD.Response.Status
