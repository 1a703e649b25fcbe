/*
 * Drives the plugin by hand from an actions file rather than asserting anything. It first fills in
 * any settings not given with -D and loads the answers saved by earlier runs. Then, for each
 * action, it replaces "$name" arguments with saved answers, sends the action and waits up to 120 s
 * for any reaction. After every action it saves the latest OK answer of every call so far and
 * rewrites the file. A run cut short therefore keeps every answer it received.
 */
package org.apache.cordova.dravemex;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (named so that the test suite skips it): runs the plugin in Cordova under Robolectric
 * with the actions of the JSON file named by -Dactions=FILE (examples/sale.json): an array of
 * [action, arg...]. Each is sent once the one before has answered or asked for a signature ("test"
 * answers nothing, so its JavaScript is waited for); every answer and JavaScript is printed. A
 * string argument "$action" stands for the last OK answer of that action, of this run or an
 * earlier one (kept in target/start-answers.properties).
 * Settings, defaulting to the stand-ins as the README starts them: omni.dev.url and omni.live.url
 * (the merchant API), omni.reader.name, omni.reader.address, omni.reader.port (the TCP reader).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        String file = System.getProperty("actions");
        if (file == null) {
            throw new IllegalArgumentException("Name the actions file: -Dactions=FILE");
        }
        // Each default applies only where the property is unset, so any -D value, even an empty
        // one, wins.
        setting("omni.dev.url", "http://127.0.0.1:8781");
        setting("omni.live.url", "http://127.0.0.1:8781");
        setting("omni.reader.name", "Miura TCP");
        setting("omni.reader.address", "127.0.0.1");
        setting("omni.reader.port", "8782");

        File savedFile = new File("target/start-answers.properties");
        Properties saved = new Properties();
        if (savedFile.exists()) {
            try (Reader in = new FileReader(savedFile)) {
                saved.load(in);
            }
        }

        CordovaHarness cordova = new CordovaHarness(true);
        // Callback id -> action, in the order of the calls, so that a later answer of an action is saved last
        Map<String, String> actionOf = new LinkedHashMap<>();
        JSONArray actions = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        for (int i = 0; i < actions.length(); i++) {
            JSONArray entry = actions.getJSONArray(i);
            String action = entry.getString(0);
            Object[] args = new Object[entry.length() - 1];
            for (int a = 1; a < entry.length(); a++) {
                Object arg = entry.get(a);
                // For example, "$takeMobileReaderTransaction" becomes the saved sale JSON. A "$"
                // argument with no saved answer of that name is passed on literally, "$" included.
                boolean earlier = arg instanceof String && ((String) arg).startsWith("$") && saved.containsKey(((String) arg).substring(1));
                args[a - 1] = earlier ? saved.getProperty(((String) arg).substring(1)) : arg;
            }

            // Sizes taken before exec, so the wait reacts only to what came after this call.
            int answered = cordova.answers.size();
            int js = cordova.javascript.size();
            actionOf.put(cordova.exec(action, args), action);
            // Any new answer counts, not only this call's, so the next action may go out while
            // this one is still pending. A timeout only prints a note and moves on.
            if (!cordova.await(() -> cordova.answers.size() > answered || cordova.signatureAsked(js)
                    || ("test".equals(action) && cordova.javascript.size() > js), 120000)) {
                System.out.println("(nothing came in 120 s)");
            }

            // Every call is checked each time, because an earlier call, such as a sale waiting for
            // a signature, can answer during a later action. Insertion order lets the later call
            // of the same action overwrite the earlier one.
            for (Map.Entry<String, String> call : actionOf.entrySet()) {
                CordovaHarness.Answer answer = cordova.answers.get(call.getKey());
                // Errors and null messages are skipped, so the action's earlier saved answer
                // stays.
                if (answer != null && "OK".equals(answer.status) && answer.message != null) {
                    saved.setProperty(call.getValue(), answer.message);
                }
            }
            savedFile.getParentFile().mkdirs();
            try (Writer out = new FileWriter(savedFile)) {
                saved.store(out, "Last OK answer of each action of the start");
            }
        }
    }

    private static void setting(String name, String value) {
        if (System.getProperty(name) == null) {
            System.setProperty(name, value);
        }
    }
}
