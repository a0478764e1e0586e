package tw.com.quaravio.smartdiaper.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the response body as raw bytes and records the response headers.
 */
public class ByteArrayRequest extends com.a.a.l<byte[]> {

    /**
     * Null until a response has been parsed by the override below.
     */
    public Map<String, String> responseHeaders;
    private final com.a.a.n.b_2<byte[]> listener;
    private Map<String, String> headers;

    public ByteArrayRequest(int method, String url, com.a.a.n.b_2<byte[]> listener,
                            com.a.a.n.a_2 errorListener, HashMap<String, String> headers) {
        super(1, url, errorListener);
        this.a(false);
        this.listener = listener;
        this.headers = headers;
    }

    @Override
    protected com.a.a.n<byte[]> a(com.a.a.i networkResponse) {
        // Initialise local responseHeaders map with response headers received
        responseHeaders = networkResponse.c;

        // Pass the response data here
        return com.a.a.n.a(networkResponse.b, com.a.a.a.e_2.a(networkResponse));
    }

    @Override
    protected void a(byte[] arg0) {
        // Pass result to Listener.
        listener.a(arg0);
    }

    @Override
    protected Map<String, String> l() {
        // Returned exactly as passed to the constructor, including null.
        return headers;

    }


}
