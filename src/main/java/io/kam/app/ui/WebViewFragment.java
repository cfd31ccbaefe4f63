/*
 * Shows a web page in a WebView, loading the public url field and setting the action bar title
 * from the public title field. When hosted by MainActivity it borrows that activity's
 * pull-to-refresh helper. The spinner starts when the view is built and stops when the page
 * finishes or fails, and a pull reloads the same url.
 */
package io.kam.app.ui;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.nbcuni.syfy.sharknado.sharkyourself.R;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshAttacher;

public class WebViewFragment extends Fragment implements PullToRefreshAttacher.OnRefreshListener {

    private static final String TAG = "WebView";

    WebView webView;
    PullToRefreshAttacher pullToRefreshHelper;

    public String title = "Photobooth";
    /**
     * Read when the view is built and on every refresh, so a change takes effect at the next load.
     */
    public String url = "https://photobooth.example";

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.kamio_webview_layout, container, false);

        webView = (WebView)v.findViewById(R.id.web_view);

        final WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);

        // Pull-to-refresh and the title are only wired up under MainActivity; any other host gets
        // a short toast, pullToRefreshHelper stays null and refresh is unavailable.
        if (getActivity() instanceof MainActivity) {
            pullToRefreshHelper = ((MainActivity) getActivity()).getPullToRefreshHelper();
            pullToRefreshHelper.setRefreshableView(webView, this);
            pullToRefreshHelper.setRefreshing(true);
            if (title == null) {
                ((MainActivity) getActivity()).setActionBarTitle("Sharknado");
            } else {
                ((MainActivity) getActivity()).setActionBarTitle(title);
            }
        } else {
            Toast.makeText(getActivity(), R.string.at705, Toast.LENGTH_SHORT).show();
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The null checks cover hosts other than MainActivity, where no helper was set.
                if (pullToRefreshHelper != null) {
                    pullToRefreshHelper.setRefreshComplete();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                // Load errors show a toast and still end the spinner, so it does not keep running
                // after a failure.
                Toast.makeText(WebViewFragment.this.getActivity(), getString(R.string.at145), Toast.LENGTH_SHORT).show();
                if (pullToRefreshHelper != null) {
                    pullToRefreshHelper.setRefreshComplete();
                }
            }
        });

        webView.loadUrl(url);

        // Transparent, so the layout background shows through.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);
        // Asks the activity to rebuild its options menu now that this fragment's view exists.
        getActivity().invalidateOptionsMenu();

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRefreshStarted(View view) {
        // A pull reloads the url field, not whatever page the user may have navigated to inside
        // the WebView.
        webView.loadUrl(url);
    }
}
