/*
 * Diagnoses the url from the "url" extra on a new thread: it resolves the host, then opens a TCP
 * socket to the port with a 5 s timeout. Each result becomes one line appended to the text view
 * through mHandler. A failed lookup stops there, so no connect is tried. The port comes from the
 * url or, when absent, from the scheme.
 */
package qsbk.app.live.ui;

import android.net.Uri;
import android.widget.TextView;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import qsbk.app.core.ui.base.BaseActivity;
import qsbk.app.live.R;

/** Checks the stream url's host: the name lookup, then a connection to its port; shows each step. */
public class NetworkDiagnosisActivity extends BaseActivity {
    private static final int TIMEOUT_MILLIS = 5000;
    private TextView tvResult;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_network_diagnosis;
    }

    @Override
    protected void initView() {
        tvResult = (TextView) $(R.id.tv_diagnosis);
    }

    @Override
    protected void initData() {
        final String url = getIntent().getStringExtra("url");
        show(getString(R.string.diagnosis_url, url));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null url becomes Uri.EMPTY, whose host is null, so the lookup step reports a
                // failure instead of the thread throwing.
                diagnose(url == null ? Uri.EMPTY : Uri.parse(url));
            }
        }).start();
    }

    private void diagnose(Uri uri) {
        String host = uri.getHost();
        int port = uri.getPort() > 0 ? uri.getPort() : defaultPort(uri.getScheme());
        InetAddress address;
        try {
            if (host == null) {
                // A missing host is thrown as a lookup error so it shares the lookup-failed
                // message and return.
                throw new UnknownHostException(uri.toString());
            }
            address = InetAddress.getByName(host);
            show(getString(R.string.diagnosis_dns_ok, host, address.getHostAddress()));
        } catch (Exception e) {
            show(getString(R.string.diagnosis_dns_failed, host, e.toString()));
            return;
        }
        // try-with-resources closes the socket whether the connect succeeds, times out or fails.
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(address, port), TIMEOUT_MILLIS);
            show(getString(R.string.diagnosis_connect_ok, host, port));
        } catch (Exception e) {
            show(getString(R.string.diagnosis_connect_failed, host, port, e.toString()));
        }
    }

    private static int defaultPort(String scheme) {
        if ("https".equals(scheme)) {
            return 443;
        }
        return "rtmp".equals(scheme) ? 1935 : 80;
    }

    /**
     * Posted through mHandler because diagnose runs on the worker thread and the text view must
     * not be touched from it.
     */
    private void show(final String line) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                tvResult.append(line + "\n");
            }
        });
    }
}
