/*
 * Runs one shared Omni instance. Initialize gets the merchant's gateway settings from the merchant
 * API and hands them to the card-reader library, and the reader, sale and refund calls then drive
 * that library. The worker is a single thread, so the non-volatile fields (api, params, currency,
 * currencyExponent, sale) are read and written only there and need no locking. Only the listener
 * and signature provider, which the library's own thread reads, are volatile. A sale has two
 * halves: takeMobileReaderTransaction starts it and parks a Sale, and the library's
 * TransactionResult callback is queued back on the worker to finish it.
 */
package com.dravemex.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dravemex.omni.SignatureProviding;
import com.dravemex.omni.TransactionUpdateListener;
import com.dravemex.omni.data.MobileReader;
import com.dravemex.omni.data.TransactionRequest;
import com.dravemex.omni.data.TransactionUpdate;
import com.dravemex.omni.data.models.OmniException;
import com.dravemex.omni.data.models.Transaction;
import com.dravemex.omni.networking.OmniApi;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.tellalix.chipdnamobile.ChipDnaMobile;
import com.tellalix.chipdnamobile.ChipDnaMobileSerializer;
import com.tellalix.chipdnamobile.ParameterKeys;
import com.tellalix.chipdnamobile.Parameters;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * The card-reader SDK: checks the merchant's API key with the merchant API, sets the card-reader
 * library up with the merchant's gateway terminal, and runs readers, sales and refunds through it,
 * recording each approved sale and refund with the merchant API. Calls run one at a time on a
 * worker thread and answer through their callbacks.
 */
public final class Omni implements ChipDnaMobile.Listener {

    /**
     * Callers reach Omni through this holder, as Omni.Companion.initialize and
     * Omni.Companion.shared(), since the constructor is private.
     */
    public static final Companion Companion = new Companion();

    private static final String TAG = "Omni";
    /**
     * The same text is the error for every reader or transaction call made before a successful
     * initialize.
     */
    private static final String notInitialized = "Omni is not initialized";

    /** The TCP reader: settings omni.reader.name, omni.reader.address, omni.reader.port. */
    private static final String readerName = "omni.reader.name";
    /**
     * Address and port are read only when omni.reader.name is set.
     */
    private static final String readerAddress = "omni.reader.address";
    private static final String readerPort = "omni.reader.port";

    /**
     * Built when the class loads, so shared() returns it even before initialize has run.
     */
    private static final Omni shared = new Omni();

    public static final class Companion {
        private Companion() {
        }

        /**
         * Queues the work and returns at once; completion or error is called later on the worker
         * thread.
         */
        public void initialize(InitParams params, Function0<Unit> completion, Function1<? super OmniException, Unit> error) {
            shared.initialize(params, completion, error);
        }

        public Omni shared() {
            return shared;
        }
    }

    /**
     * A single thread runs the queued calls one after another in the order they were made. As a
     * daemon, it does not keep the process alive on its own.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "Omni");
        thread.setDaemon(true);
        return thread;
    });
    private final Gson gson = new Gson();

    /**
     * Volatile because isInitialized reads it from caller threads while the worker writes it.
     */
    private volatile boolean initialized;
    private OmniApi api;
    private InitParams params;
    private String currency;
    /**
     * Digits after the point in the merchant's currency, from the merchant API. It sets the
     * rounding of every amount and turns the amount into the whole number the library is sent.
     */
    private int currencyExponent;

    /**
     * Volatile because onCallback reads both fields on the library's thread, while the setters may
     * run on any thread.
     */
    private volatile TransactionUpdateListener transactionUpdateListener;
    private volatile SignatureProviding signatureProvider;
    /**
     * At most one pending sale. It is set just before startTransaction and cleared by a failed
     * start, by finishSale or by a successful disconnect.
     */
    private Sale sale;

    /** The sale on the reader, waiting for its result. */
    private static final class Sale {
        /**
         * Already rounded to currencyExponent, so the recorded total equals the amount sent to the
         * reader.
         */
        final BigDecimal total;
        final Function1<? super Transaction, Unit> completion;
        final Function1<? super OmniException, Unit> error;

        Sale(BigDecimal total, Function1<? super Transaction, Unit> completion, Function1<? super OmniException, Unit> error) {
            this.total = total;
            this.completion = completion;
            this.error = error;
        }
    }

    private Omni() {
    }

