/*
 * Bridges JavaScript actions from a Cordova page to the Omni card-reader API. execute dispatches
 * on the action name. Most branches start an asynchronous Omni call and return true at once, and
 * the Omni success or failure callback later resolves the CallbackContext, usually by posting to
 * Cordova's thread pool. Static fields carry state between actions: the reader picked by
 * connectReader is reused by disconnectReader, and the signature completion block saved during a
 * take or refund is invoked by a later "signature" action. Transaction progress and signature
 * requests are pushed to the page by evaluating global JavaScript functions on the UI thread.
 */
package org.apache.cordova.dravemex;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.dravemex.android.InitParams;
import com.dravemex.android.Omni;
import com.dravemex.omni.SignatureProviding;
import com.dravemex.omni.TransactionUpdateListener;
import com.dravemex.omni.data.Amount;
import com.dravemex.omni.data.MobileReader;
import com.dravemex.omni.data.TransactionRequest;
import com.dravemex.omni.data.TransactionUpdate;
import com.dravemex.omni.data.models.OmniException;
import com.dravemex.omni.data.models.Transaction;
import com.dravemex.omni.networking.OmniApi;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Dravemex extends CordovaPlugin {

    /**
     * Completion block handed over by the signature provider during a take or refund; the
     * "signature" action calls it with the string sent from JavaScript.
     */
    static Function1<? super String, Unit> signFunction;
    /**
     * Reader chosen by the last connectReader lookup. It is reset to null at the start of every
     * lookup, so a failed lookup also makes disconnectReader report the device as unavailable.
     */
    static MobileReader mobileReader;
    /**
     * Captured in initialize for branches that need the activity or the web view's Context.
     */
    static CordovaInterface cordovaInterface;
    static CordovaWebView cordovaWebView;
    public static Dravemex instance;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        instance = this;
        cordovaWebView = webView;
        cordovaInterface = cordova;
    }

    @Override
    public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
        if ("initialize".equals(action)) {

            // Arguments are public key, location id and a production flag; the flag selects the
            // LIVE or DEV environment.
            String publicKey = args.getString(0);
            String locationId = args.getString(1);
            boolean isProd = args.getBoolean(2);

            InitParams params = new InitParams(cordovaInterface.getActivity(), locationId,
                    isProd ? OmniApi.Environment.LIVE : OmniApi.Environment.DEV, publicKey);

            // Both results are posted to Cordova's thread pool rather than sent from inside the
            // Omni callback.
            Omni.Companion.initialize(params, new Function0<Unit>() {
                @Override
                public Unit invoke() {
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            callbackContext.success();
                        }
                    });
                    return Unit.INSTANCE;
                }
            }, new Function1<OmniException, Unit>() {
                @Override
                public Unit invoke(final OmniException e) {
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            callbackContext.error(e.getMessage());
                        }
                    });
                    return Unit.INSTANCE;
                }
            });

            return true;
        } else if ("isInitialized".equals(action)) {
            try {
                // The result is the string "True" or "False", not a JSON boolean, so the page must
                // compare strings. Any exception from shared() or isInitialized becomes an error
                // carrying its message.
                callbackContext.success(Omni.Companion.shared().isInitialized() ? "True" : "False");
            } catch (final Exception e) {
                callbackContext.error(e.getMessage());
            }

            return true;
        } else if ("getConnectedReader".equals(action)) {
            // Unlike most branches, this answers directly inside the Omni callback. A null reader
            // and a failure both give an error with an empty message, so the page cannot tell them
            // apart.
            Omni.Companion.shared().getConnectedReader(new Function1<MobileReader, Unit>() {
                @Override
                public Unit invoke(MobileReader mobileReader) {
                    if (mobileReader == null) {
                        callbackContext.error("");
                    } else {
                        callbackContext.success(mobileReader.getName());
                    }
                    return Unit.INSTANCE;
                }
            }, new Function1<OmniException, Unit>() {
                @Override
                public Unit invoke(OmniException e) {
                    callbackContext.error("");
                    return Unit.INSTANCE;
                }
            });


            return true;
        } else if ("getAvailableReaders".equals(action)) {
            BluetoothManager btManager = (BluetoothManager) cordovaWebView.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter btAdapter = btManager.getAdapter();

            // The Bluetooth check only logs, and the reader query below runs either way.
            if (btAdapter == null || !btAdapter.isEnabled()) {
                Log.i("BluetoothManager", "bluetooth not enabled");
            }

             // Only a success callback is supplied. The result is a JSON array of reader names in
             // the order Omni returns them, so two readers give a two-element array.
             Omni.Companion.shared().getAvailableReaders(new Function1<List<? extends MobileReader>, Unit>() {
                 @Override
                 public Unit invoke(List<? extends MobileReader> mobileReaders) {
                     final ArrayList<String> readers = new ArrayList<String>();


                     for(MobileReader reader: mobileReaders) {
                         readers.add(reader.getName());
                     }

                     cordova.getThreadPool().execute(new Runnable() {
                         public void run() {
                             callbackContext.success(new JSONArray(readers));
                         }
                     });

                     return Unit.INSTANCE;
                 }
             });

            return true;
        } else if ("connectReader".equals(action)) {
            // The name is matched by exact, case-sensitive equals against a fresh scan, and the
            // first match wins.
            final String readerString = args.getString(0);

            Omni.Companion.shared().getAvailableReaders(new Function1<List<? extends MobileReader>, Unit>() {
                @Override
                public Unit invoke(List<? extends MobileReader> mobileReaders) {

                    // Forget any earlier reader so a missing one is reported as unavailable
                    mobileReader = null;
                    for(MobileReader reader: mobileReaders) {
                        if(readerString.equals(reader.getName())) {
                            mobileReader = reader;
                            break;
                        }
                    }

                    if(mobileReader == null) {
                        cordova.getThreadPool().execute(new Runnable() {
                            public void run() {
                                callbackContext.error("The device is no longer available.");
                            }
                        });
                        return Unit.INSTANCE;
                    }

                    // The connect failure callback receives a String, which is passed to the page
                    // unchanged.
                    Omni.Companion.shared().connectReader(mobileReader, new Function1<MobileReader, Unit>() {
                        @Override
                        public Unit invoke(final MobileReader mobileReader) {
                            cordova.getThreadPool().execute(new Runnable() {
                                public void run() {
                                    callbackContext.success(mobileReader.getName());
                                }
                            });

                            return Unit.INSTANCE;
                        }
                    }, new Function1<String, Unit>() {
                        @Override
                        public Unit invoke(final String s) {
                            cordova.getThreadPool().execute(new Runnable() {
                                public void run() {
                                    callbackContext.error(s);
                                }
                            });

                            return Unit.INSTANCE;
                        }
                    });

                    return Unit.INSTANCE;
                }
            });

            return true;

        } else if ("disconnectReader".equals(action)) {
            if(mobileReader != null) {
                // The Boolean passed to the success callback is ignored, so success is reported
                // whenever that callback runs.
                Omni.Companion.shared().disconnectReader(mobileReader, new Function1<Boolean, Unit>() {
                    @Override
                    public Unit invoke(Boolean success) {

                        cordova.getThreadPool().execute(new Runnable() {
                            public void run() {
                                callbackContext.success();
                            }
                        });

                        return Unit.INSTANCE;
                    }
                }, new Function1<OmniException, Unit>() {
                    @Override
                    public Unit invoke(final OmniException e) {
                        cordova.getThreadPool().execute(new Runnable() {
                            public void run() {
                                callbackContext.error(e.getMessage());
                            }
                        });

                        return Unit.INSTANCE;
                    }
                });
            } else {
                cordova.getThreadPool().execute(new Runnable() {
                    public void run() {
                        callbackContext.error("The device is no longer available.");
                    }
                });
            }

            return true;
        } else if ("takeMobileReaderTransaction".equals(action)) {
            new GsonBuilder();

            // The amount is the first argument read as a double and wrapped in Amount.
            Double jsonAmount = args.getDouble(0);
            Amount amount = new Amount(jsonAmount);

            TransactionRequest transaction = new TransactionRequest(amount);

            // The listener and the signature provider are replaced on every take or refund, so
            // they always belong to the most recent call.
            Omni.Companion.shared().setTransactionUpdateListener(new TransactionUpdateListener() {
                @Override
                public void onTransactionUpdate(TransactionUpdate transactionUpdate) {

                    // Each update is serialised with Gson and passed to the page's
                    // onTransactionUpdate as a single-quoted string literal. evaluateJavascript
                    // must run on the UI thread, hence runOnUiThread.
                    final String json = new GsonBuilder().create().toJson(transactionUpdate);

                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            webView.getEngine().evaluateJavascript("onTransactionUpdate('" + json + "');", null);
                        }
                    });
                }
            });

            Omni.Companion.shared().setSignatureProvider(new SignatureProviding() {
                @Override
                public void signatureRequired(Function1<? super String, Unit> completionBlock) {
                    // Storing the block leaves the signature request pending until the page
                    // answers through the "signature" action; signatureRequired() in the page only
                    // notifies and takes no arguments.
                    signFunction = completionBlock;

                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            webView.getEngine().evaluateJavascript("signatureRequired();", null);
                        }
                    });
                }
            });

            Omni.Companion.shared().takeMobileReaderTransaction(transaction, new Function1<Transaction, Unit>() {
                @Override
                public Unit invoke(final Transaction transaction) {

                    // The Gson JSON of the finished Transaction is what the refund branch parses
                    // back, so the page can pass this result straight to a refund.
                    final String json = new GsonBuilder().create().toJson(transaction);

                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            callbackContext.success(json);
                        }
                    });

                    return Unit.INSTANCE;
                }
            }, new Function1<OmniException, Unit>() {
                @Override
                public Unit invoke(final OmniException e) {
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            callbackContext.error(e.getMessage());
                        }
                    });

                    return Unit.INSTANCE;
                }
            });

            return true;
        } else if ("refundMobileReaderTransaction".equals(action)) {
            Gson gson = new GsonBuilder()
                    .create();

            String jsonTransaction = args.getString(0);
            // Rebuilds the Transaction with Gson from JSON such as the take branch's success
            // result.
            final Transaction transaction = gson.fromJson(jsonTransaction, Transaction.class);

            Omni.Companion.shared().setTransactionUpdateListener(new TransactionUpdateListener() {
                @Override
                public void onTransactionUpdate(TransactionUpdate transactionUpdate) {

                    final String json = new GsonBuilder().create().toJson(transactionUpdate);

                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            webView.getEngine().evaluateJavascript("onTransactionUpdate('" + json + "');", null);
                        }
                    });
                }
            });

            Omni.Companion.shared().setSignatureProvider(new SignatureProviding() {
                @Override
                public void signatureRequired(Function1<? super String, Unit> completionBlock) {
                    signFunction = completionBlock;

                    cordova.getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            webView.getEngine().evaluateJavascript("signatureRequired();", null);
                        }
                    });
                }
            });

            Omni.Companion.shared().refundMobileReaderTransaction(transaction, new Function1<Transaction, Unit>() {
                @Override
                public Unit invoke(Transaction transaction) {

                    final String json = new GsonBuilder().create().toJson(transaction);

                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            callbackContext.success(json);
                        }
                    });

                    return Unit.INSTANCE;
                }
            }, new Function1<OmniException, Unit>() {
                @Override
                public Unit invoke(final OmniException e) {
                    cordova.getThreadPool().execute(new Runnable() {
                        public void run() {
                            callbackContext.error(e.getMessage());
                        }
                    });

                    return Unit.INSTANCE;
                }
            });

            return true;
        } else if ("test".equals(action)) {
            Gson gson = new GsonBuilder()
                    .create();

            // Sends a fixed TransactionUpdate through the same onTransactionUpdate path without
            // involving Omni, and never answers callbackContext.
            final String result = gson.toJson(new TransactionUpdate("13", "test"));

            cordova.getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    webView.getEngine().evaluateJavascript("onTransactionUpdate('" + result + "');", null);
                }
            });

            return true;
        } else if ("signature".equals(action)) {
            new GsonBuilder();
            String sig = args.getString(0);

            // Completes the pending signature request with the page's string. This relies on a
            // signatureRequired having stored the block earlier in this process, and no result is
            // sent to callbackContext.
            signFunction.invoke(sig);

            return true;
        }

       return false;
    }
}
