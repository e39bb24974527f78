/*
 * Body of a hello call; one flag asks for render resources.
 */
package uk.co.ixtetix.android.smartcard.sdk.models.request;

public class HelloRequest {
    public boolean includeRenderResources;

    public HelloRequest(boolean includeRenderResources) {
        this.includeRenderResources = includeRenderResources;
    }
}