    /**
     * The API key must be accepted by the merchant API, which gives the merchant's gateway
     * terminal; a refused key leaves Omni not initialized.
     */
    private void initialize(final InitParams params, final Function0<Unit> completion, final Function1<? super OmniException, Unit> error) {
        worker.execute(() -> {
            // Cleared first, so a failed re-initialize leaves Omni not initialized and
            // isInitialized reports false while this runs.
            initialized = false;
            try {
                OmniApi newApi = new OmniApi(params.getEnvironment(), params.getApiKey());
                // The key is checked before the library is touched: a refused key throws an
                // OmniException here and nothing further is set up.
                JsonObject merchant = newApi.request("GET", "/merchant", null);

                Parameters store = new Parameters();
                store.add(ParameterKeys.Password, storePassword(params.getContext()));
                check(ChipDnaMobile.initialize(params.getContext(), store), "The card reader library can't be set up");

                Parameters settings = new Parameters();
                // Each merchant field must be present. A missing one makes get return null, and
                // the resulting NullPointerException is caught below as a RuntimeException.
                settings.add(ParameterKeys.TerminalId, merchant.get("terminalId").getAsString());
                settings.add(ParameterKeys.TransactionKey, merchant.get("transactionKey").getAsString());
                settings.add(ChipDnaMobile.ServerUrl, merchant.get("gatewayUrl").getAsString());
                // LIVE maps to "LIVE"; any other environment, such as DEV, maps to "TEST".
                settings.add(ParameterKeys.Environment, params.getEnvironment() == OmniApi.Environment.LIVE ? "LIVE" : "TEST");
                settings.add(ChipDnaMobile.MerchantAccounts, merchant.get("merchantAccounts").getAsString());
                settings.add(ChipDnaMobile.TerminalConfiguration, merchant.get("terminalConfiguration").getAsString());
                settings.add(ParameterKeys.Currency, merchant.get("currency").getAsString());
                settings.add(ParameterKeys.LinkedRefundsSupported, merchant.get("linkedRefunds").getAsBoolean() ? "True" : "False");
                // A signature is answered by the signature itself, there is no operator PIN
                settings.add(ParameterKeys.OperatorPinRequired, "False");
                // Without omni.reader.name no reader is preset here.
                if (System.getProperty(readerName) != null) {
                    settings.add(ParameterKeys.PinPadName, System.getProperty(readerName));
                    settings.add(ParameterKeys.PinPadIpAddress, System.getProperty(readerAddress));
                    settings.add(ParameterKeys.PinPadPort, System.getProperty(readerPort));
                }
                check(ChipDnaMobile.getInstance().setProperties(settings), "The merchant's terminal settings are refused");
                // Registers onCallback for the library's progress, signature and result callbacks.
                ChipDnaMobile.getInstance().addListener(this);

                // These are assigned only once every step has passed. On failure the older values
                // stay, but initialized stays false, so no call uses them.
                api = newApi;
                this.params = params;
                currency = merchant.get("currency").getAsString();
                currencyExponent = merchant.get("currencyExponent").getAsInt();
                initialized = true;
            } catch (OmniException e) {
                error.invoke(e);
                return;
            } catch (RuntimeException e) {
                error.invoke(new OmniException("The merchant's settings can't be read: " + e.getMessage()));
                return;
            }
            // Called outside the try, so an exception thrown by the completion is not reported
            // through error.
            completion.invoke();
        });
    }

    /**
     * Answers from any thread. It is false from the moment an initialize starts until one
     * succeeds.
     */
    public boolean isInitialized() {
        return initialized;
    }

