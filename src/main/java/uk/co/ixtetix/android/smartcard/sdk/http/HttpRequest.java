/*
 * get, post and put all funnel into send, which checks connectivity, opens the connection and
 * writes a body for any method but GET. It then reads the answer and maps any thrown exception to
 * a status. parse turns the body into the response model, and setResult then stamps the URL, code,
 * body, exception and status onto it. A null status lets BaseHttpResponse derive one from the
 * code. Instances hold only final fields, so one request object can be reused for repeated calls.
 */
package uk.co.ixtetix.android.smartcard.sdk.http;

import android.content.Context;
import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumHttpResponseStatus;
import uk.co.ixtetix.android.smartcard.sdk.helpers.Helpers;

/**
 * One JSON call to a server (GET, POST or PUT), with Gson for the bodies. The auth value, when
 * given, is sent whole as the Authorization header. A call never throws and never returns null: a
 * failed call comes back as a response with the exception and a status (OFFLINE, TIMEOUT,
 * SERVER_ERROR), an error code with its body. With cardData set, byte arrays are written and read
 * as Base64 rather than as arrays of numbers.
 */
public class HttpRequest {
    /**
     * Applied separately to connecting and to reading, so a call can wait up to about 60 s in all.
     */
    static final int DEFAULT_TIMEOUT_SECONDS = 30;

    /**
     * The default Gson writes byte arrays as JSON arrays of numbers.
     */
    private static final Gson GSON = new Gson();
    /**
     * nullSafe writes a null array as JSON null and reads JSON null back as null, so write and
     * read never see null.
     */
    private static final Gson CARD_DATA_GSON = new GsonBuilder()
            .registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
                @Override
                public void write(JsonWriter out, byte[] value) throws IOException {
                    out.value(Base64.encodeToString(value, Base64.NO_WRAP));
                }

                @Override
                public byte[] read(JsonReader in) throws IOException {
                    return Base64.decode(in.nextString(), Base64.DEFAULT);
                }
            }.nullSafe())
            .create();

    /**
     * When null, the offline check in send is skipped and the connection is always attempted.
     */
    private final Context context;
    private final String url;
    /**
     * When null, no Authorization header is sent.
     */
    private final String authValue;
    private final int timeoutSeconds;

    public HttpRequest(Context context, String url) {
        this(context, url, null);
    }

    public HttpRequest(Context context, String url, String authValue) {
        this(context, url, authValue, DEFAULT_TIMEOUT_SECONDS);
    }

    public HttpRequest(Context context, String url, String authValue, int timeoutSeconds) {
        this.context = context;
        this.url = url;
        this.authValue = authValue;
        this.timeoutSeconds = timeoutSeconds;
    }

    public <T extends BaseHttpResponse> T get(HashMap<String, String> params, Class<T> responseClass) {
        return get(params, responseClass, false);
    }

    /**
     * The parameters, when given, go in the query string.
     */
    public <T extends BaseHttpResponse> T get(HashMap<String, String> params, Class<T> responseClass, boolean cardData) {
        StringBuilder target = new StringBuilder(url);
        if (params != null) {
            char separator = '?';
            for (Map.Entry<String, String> p : params.entrySet()) {
                target.append(separator).append(encode(p.getKey())).append('=').append(encode(p.getValue()));
                separator = '&';
            }
        }
        return send("GET", target.toString(), null, responseClass, cardData);
    }

    public <T extends BaseHttpResponse> T post(Object body, Class<T> responseClass) {
        return post(body, responseClass, false);
    }

    /**
     * A null body is sent empty.
     */
    public <T extends BaseHttpResponse> T post(Object body, Class<T> responseClass, boolean cardData) {
        return send("POST", url, body, responseClass, cardData);
    }

    public <T extends BaseHttpResponse> T put(Object body, Class<T> responseClass) {
        return send("PUT", url, body, responseClass, false);
    }

    /**
     * URLEncoder.encode with a charset name declares UnsupportedEncodingException, a subclass of
     * IOException; in that case the value is used unencoded.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            return value;
        }
    }

    private <T extends BaseHttpResponse> T send(String method, String target, Object body, Class<T> responseClass, boolean cardData) {
        // The same Gson serialises the request body and parses the reply, so cardData governs
        // Base64 handling in both directions.
        Gson gson = cardData ? CARD_DATA_GSON : GSON;
        // When no answer arrives, the code stays 0 and raw stays null, and status is always set by
        // the branch that failed.
        int code = 0;
        String raw = null;
        Throwable exception = null;
        enumHttpResponseStatus status = null;

        // No connection is attempted here; raw stays null, so parse returns an empty model marked
        // OFFLINE.
        if (context != null && Helpers.isOffline(context)) {
            status = enumHttpResponseStatus.OFFLINE;
        } else {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(target).openConnection();
                connection.setRequestMethod(method);
                // Seconds are converted to milliseconds, e.g. 30 gives 30000.
                connection.setConnectTimeout(timeoutSeconds * 1000);
                connection.setReadTimeout(timeoutSeconds * 1000);
                connection.setRequestProperty("Accept", "application/json");
                if (authValue != null)
                    connection.setRequestProperty("Authorization", authValue);
                // POST and PUT always send a body, zero bytes for a null one. The fixed length
                // makes the Content-Length header exact instead of letting the connection buffer
                // or chunk the output.
                if (!method.equals("GET")) {
                    byte[] bytes = body == null ? new byte[0] : gson.toJson(body).getBytes(StandardCharsets.UTF_8);
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                    connection.setDoOutput(true);
                    connection.setFixedLengthStreamingMode(bytes.length);
                    // Closing the output stream finishes the request before the response code is
                    // read.
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(bytes);
                    }
                }
                code = connection.getResponseCode();
                // For codes of 400 and above, getInputStream throws, so the error stream is read
                // to keep the server's error body; a null error stream gives "".
                InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                raw = in == null ? "" : readAll(in);
            } catch (SocketTimeoutException e) {
                exception = e;
                status = enumHttpResponseStatus.TIMEOUT;
            } catch (ConnectException | UnknownHostException e) {
                exception = e;
                status = enumHttpResponseStatus.OFFLINE;
            } catch (Exception e) {
                exception = e;
                status = enumHttpResponseStatus.SERVER_ERROR;
            } finally {
                if (connection != null)
                    connection.disconnect();
            }
        }

        T response = parse(gson, raw, responseClass);
        // Passing a null status lets setResult classify by code, e.g. 404 gives BAD_REQUEST and
        // 500 gives SERVER_ERROR.
        response.setResult(target, code, raw, exception, status);
        return response;
    }

    /**
     * A JSON object body fills the model; any other body (empty, text, broken JSON) gives an empty
     * model.
     */
    private static <T> T parse(Gson gson, String raw, Class<T> responseClass) {
        // Only bodies starting with "{" are parsed, so JSON arrays, plain strings and empty bodies
        // fall through.
        if (raw != null && raw.trim().startsWith("{")) {
            try {
                T parsed = gson.fromJson(raw, responseClass);
                if (parsed != null)
                    return parsed;
            } catch (RuntimeException ignored) {
            }
        }
        // Parsing "{}" yields an instance with default field values, so callers always get a
        // non-null model to read status from.
        return gson.fromJson("{}", responseClass);
    }

    /**
     * Decodes the bytes as UTF-8 whatever charset the server declares, and closes the stream when
     * done.
     */
    private static String readAll(InputStream in) throws IOException {
        try (InputStream input = in) {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
