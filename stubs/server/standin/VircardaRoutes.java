package standin;

import com.google.gson.JsonObject;

import standin.StandInServer.Auth;
import standin.StandInServer.Reply;

/**
 * Stands in for the vircarda server's calls that init, status and scheme update use: ping, the QR
 * reader's time config, and a scheme's render items and resources. Part of {@link StandInServer}.
 */
final class VircardaRoutes implements StandInServer.Routes {

    @Override
    public void register(StandInServer s) {
        s.on(true, "POST", "/api/serviceadmin/ping", Auth.NONE, c -> Reply.json(new JsonObject()));
        s.on(true, "POST", "/api/serviceadmin/GetQRReaderConfig", Auth.API_KEY, c -> {
            JsonObject o = new JsonObject();
            o.addProperty("serverDateTimeUTC", StandInServer.now());
            o.addProperty("timeWarningThresholdSeconds", 300);
            return Reply.json(o);
        });
        s.on(true, "GET", "/schemes/([^/]+)/render-data", Auth.API_KEY, c -> ManagementRoutes.renderItems(s, c));
        // A scheme's render resources: the base images, with their token.
        s.on(true, "GET", "/schemes/([^/]+)/render-resources", Auth.API_KEY, c -> ManagementRoutes.renderImages(s, null));
    }
}