    public void getAvailableReaders(final Function1<? super List<? extends MobileReader>, Unit> completion) {
        worker.execute(() -> {
            List<MobileReader> readers = new ArrayList<>();
            // Before initialization the completion gets an empty list rather than an error.
            if (initialized) {
                Parameters result = ChipDnaMobile.getInstance().getAvailablePinPads(new Parameters());
                try {
                    // Names from every entry of the deserialized map are flattened into one list.
                    // A parse failure is only logged, and the completion still gets whatever
                    // readers were added before it.
                    for (List<String> names : ChipDnaMobileSerializer.deserializeAvailablePinPads(result.getValue(ParameterKeys.AvailablePinPads)).values()) {
                        for (String name : names) {
                            readers.add(new MobileReader(name));
                        }
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Reader list unreadable", e);
                }
            }
            completion.invoke(readers);
        });
    }

    public void connectReader(final MobileReader reader, final Function1<? super MobileReader, Unit> completion, final Function1<? super String, Unit> error) {
        worker.execute(() -> {
            if (!initialized) {
                error.invoke(notInitialized);
                return;
            }
            Parameters request = new Parameters();
            request.add(ParameterKeys.PinPadName, reader.getName());
            Parameters result = ChipDnaMobile.getInstance().connectAndConfigure(request);
            // The library reports Result as text; anything but "True", including no Result at all,
            // counts as failure.
            if (!"True".equals(result.getValue(ParameterKeys.Result))) {
                error.invoke(message(result, "The reader can't be connected"));
                return;
            }
            completion.invoke(reader);
        });
    }

    public void getConnectedReader(final Function1<? super MobileReader, Unit> completion, final Function1<? super OmniException, Unit> error) {
        worker.execute(() -> {
            if (!initialized) {
                error.invoke(new OmniException(notInitialized));
                return;
            }
            String name = ChipDnaMobile.getInstance().getStatus().getValue(ParameterKeys.PinPadName);
            // When the status carries no reader name, the completion gets null.
            completion.invoke(name != null ? new MobileReader(name) : null);
        });
    }

    public void disconnectReader(final MobileReader reader, final Function1<? super Boolean, Unit> completion, final Function1<? super OmniException, Unit> error) {
        worker.execute(() -> {
            if (!initialized) {
                error.invoke(new OmniException(notInitialized));
                return;
            }
            Parameters result = ChipDnaMobile.getInstance().disconnect();
            if (!"True".equals(result.getValue(ParameterKeys.Result))) {
                error.invoke(new OmniException(message(result, "The reader can't be disconnected")));
                return;
            }
            // A sale still on the reader gets no result any more
            Sale abandoned = sale;
            sale = null;
            if (abandoned != null) {
                // The sale's error comes before the disconnect's completion. A TransactionResult
                // arriving afterwards finds no sale and is ignored by finishSale.
                abandoned.error.invoke(new OmniException("The reader was disconnected"));
            }
            completion.invoke(true);
        });
    }

    /**
     * Takes effect from the next progress callback; null drops updates.
     */
    public void setTransactionUpdateListener(TransactionUpdateListener listener) {
        transactionUpdateListener = listener;
    }

    /**
     * Takes effect from the next signature prompt; null makes prompts get refused.
     */
    public void setSignatureProvider(SignatureProviding provider) {
        signatureProvider = provider;
    }

    /**
     * A sale on the connected reader. Progress goes to the TransactionUpdateListener, a signature
     * prompt to the SignatureProviding; an approved sale is recorded with the merchant API and
     * given to the completion.
     */
    public void takeMobileReaderTransaction(final TransactionRequest request, final Function1<? super Transaction, Unit> completion,
                                            final Function1<? super OmniException, Unit> error) {
        worker.execute(() -> {
            if (!initialized) {
                error.invoke(new OmniException(notInitialized));
                return;
            }
            // Only one sale at a time; a second is refused until finishSale, a failed start or a
            // disconnect clears the first.
            if (sale != null) {
                error.invoke(new OmniException("A transaction is already in progress"));
                return;
            }
            // Rounded half up to the currency's digits. With currencyExponent 2, 12.345 becomes
            // 12.35 and is sent as "1235", and 12.5 becomes 12.50, sent as "1250". With exponent
            // 0, 12.5 becomes 13.
            BigDecimal total = BigDecimal.valueOf(request.getAmount().getValue()).setScale(currencyExponent, RoundingMode.HALF_UP);

            Parameters parameters = new Parameters();
            parameters.add(ParameterKeys.Amount, total.movePointRight(currencyExponent).toPlainString());
            // "OMNI-" plus the current time in milliseconds. The library's result carries it back,
            // and record stores it.
            parameters.add(ParameterKeys.UserReference, "OMNI-" + System.currentTimeMillis());
            parameters.add(ParameterKeys.TransactionType, "SALE");
            parameters.add(ParameterKeys.AutoConfirm, "True");

            // Set before startTransaction. The TransactionResult is queued on this same worker, so
            // it runs after this task and always finds the sale.
            sale = new Sale(total, completion, error);
            Parameters result = ChipDnaMobile.getInstance().startTransaction(parameters);
            // A refused start clears the sale so the next sale can begin.
            if (!"True".equals(result.getValue(ParameterKeys.Result))) {
                sale = null;
                error.invoke(new OmniException(message(result, "The transaction can't be started")));
            }
        });
    }

    /**
     * Callbacks of the card-reader library, on its dispatcher thread.
     */
    @Override
    public void onCallback(String callbackType, final Parameters parameters) {
        // Runs on the library's thread and reads only volatile fields. Anything that touches sale
        // or the library's answers is queued on the worker.
        if ("ProcessUpdate".equals(callbackType)) {
            TransactionUpdateListener listener = transactionUpdateListener;
            String value = parameters.getValue(ParameterKeys.TransactionUpdate);
            if (listener != null && value != null) {
                // Splits the update's name at each lower-to-upper case change, then lower-cases
                // everything after the first character; for example AwaitingCard becomes "Awaiting
                // card".
                String words = value.replaceAll("([a-z])([A-Z])", "$1 $2");
                listener.onTransactionUpdate(new TransactionUpdate(value, words.charAt(0) + words.substring(1).toLowerCase()));
            }
        } else if ("SignatureVerification".equals(callbackType) || "SignatureCapture".equals(callbackType)) {
            // Prompts that need no response get no answer.
            if ("True".equals(parameters.getValue(ParameterKeys.ResponseRequired))) {
                SignatureProviding provider = signatureProvider;
                if (provider == null) {
                    // With no provider, the prompt is answered on the worker with a refusal.
                    worker.execute(() -> answerSignature(null));
                } else {
                    // The provider may call back from any thread; the answer is queued on the
                    // worker so it runs in order with the other calls.
                    provider.signatureRequired(signature -> {
                        worker.execute(() -> answerSignature(signature));
                        return Unit.INSTANCE;
                    });
                }
            }
        } else if ("TransactionResult".equals(callbackType)) {
            // Handed to the worker, so the sale is finished after the task that started it has
            // completed.
            worker.execute(() -> finishSale(parameters));
        }
    }

    /** A signature accepts the prompt, none or an empty one refuses it. */
    private void answerSignature(String signature) {
        Parameters answer = new Parameters();
        // A null or empty signature gives "False"; any other text gives "True".
        answer.add(ParameterKeys.Result, signature != null && !signature.isEmpty() ? "True" : "False");
        answer.add(ParameterKeys.SignatureData, signature);
        Parameters result = ChipDnaMobile.getInstance().signatureVerification(answer);
        if (!"True".equals(result.getValue(ParameterKeys.Result))) {
            // A refused answer is only logged. The sale stays pending until a TransactionResult or
            // a disconnect.
            Log.w(TAG, message(result, "The signature can't be given"));
        }
    }

    private void finishSale(Parameters result) {
        // Cleared before the outcome is checked, so a second result for the same sale finds
        // nothing and is ignored.
        Sale finished = sale;
        sale = null;
        if (finished == null) {
            return;
        }
        // A sale is done once approved and committed; an approved one can still be voided (a refused signature)
        String outcome = result.getValue(ParameterKeys.TransactionResult);
        String state = result.getValue(ParameterKeys.TransactionState);
        // Only APPROVED with COMMITTED counts as success. Otherwise a DECLINED outcome reports
        // declined, a VOIDED state reports voided, and anything else reports failed; for example
        // APPROVED with VOIDED reports voided.
        if (!"APPROVED".equals(outcome) || !"COMMITTED".equals(state)) {
            finished.error.invoke(new OmniException(message(result, "DECLINED".equals(outcome) ? "The transaction was declined"
                    : "VOIDED".equals(state) ? "The transaction was voided" : "The transaction failed")));
            return;
        }

        // Records the rounded total the sale was started with, plus the card's masked number from
        // the result.
        JsonObject record = record("sale", finished.total, result);
        record.addProperty("maskedPan", result.getValue(ParameterKeys.MaskedPan));
        try {
            // The merchant API's answer is parsed into a Transaction. If the recording fails, the
            // sale's error gets it, even though the reader approved the sale.
            finished.completion.invoke(gson.fromJson(api.request("POST", "/transactions", record), Transaction.class));
        } catch (OmniException e) {
            finished.error.invoke(e);
        }
    }

    /**
     * Refunds the transaction's total, as a linked refund of its gateway reference, if the merchant
     * API has that much left on the sale; the refund is then recorded with the merchant API.
     */
    public void refundMobileReaderTransaction(final Transaction transaction, final Function1<? super Transaction, Unit> completion,
                                              final Function1<? super OmniException, Unit> error) {
        worker.execute(() -> {
            if (!initialized) {
                error.invoke(new OmniException(notInitialized));
                return;
            }
            try {
                // The id is URL-encoded for the path; a null id becomes the text "null" through
                // String.valueOf.
                String path = "/transactions/" + URLEncoder.encode(String.valueOf(transaction.getId()), "UTF-8");
                // Always refunds the whole transaction total, rounded as in a sale.
                BigDecimal total = BigDecimal.valueOf(transaction.getTotal()).setScale(currencyExponent, RoundingMode.HALF_UP);
                // The refund must not exceed what the merchant API says is refundable; an equal
                // amount is allowed. compareTo ignores scale, so 10.00 against 10 compares equal
                // and passes.
                if (total.compareTo(api.request("GET", path, null).get("refundable").getAsBigDecimal()) > 0) {
                    throw new OmniException("The refund is more than what is left of the sale");
                }

                Parameters parameters = new Parameters();
                parameters.add(ParameterKeys.SaleReference, transaction.getGatewayReference());
                parameters.add(ParameterKeys.Amount, total.movePointRight(currencyExponent).toPlainString());
                parameters.add(ParameterKeys.UserReference, "OMNI-" + System.currentTimeMillis());
                // A linked refund answers directly, so no Sale is parked and no TransactionResult
                // callback is used.
                Parameters result = ChipDnaMobile.getInstance().linkedRefundTransaction(parameters);
                // Only the outcome is checked here, not a transaction state as for a sale.
                if (!"APPROVED".equals(result.getValue(ParameterKeys.TransactionResult))) {
                    throw new OmniException(message(result, "The refund was declined"));
                }

                JsonObject record = record("refund", total, result);
                // Recorded under the sale's own path.
                completion.invoke(gson.fromJson(api.request("POST", path + "/refunds", record), Transaction.class));
            } catch (OmniException e) {
                error.invoke(e);
            } catch (Exception e) {
                error.invoke(new OmniException("The refund can't be made: " + e.getMessage()));
            }
        });
    }

    /** What the merchant API records of an approved sale or refund: the library's result and where it was taken. */
    private JsonObject record(String type, BigDecimal total, Parameters result) {
        JsonObject record = new JsonObject();
        record.addProperty("type", type);
        // Written as a JSON number that keeps its scale, so 12.50 is sent as 12.50.
        record.addProperty("total", total);
        record.addProperty("currency", currency);
        record.addProperty("gatewayReference", result.getValue(ParameterKeys.CardEaseReference));
        record.addProperty("authCode", result.getValue(ParameterKeys.AuthCode));
        record.addProperty("userReference", result.getValue(ParameterKeys.UserReference));
        // params is set by initialize, which must have succeeded before any caller reaches here.
        record.addProperty("locationId", params.getLocationId());
        return record;
    }

    /** The library's store password: made once per install and kept in the app's private preferences. */
    private static String storePassword(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("omni", Context.MODE_PRIVATE);
        String password = preferences.getString("storePassword", null);
        if (password == null) {
            // 130 random bits written in base 32, which gives at most 26 characters.
            password = new BigInteger(130, new SecureRandom()).toString(32);
            // commit writes synchronously, so the password is saved before the library is set up
            // with it, and later starts read the same one.
            preferences.edit().putString("storePassword", password).commit();
        }
        return password;
    }

    /**
     * Throwing lets initialize stop at the first step the library refuses.
     */
    private static void check(Parameters result, String what) throws OmniException {
        if (!"True".equals(result.getValue(ParameterKeys.Result))) {
            throw new OmniException(message(result, what));
        }
    }

    /** What failed, with the library's error description or error codes. */
    private static String message(Parameters result, String what) {
        String detail = result.getValue(ParameterKeys.ErrorDescription);
        if (detail == null) {
            detail = result.getValue(ParameterKeys.Errors);
        }
        // For example "The reader can't be connected: " followed by the library's detail, or the
        // bare text when the library gives no detail.
        return detail != null ? what + ": " + detail : what;
    }
}
