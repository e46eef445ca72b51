// Stand-in for the device's WebView provider (the WebView APK) on the JVM test host, where the
// dashboard page behind the tunnel is shown: a Robolectric shadow of the WebView support library's
// link to that provider. Robolectric has no WebView APK, so the library would see a framework that
// offers algorithmic darkening (API 33+) but a provider without it, which no device ships. This
// provider reports that feature and accepts the settings the app applies to its pages.
// Register it with @Config(shadows = [ShadowWebViewProvider::class]) or robolectric.properties `shadows=`.
package stubs.vpn

import androidx.webkit.internal.WebViewProviderFactory
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method
import java.lang.reflect.Proxy

@Implements(className = "androidx.webkit.internal.WebViewGlueCommunicator", isInAndroidSdk = false)
class ShadowWebViewProvider {
    companion object {
        private inline fun <reified T> proxy(crossinline handle: (Method) -> Any?): T =
            Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, m, _ -> handle(m) } as T

        private fun default(m: Method): Any? = when (m.returnType) {
            java.lang.Boolean.TYPE -> false
            Integer.TYPE -> 0
            else -> null
        }

        @Implementation
        @JvmStatic
        fun getFactory(): WebViewProviderFactory = proxy { m ->
            when (m.name) {
                "getWebViewFeatures" -> arrayOf("ALGORITHMIC_DARKENING")
                "getWebkitToCompatConverter" -> proxy<WebkitToCompatConverterBoundaryInterface> { c ->
                    if (c.name != "convertSettings") throw UnsupportedOperationException(c.name)
                    InvocationHandler { _, s, _ -> default(s) }
                }
                else -> throw UnsupportedOperationException(m.name)
            }
        }
    }
}
