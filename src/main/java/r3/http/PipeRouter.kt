/*
 * Chains routers by asking each in list order and returning the first non-null Response.
 */
package r3.http

import java.io.IOException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException

import javax.crypto.NoSuchPaddingException

import org.nanohttpd.protocols.http.IHTTPSession
import org.nanohttpd.protocols.http.response.Response

class PipeRouter (val router: List<IRouter>): IRouter {

    @Throws(IOException::class, InvalidKeyException::class, NoSuchAlgorithmException::class, NoSuchPaddingException::class)
    override fun findRoute(session: IHTTPSession): Response? {
        // Earlier routers take priority, and an empty list always gives null.
        for (x in router) {
            val r = x.findRoute(session)
            if (r != null) {
                return r
            }
        }
        return null
    }

}
