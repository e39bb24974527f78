package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.Map;
import java.util.UUID;

import standin.StandInServer.Auth;
import standin.StandInServer.Call;
import standin.StandInServer.Reply;
import uk.co.ixtetix.android.smartcard.sdk.TotpGenerator;

/**
 * Stands in for the management server's calls that init, status and scheme update use: hello,
 * registration (with the time code check) and its update, app info, base render images, schemes
 * and integrations. Part of {@link StandInServer}.
 */
final class ManagementRoutes implements StandInServer.Routes {

    private StandInServer server;

    @Override
    public void register(StandInServer s) {
        server = s;
        s.on(false, "GET", "/hello", Auth.NONE, c -> hello());
        s.on(false, "POST", "/hello", Auth.NONE, c -> hello());
        s.on(false, "POST", "/apps/([^/]+)/instances", Auth.NONE, this::registerInstance);
        s.on(false, "PUT", "/apps/([^/]+)/instances/([^/]+)", Auth.NONE, this::updateInstance);
        s.on(false, "GET", "/apps/([^/]+)", Auth.APP, ManagementRoutes::appInfo);
        s.on(false, "GET", "/render-data", Auth.APP, c -> renderImages(s, c.query.get("deltaToken")));
        s.on(false, "GET", "/schemes", Auth.APP, c -> list(c, "schemes", s.schemes));
        s.on(false, "GET", "/schemes/([^/]+)/all", Auth.APP, c -> config(c, "schemes", s.schemes));
        s.on(false, "GET", "/schemes/([^/]+)/render-data", Auth.APP, c -> renderItems(s, c));
        s.on(false, "GET", "/integrations", Auth.APP, c -> list(c, "integrations", s.integrations));
        s.on(false, "GET", "/integrations/([^/]+)/all", Auth.APP, c -> config(c, "integrations", s.integrations));
    }

    private static Reply hello() {
        JsonObject o = new JsonObject();
        o.addProperty("serverTime", StandInServer.now());
        return Reply.json(o);
    }

    /** True when the code is the app's time code for now or one 30 s step either side. */
    private static boolean validCode(JsonObject app, int code) {
        byte[] key = StandInServer.base64(app.get("apiKey").getAsString());
        long now = System.currentTimeMillis();
        for (long step = -1; step <= 1; step++)
            if (TotpGenerator.generate(app.get("identifier").getAsString(), key, now + step * 30000, 6, "HmacSHA1") == code)
                return true;
        return false;
    }

    private Reply registerInstance(Call c) {
        JsonObject app = server.apps.get(c.path.group(1));
        JsonObject req = c.json();
        if (app == null || !validCode(app, req.get("totp").getAsInt()))
            return Reply.status(401, "Unknown app or bad time code.");
        String id = UUID.randomUUID().toString();
        JsonObject instance = req.deepCopy();
        instance.addProperty("app", app.get("identifier").getAsString());
        instance.addProperty("updates", 0);
        server.instances.put(id, instance);
        JsonObject o = new JsonObject();
        o.addProperty("appInstanceIdentifier", id);
        return Reply.json(o);
    }

    private Reply updateInstance(Call c) {
        JsonObject app = server.apps.get(c.path.group(1));
        JsonObject req = c.json();
        JsonObject instance = server.instances.get(c.path.group(2));
        if (app == null || instance == null || !instance.get("app").getAsString().equals(c.path.group(1)))
            return Reply.status(403, "Unknown or revoked app instance.");
        if (!validCode(app, req.get("totp").getAsInt()))
            return Reply.status(401, "Bad time code.");
        for (Map.Entry<String, JsonElement> e : req.entrySet())
            instance.add(e.getKey(), e.getValue());
        instance.addProperty("updates", instance.get("updates").getAsInt() + 1);
        return Reply.json(new JsonObject());
    }

    private static Reply appInfo(Call c) {
        if (!c.app.get("identifier").getAsString().equals(c.path.group(1)))
            return Reply.status(403, "Instance of another app.");
        JsonObject o = new JsonObject();
        o.add("requiredVersion", c.app.get("requiredVersion"));
        o.add("desiredVersion", c.app.get("desiredVersion"));
        return Reply.json(o);
    }

    /** Base render images: all of them, or none when the caller already has the current token. */
    static Reply renderImages(StandInServer s, String deltaToken) {
        JsonObject o = new JsonObject();
        String token = s.images.get("deltaToken").getAsString();
        o.add("data", token.equals(deltaToken) ? new JsonArray() : s.images.get("data"));
        o.addProperty("deltaToken", token);
        return Reply.json(o);
    }

    /** The app's schemes or integrations with their dates; the list's date is the latest. */
    private static Reply list(Call c, String kind, Map<String, JsonObject> all) {
        JsonArray items = new JsonArray();
        String latest = "";
        for (JsonElement id : c.app.getAsJsonArray(kind)) {
            JsonObject item = new JsonObject();
            String date = all.get(id.getAsString()).get("dateLastUpdated").getAsString();
            item.add("identifier", id);
            item.addProperty("dateLastUpdated", date);
            items.add(item);
            latest = date.compareTo(latest) > 0 ? date : latest;
        }
        JsonObject o = new JsonObject();
        o.add(kind, items);
        o.addProperty("dateLastUpdated", latest);
        return Reply.json(o);
    }

    /** One of the calling app's schemes or integrations by the path's id, or null. */
    static JsonObject find(Call c, String kind, Map<String, JsonObject> all) {
        String id = c.path.group(1);
        return c.app.getAsJsonArray(kind).contains(new JsonPrimitive(id)) ? all.get(id) : null;
    }

    /** Its config without the render data, secrets encrypted to the caller. */
    private Reply config(Call c, String kind, Map<String, JsonObject> all) throws Exception {
        JsonObject config = find(c, kind, all);
        if (config == null)
            return Reply.status(404, "Unknown " + kind);
        JsonObject out = server.forDevice(config, c.instance).getAsJsonObject();
        out.remove("renderData");
        return Reply.json(out);
    }

    /** A scheme's render items, under "data". */
    static Reply renderItems(StandInServer s, Call c) {
        JsonObject scheme = find(c, "schemes", s.schemes);
        if (scheme == null)
            return Reply.status(404, "Unknown scheme");
        JsonObject o = new JsonObject();
        o.add("data", scheme.get("renderData"));
        return Reply.json(o);
    }
}
