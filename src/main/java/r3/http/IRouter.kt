/*
 * Contract for one route handler: findRoute returns a Response for a session it handles, or null
 * to let the next router try.
 */
package r3.http

import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.NoSuchPaddingException

import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response

interface IRouter {

    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    fun findRoute(session: IHTTPSession): Response?

}
