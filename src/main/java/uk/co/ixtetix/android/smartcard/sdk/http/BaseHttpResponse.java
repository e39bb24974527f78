package uk.co.ixtetix.android.smartcard.sdk.http;

import uk.co.ixtetix.android.smartcard.sdk.enums.enumHttpResponseStatus;

/**
 * The outcome of a server call, and the base of every response model: the request's URL, the HTTP
 * code (0 when no answer came), the body as received and the exception of a failed call. These
 * fields are transient, so Gson maps only the subclasses' fields.
 */
public class BaseHttpResponse {
    private transient String requestUrl;
    private transient int httpCode;
    private transient String rawHttpResponse;
    private transient Throwable httpException;
    private transient enumHttpResponseStatus httpResponseStatus;

    public BaseHttpResponse() {
    }

    public BaseHttpResponse(String requestUrl, int httpCode, String rawHttpResponse) {
        setResult(requestUrl, httpCode, rawHttpResponse, null, null);
    }

    /**
     * A null status is taken from the code: 2xx SUCCESS, 401 UNAUTHORISED, 403 FORBIDDEN, other 4xx
     * BAD_REQUEST, anything else SERVER_ERROR.
     */
    void setResult(String requestUrl, int httpCode, String rawHttpResponse, Throwable httpException, enumHttpResponseStatus status) {
        this.requestUrl = requestUrl;
        this.httpCode = httpCode;
        this.rawHttpResponse = rawHttpResponse;
        this.httpException = httpException;
        if (status == null) {
            if (httpCode >= 200 && httpCode < 300)
                status = enumHttpResponseStatus.SUCCESS;
            else if (httpCode == 401)
                status = enumHttpResponseStatus.UNAUTHORISED;
            else if (httpCode == 403)
                status = enumHttpResponseStatus.FORBIDDEN;
            else if (httpCode >= 400 && httpCode < 500)
                status = enumHttpResponseStatus.BAD_REQUEST;
            else
                status = enumHttpResponseStatus.SERVER_ERROR;
        }
        this.httpResponseStatus = status;
    }

    public boolean isHTTPSuccess() {
        return httpException == null && httpCode >= 200 && httpCode < 300;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public enumHttpResponseStatus getHttpResponseStatus() {
        return httpResponseStatus;
    }

    public Throwable getHttpException() {
        return httpException;
    }

    public String getRawHttpResponse() {
        return rawHttpResponse;
    }

    /**
     * The body without surrounding white space; never null.
     */
    public String getRawHttpResponseTrimmed() {
        return rawHttpResponse == null ? "" : rawHttpResponse.trim();
    }

    /**
     * The URL, code and status, with the exception or the body.
     */
    public String getHTTPResponseDetailedMessage() {
        return String.format("%s [%d %s] %s", requestUrl, httpCode, httpResponseStatus,
                httpException != null ? httpException.toString() : getRawHttpResponseTrimmed());
    }

    /**
     * The code and status; in debug mode the detailed message.
     */
    public String getHTTPResponseMessage(boolean debugMode) {
        return debugMode ? getHTTPResponseDetailedMessage() : String.format("%d %s", httpCode, httpResponseStatus);
    }
}
