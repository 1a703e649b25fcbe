/*
 * A test builds one harness, sends actions with exec, and then blocks on answer or await. Plugin
 * results reach answers, keyed by callback id, through the overridden sendPluginResult. JavaScript
 * the plugin evaluates reaches the javascript list, in order, through RecordingEngine. await
 * drives Robolectric's main looper, so work the plugin posts there only runs while a test is
 * waiting. The callback ids come from a per-harness counter, so two harnesses can reuse the same
 * ids.
 */
package org.apache.cordova.dravemex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaResourceApi;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ICordovaCookieManager;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;

/**
 * Cordova's own classes as an app has them, under Robolectric: an Activity, CordovaInterfaceImpl,
 * CordovaWebViewImpl over an engine that only records the JavaScript it is given, and the plugin
 * registered as config.xml's feature "Dravemex" would register it. Calls go through
 * PluginManager.exec as the JS bridge sends them; answers and JavaScript are recorded (and printed
 * if asked).
 */
class CordovaHarness {

    /** An answer of the plugin: Cordova's status name and the message. */
    static final class Answer {
        final String status;
        final String message;

        Answer(PluginResult result) {
            // getStatus gives the ordinal, which becomes the enum's name, for example "OK" or
            // "ERROR".
            status = PluginResult.Status.values()[result.getStatus()].name();
            // String messages are kept raw, without JSON quotes. Other types keep the JSON text
            // getMessage gives, which tests parse, for example a transaction object.
            message = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING ? result.getStrMessage() : result.getMessage();
        }
    }

    /**
     * Both collections are concurrent because results may be written from threads other than the
     * test thread that polls them.
     */
    final Map<String, Answer> answers = new ConcurrentHashMap<>();
    final List<String> javascript = new CopyOnWriteArrayList<>();
    private final PluginManager pluginManager;
    private final boolean print;
    /**
     * Read and incremented only in exec, on the calling thread.
     */
    private int calls;

    CordovaHarness(boolean print) {
        this.print = print;
        // setup() takes the activity through create, start and resume, as a running app's activity
        // would be.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CordovaInterfaceImpl cordova = new CordovaInterfaceImpl(activity);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(new RecordingEngine(activity)) {
            @Override
            public void sendPluginResult(PluginResult result, String callbackId) {
                Answer answer = new Answer(result);
                if (print) {
                    System.out.println("< " + callbackId + " " + answer.status + " " + answer.message);
                }
                // A later result for the same callback id replaces the earlier one, so a
                // kept-callback progress result followed by a final one leaves only the final one.
                answers.put(callbackId, answer);
                // Still handed to Cordova's own path, which queues it for the bridge as usual.
                super.sendPluginResult(result, callbackId);
            }
        };
        // onload is false, so Cordova creates the plugin on the first exec rather than at init.
        List<PluginEntry> entries = Collections.singletonList(new PluginEntry("Dravemex", Dravemex.class.getName(), false));
        webView.init(cordova, entries, new CordovaPreferences());
        // Called after init because the plugin manager only exists once init has run. It gives the
        // Cordova interface that manager, as a CordovaActivity does.
        cordova.onCordovaInit(webView.getPluginManager());
        pluginManager = webView.getPluginManager();
    }

    /** Sends the action with its JSON arguments and returns the callback id of the call. */
    String exec(String action, Object... args) {
        // Ids run Dravemex1, Dravemex2, and so on, so calls within one harness never overwrite
        // each other's answers.
        String callbackId = "Dravemex" + (++calls);
        JSONArray json = new JSONArray();
        for (Object arg : args) {
            // Each argument is put as is: numbers stay JSON numbers and strings stay strings.
            json.put(arg);
        }
        if (print) {
            System.out.println("> " + callbackId + " " + action + " " + json);
        }
        // The arguments go as JSON text, the form in which PluginManager.exec receives them from
        // the JavaScript bridge.
        pluginManager.exec("Dravemex", action, callbackId, json.toString());
        return callbackId;
    }

    /** Runs the main looper (where the plugin evaluates JavaScript) until the condition holds or the time is up. */
    boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (true) {
            // Runs every task queued on the main looper before checking, so JavaScript the plugin
            // posts there gets evaluated.
            shadowOf(Looper.getMainLooper()).idle();
            // The check comes before the deadline test, so a condition that is already true
            // returns true even when millis is 0.
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            // Sleeping gives plugin threads time to work between looper passes.
            Thread.sleep(20);
        }
    }

    /** Waits for the call's answer; null if none came in time. */
    Answer answer(String callbackId, long millis) throws InterruptedException {
        // await's result is ignored here; if no answer arrives by the deadline, get gives null.
        await(() -> answers.containsKey(callbackId), millis);
        return answers.get(callbackId);
    }

    boolean signatureAsked(int since) {
        // since is an index into javascript, so only JavaScript recorded from that index onward
        // counts. Only the exact text "signatureRequired();" matches. An index past the end makes
        // subList throw.
        return javascript.subList(since, javascript.size()).contains("signatureRequired();");
    }

    /** The web view's engine: records each JavaScript the plugin evaluates, loads nothing. */
    private final class RecordingEngine implements CordovaWebViewEngine {
        private final EngineView view;
        private CordovaWebView parent;

        RecordingEngine(Activity activity) {
            view = new EngineView(activity);
        }

        private final class EngineView extends View implements CordovaWebViewEngine.EngineView {
            EngineView(Activity activity) {
                super(activity);
            }

            @Override
            public CordovaWebView getCordovaWebView() {
                return parent;
            }
        }

        @Override
        public void init(CordovaWebView parentWebView, CordovaInterface cordova, Client client, CordovaResourceApi resourceApi,
                         PluginManager pluginManager, NativeToJsMessageQueue nativeToJsMessageQueue) {
            // Kept so the engine and its view can return the web view they belong to.
            parent = parentWebView;
        }

        @Override
        public void evaluateJavascript(String js, ValueCallback<String> callback) {
            if (print) {
                System.out.println("js: " + js);
            }
            // Only recorded; the callback is never called, so the plugin gets no result value
            // back.
            javascript.add(js);
        }

        @Override
        public CordovaWebView getCordovaWebView() {
            return parent;
        }

        @Override
        public ICordovaCookieManager getCookieManager() {
            return null;
        }

        @Override
        public View getView() {
            return view;
        }

        @Override
        public void loadUrl(String url, boolean clearNavigationStack) {
        }

        @Override
        public void stopLoading() {
        }

        @Override
        public String getUrl() {
            return null;
        }

        @Override
        public void clearCache() {
        }

        @Override
        public void clearHistory() {
        }

        @Override
        public boolean canGoBack() {
            return false;
        }

        @Override
        public boolean goBack() {
            return false;
        }

        @Override
        public void setPaused(boolean value) {
        }

        @Override
        public void destroy() {
        }
    }
}
