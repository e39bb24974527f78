package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import androidkeystore.AndroidKeyStoreProvider;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.nio.charset.StandardCharsets;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import pelnoto.com.pelnoto_shared.R;
import pelnoto.com.pelnoto_shared.interfaces.NfcInterface;
import pelnoto.com.pelnoto_shared.log.UtilsLogWriter;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import uk.co.ixtetix.android.smartcard.sdk.client.ISmartcardClientEventHandler;
import uk.co.ixtetix.android.smartcard.sdk.client.InitTaskParams;
import uk.co.ixtetix.android.smartcard.sdk.client.SmartcardClientResult;
import uk.co.ixtetix.android.smartcard.sdk.helpers.ByteUtils;

/**
 * The host's part of a run of the SDK under Robolectric: starts the stand-in servers, points the
 * SDK's settings at them, installs the key store that Robolectric lacks, makes the app's log writer,
 * and waits for results, which the SDK posts to the main looper.
 */
public final class Host {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping()
            // Bytes (card data) as text where they are text, else as hex, or their count when long.
            .registerTypeAdapter(byte[].class, (JsonSerializer<byte[]>) (b, type, c) -> new JsonPrimitive(
                    new String(b, StandardCharsets.ISO_8859_1).matches("[\\x20-\\x7E]*") ? new String(b, StandardCharsets.ISO_8859_1)
                            : b.length <= 64 ? ByteUtils.byteArrayToHexString(b) : b.length + " bytes"))
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    return Throwable.class.isAssignableFrom(f.getDeclaredClass());
                }

                @Override
                public boolean shouldSkipClass(Class<?> c) {
                    return false;
                }
            }).create();

    private Host() {
    }

    /** Starts the servers and sets the settings that the SDK's native library hands out. */
    public static StandInServer start() throws Exception {
        StandInServer server = StandInServer.start();
        System.setProperty("sdk.loader.30", server.managementUrl());
        System.setProperty("sdk.loader.31", server.vircardaUrl());
        System.setProperty("sdk.loader.2", "sdk-keystore");
        System.setProperty("sdk.loader.3", "sdk-keystore-password");
        System.setProperty("sdk.loader.4", "sdk-key-");
        System.setProperty("sdk.loader.5", "sdk-key-password-");
        System.setProperty("sdk.loader.6", "example-base-key-0123456789abcdef0123456789abcdef0123456789abcd");
        System.setProperty("sdk.loader.native", "example1");
        AndroidKeyStoreProvider.install();
        new UtilsLogWriter(RuntimeEnvironment.getApplication());
        // Android creates the manifest's content providers when the process starts (the SDK's
        // RPLSDKInitProvider loads its native library and starts Realm); Robolectric does so on
        // first use.
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("pelnoto.com.pelnoto_shared.RPLSDKInitProvider").close();
        return server;
    }

    /** The app's init values, as the app holds them in its resources. */
    public static InitTaskParams appParams(Context context) {
        return new InitTaskParams(context.getString(R.string.CSCS_api_Key),
                context.getString(R.string.CSCS_app_identifier_name),
                context.getString(R.string.CSCS_app_version),
                context.getString(R.string.CSCS_friendly_name), "", "");
    }

    /** Init's options for a device new to these servers: register again whatever was stored before. */
    public static HashMap<String, String> fresh() {
        HashMap<String, String> options = new HashMap<>();
        options.put("force-re-init", "true");
        return options;
    }

    /** Runs the call and idles the main looper until its result comes (30 s at most). */
    public static <T> SmartcardClientResult<T> await(Consumer<ISmartcardClientEventHandler<T>> call) throws InterruptedException {
        AtomicReference<SmartcardClientResult<T>> result = new AtomicReference<>();
        call.accept(new ISmartcardClientEventHandler<T>() {
            @Override
            public void onPostExecute(SmartcardClientResult<T> r) {
                result.set(r);
            }

            @Override
            public void onProgressUpdate(String progressMessage) {
            }
        });
        for (long end = System.currentTimeMillis() + 30000; result.get() == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get();
    }

    /** The app's side of CSCSCard: records each callback as a line of text. */
    public static final class Listener implements NfcInterface {
        public final List<String> calls = new CopyOnWriteArrayList<>();

        public void onTaskCompleted(String message) { calls.add("done " + message); }
        public void onTaskCompleted(HashMap<String, String> map) { calls.add("map regno=" + map.get("regno")); }
        public void onTaskCompleted(Bitmap front, Bitmap back) { calls.add("bitmaps " + front.getWidth() + "x" + front.getHeight() + " " + back.getWidth() + "x" + back.getHeight()); }
        public void onTaskCompletedWithError(String message) { calls.add("error " + message); }

        /** Idles the main looper until n callbacks have come (30 s at most); gives them all. */
        public List<String> await(int n) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 30000; calls.size() < n && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            return calls;
        }
    }

    /** A result or any value as text. */
    public static String show(Object value) {
        if (value instanceof SmartcardClientResult) {
            SmartcardClientResult<?> r = (SmartcardClientResult<?>) value;
            if (r.getError() != null)
                return "error " + r.getError().getSmartcardClientErrorType() + " " + r.getError().getFullErrorMessage();
            value = r.getResult();
        }
        return GSON.toJson(value);
    }
}
