/*
 * Builds a Volley request that sends either form parameters or, when a file list is given, a
 * multipart body, and delivers the reply as a JSONObject to the listener. The constructor that
 * takes files builds the multipart entity once and keeps it. getBody and getBodyContentType then
 * read that stored entity; otherwise they fall back to Volley's form encoding of getParams.
 * parseNetworkResponse decodes and parses the reply, and parseNetworkError swaps in an error whose
 * message is the raw reply body.
 */
package com.veldanex.schoolworld.net;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MIME;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.util.CharsetUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Definisce un tipo di {@link Request} che restituisce un {@link JSONObject}. Se sono presenti dei file, il corpo viene inviato come multipart.
 */
public class RESTRequest extends Request<JSONObject> {
    /**
     * Filled only by buildMultipartEntity and built once in the constructor.
     */
    private MultipartEntityBuilder mBuilder = MultipartEntityBuilder.create();
    /** Listener dell'oggetto. */
    private Response.Listener<JSONObject> listener;
    /** Parametri POST del metodo. */
    private Map<String, String> params;
    /** Lista dei files da inviare. */
    private ArrayList<Map<String, Object>> files;
    /**
     * True only when a file list was passed; otherwise httpEntity stays null, so every use of
     * httpEntity must check this flag first.
     */
    private boolean isMultipart;
    private HttpEntity httpEntity;

    public RESTRequest(int method, String url, Map<String, String> params, ArrayList<Map<String, Object>> files, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, errorListener);

        this.listener = listener;
        this.params = params;
        this.files = files;

        // An empty list still counts as multipart and gives a body holding only the text parts.
        if (files != null) {
            this.isMultipart = true;
            mBuilder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
            try {
                // If the charset lookup throws, the builder keeps its default charset and
                // construction goes on.
                mBuilder.setCharset(CharsetUtils.get("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // Mode and charset must be set before parts are added and the entity is built, or they
            // would not shape the body.
            buildMultipartEntity();

            httpEntity = mBuilder.build();

        }
    }

    /**
     * Files stay null here, so this request is never multipart.
     */
    public RESTRequest(String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, errorListener);
        this.listener = listener;
        this.params = params;
    }

    public RESTRequest(int method, String url, Map<String, String> params, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        this(method, url, params, null, listener, errorListener);
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return params;
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        Response<JSONObject> parsed;
        try {
            // The charset comes from the Content-Type header, with Volley's default used when the
            // header names none.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            JSONObject returnJSON = new JSONObject(jsonString);
            parsed = Response.success(returnJSON, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            parsed = Response.error(new ParseError(e));
        } catch (JSONException je) {
            parsed = Response.error(new ParseError(je));
        }
        return parsed;
    }

    @Override
    protected VolleyError parseNetworkError(VolleyError volleyError) {
        // A new VolleyError built from a message carries no networkResponse, so callers see the
        // body text but lose the status code.
        if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            volleyError = new VolleyError(new String(volleyError.networkResponse.data));
        }

        return volleyError;
    }

    /**
     * Each map needs "name", "filename" and "type" as Strings and "file" as a
     * ByteArrayOutputStream, or the cast throws in the constructor. File parts are added before
     * text parts, and params must not be null when files are given.
     */
    private void buildMultipartEntity() {
        if (files != null) {
            for (Map<String, Object> map : files) {
                String paramName = (String) map.get("name");
                byte[] data = ((ByteArrayOutputStream) map.get("file")).toByteArray();
                String fileMimeType = (String) map.get("type");
                String fileName = (String) map.get("filename");
                mBuilder.addBinaryBody(paramName, data, ContentType.create(fileMimeType), fileName);
            }

            for (String key : params.keySet()) {
                mBuilder.addTextBody(key, params.get(key), ContentType.create("text/plain", MIME.UTF8_CHARSET));
            }
        }
    }

    @Override
    public byte[] getBody() throws AuthFailureError {
        if (isMultipart) {
            // The whole entity is written into memory on each call.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try {
                httpEntity.writeTo(bos);
            } catch (IOException e) {

            }
            return bos.toByteArray();
        } else {
            return super.getBody();
        }
    }

    @Override
    public String getBodyContentType() {
        if (isMultipart) {
            // The value carries the multipart boundary, which matches the body because both come
            // from the same httpEntity.
            return httpEntity.getContentType().getValue();
        } else {
            return super.getBodyContentType();
        }
    }

    @Override
    protected void deliverResponse(JSONObject response) {
        // Volley calls this only after parseNetworkResponse returned success.
        listener.onResponse(response);
    }
}
