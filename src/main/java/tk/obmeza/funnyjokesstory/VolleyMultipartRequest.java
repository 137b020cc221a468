/*
 * Builds a multipart/form-data body for a Volley request and hands the whole network response to a
 * listener. getBody writes each string from getParams as a plain part, then each DataPart from
 * getByteData as a file part with a filename and an optional Content-Type, then the closing
 * delimiter. Subclasses add file parts by overriding getByteData, which yields none here. The
 * Content-Type header and every part share one random boundary held per instance.
 */
package tk.obmeza.funnyjokesstory;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.UUID;

public class VolleyMultipartRequest extends Request<NetworkResponse> {

    /**
     * getBodyContentType and each part delimiter read this same value, so the header and body
     * always agree.
     */
    private final String boundary = "volley-" + UUID.randomUUID();
    private final Response.Listener<NetworkResponse> mListener;

    public VolleyMultipartRequest(int method, String url, Response.Listener<NetworkResponse> listener,
                                  Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        mListener = listener;
    }

    /**
     * Override to supply file parts keyed by form field name; null adds no file parts.
     */
    protected Map<String, DataPart> getByteData() {
        return null;
    }

    @Override
    public String getBodyContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Names, values and part headers are encoded with Volley's params encoding, while DataPart
        // content is written as raw bytes.
        Charset charset = Charset.forName(getParamsEncoding());
        Map<String, String> params = getParams();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // Each value must be non-null, since getBytes is called on it directly.
                writePart(bos, "name=\"" + entry.getKey() + "\"", null, entry.getValue().getBytes(charset), charset);
            }
        }
        Map<String, DataPart> data = getByteData();
        if (data != null) {
            for (Map.Entry<String, DataPart> entry : data.entrySet()) {
                DataPart part = entry.getValue();
                writePart(bos, "name=\"" + entry.getKey() + "\"; filename=\"" + part.fileName + "\"",
                        part.type, part.content, charset);
            }
        }
        // The closing delimiter is the boundary plus two dashes. With boundary volley-X and one
        // field title=Cat, the body is --volley-X, CRLF, Content-Disposition: form-data;
        // name="title", CRLF, CRLF, Cat, CRLF, then --volley-X-- and CRLF.
        write(bos, ("--" + boundary + "--\r\n").getBytes(charset));
        return bos.toByteArray();
    }

    /**
     * Writes one part: delimiter line, disposition header, Content-Type only when type is
     * non-null, blank line, content, then CRLF. The trailing CRLF is what lets the next delimiter
     * start on its own line.
     */
    private void writePart(ByteArrayOutputStream bos, String name, String type, byte[] content, Charset charset) {
        String head = "--" + boundary + "\r\nContent-Disposition: form-data; " + name + "\r\n"
                + (type != null ? "Content-Type: " + type + "\r\n" : "") + "\r\n";
        write(bos, head.getBytes(charset));
        write(bos, content);
        write(bos, "\r\n".getBytes(charset));
    }

    private static void write(ByteArrayOutputStream bos, byte[] bytes) {
        bos.write(bytes, 0, bytes.length);
    }

    @Override
    protected Response<NetworkResponse> parseNetworkResponse(NetworkResponse response) {
        // The body is not parsed. The listener receives status, headers and raw bytes, with cache
        // entry details taken from the response headers.
        return Response.success(response, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    protected void deliverResponse(NetworkResponse response) {
        mListener.onResponse(response);
    }

    /**
     * One file part. fileName goes into the disposition header, type becomes the part's
     * Content-Type (left out when null), and content is copied byte for byte.
     */
    public static class DataPart {
        private final String fileName;
        private final byte[] content;
        private final String type;

        public DataPart(String fileName, byte[] content, String type) {
            this.fileName = fileName;
            this.content = content;
            this.type = type;
        }
    }
}
