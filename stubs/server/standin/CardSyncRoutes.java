package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer.Auth;
import standin.StandInServer.Call;
import standin.StandInServer.Reply;

/**
 * Stands in for the management server's card sync. A sync plan has the card run one operation,
 * select the card manager and GET DATA of the CPLC; the answers sent back name the card among the
 * data's cards (cards/*.json, by their CPLC), and the plan ends. The plan then serves that card's data.
 * Unknown card 404, answers without a CPLC 406, unknown or expired plan 410. Part of
 * {@link StandInServer}.
 */
final class CardSyncRoutes implements StandInServer.Routes {

    /** How long a plan lasts, in milliseconds (setting "standin.syncPlanMillis"). */
    private static final long PLAN_LIFETIME = Long.getLong("standin.syncPlanMillis", 300000);
    private static final String[] READ_CPLC = {"00A4040008A00000000300000000", "80CA9F7F00"};

    private static final class Plan {
        final long started = System.currentTimeMillis();
        JsonObject card;
    }

    private final Map<String, Plan> plans = new ConcurrentHashMap<>();
    private StandInServer server;

    @Override
    public void register(StandInServer s) {
        server = s;
        s.on(false, "POST", "/smartcards/sync", Auth.APP, this::sync);
        s.on(false, "GET", "/sync-plans/([^/]+)/smartcard/data", Auth.APP, this::data);
    }

    private Plan plan(String id) {
        Plan plan = id == null ? null : plans.get(id);
        return plan == null || System.currentTimeMillis() - plan.started > PLAN_LIFETIME ? null : plan;
    }

    private Reply sync(Call c) {
        JsonObject request = c.json();
        JsonElement id = request.get("SyncPlan");
        if (id == null || id.isJsonNull()) {
            String planId = UUID.randomUUID().toString();
            plans.put(planId, new Plan());
            JsonArray apdus = new JsonArray();
            for (String apdu : READ_CPLC)
                apdus.add(Base64.getEncoder().encodeToString(ContactlessCard.hex(apdu)));
            JsonObject operation = new JsonObject();
            operation.addProperty("name", "jcop.read_cplc");
            operation.addProperty("transaction", "1");
            operation.add("apduCommands", apdus);
            JsonObject reply = new JsonObject();
            reply.addProperty("syncPlan", planId);
            reply.add("operations", new JsonArray());
            reply.getAsJsonArray("operations").add(operation);
            return new Reply(206, StandInServer.GSON.toJson(reply));
        }
        Plan plan = plan(id.getAsString());
        if (plan == null)
            return Reply.status(410, "The sync plan has expired.");
        // The CPLC is the answer to the GET DATA: 9F7F, its length, the CPLC, 9000.
        JsonArray answers = request.getAsJsonArray("Operations").get(0).getAsJsonObject().getAsJsonArray("ApduResponses");
        String answer = ContactlessCard.hexOf(StandInServer.base64(answers.get(answers.size() - 1).getAsString()));
        if (!answer.startsWith("9F7F") || !answer.endsWith("9000"))
            return Reply.status(406, "The card did not give its CPLC.");
        String cplc = answer.substring(6, answer.length() - 4);
        for (JsonObject card : server.cards.values())
            if (card.get("cplc").getAsString().equalsIgnoreCase(cplc))
                plan.card = card;
        if (plan.card == null)
            return Reply.status(404, "Unknown card.");
        return new Reply(204, null);
    }

    private Reply data(Call c) {
        Plan plan = plan(c.path.group(1));
        if (plan == null)
            return Reply.status(410, "The sync plan has expired.");
        if (plan.card == null)
            return Reply.status(406, "The sync plan has not found its card.");
        JsonObject reply = new JsonObject();
        reply.add("data", CardDataRoutes.cardData(plan.card));
        return Reply.json(reply);
    }
}
