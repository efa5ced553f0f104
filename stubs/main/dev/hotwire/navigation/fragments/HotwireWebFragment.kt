// Stand-in for the web-navigation library's web fragment (not served here): only what this app calls.
package dev.hotwire.navigation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import dev.hotwire.core.config.Hotwire
import dev.hotwire.navigation.navigator.Navigator

/** A toolbar over a web view that shows [location]. */
open class HotwireWebFragment : Fragment() {
    val location: String get() = requireArguments().getString(LOCATION)!!
    val isModal: Boolean get() = requireArguments().getBoolean(MODAL)
    val navigator: Navigator get() = Navigator(parentFragmentManager, id)

    private var toolbar: Toolbar? = null

    fun toolbarForNavigation(): Toolbar? = toolbar

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val toolbar = Toolbar(requireContext()).also { toolbar = it }
        // The activity draws behind the status bar, so the toolbar keeps below it.
        ViewCompat.setOnApplyWindowInsetsListener(toolbar) { view, insets ->
            view.setPadding(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()).top, 0, 0)
            insets
        }
        WebView.setWebContentsDebuggingEnabled(Hotwire.config.webViewDebuggingEnabled)
        val webView = WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            Hotwire.config.applicationUserAgentPrefix?.let { settings.userAgentString = "$it ${settings.userAgentString}" }
            // Links open in this web view rather than in a browser.
            webViewClient = WebViewClient()
            loadUrl(location)
        }
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(toolbar, MATCH_PARENT, WRAP_CONTENT)
            addView(webView, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f))
        }
    }

    override fun onDestroyView() {
        toolbar = null
        super.onDestroyView()
    }

    companion object {
        internal const val LOCATION = "location"
        internal const val MODAL = "modal"
    }
}
