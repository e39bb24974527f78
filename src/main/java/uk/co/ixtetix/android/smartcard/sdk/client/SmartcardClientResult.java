/*
 * Wraps an operation's result of type T together with an optional error. Success means there is no
 * error and the result is non-null.
 */
package uk.co.ixtetix.android.smartcard.sdk.client;

public class SmartcardClientResult<T> {

    private SmartcardClientError error;

    public SmartcardClientError getError() {
        return error;
    }

    private T result;

    public SmartcardClientResult(
            SmartcardClientError error,
            T result
    )
    {
        this.error = error;
        this.result = result;
    }

    public T getResult()
    {
        return this.result;
    }

    /**
     * A null result with no error still counts as failure. A result set alongside an error is not
     * a success either.
     */
    public boolean isSuccess() {
        return (this.error == null) && (this.result != null);
    }

    public void setError(SmartcardClientError error) {
        this.error = error;
    }

    public void setResult(T result) {
        this.result = result;
    }

}
