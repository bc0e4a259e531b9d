/*
 * Stand-in for NanoHTTPD 3's org.nanohttpd.protocols.http.IHTTPSession, which no served release
 * holds: the session of NanoHTTPD 2.3.1, which has the same getHeaders, getMethod and getUri.
 */
package org.nanohttpd.protocols.http

import fi.iki.elonen.NanoHTTPD

typealias IHTTPSession = NanoHTTPD.IHTTPSession
