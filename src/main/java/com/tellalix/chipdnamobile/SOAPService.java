/*
 * Runs the three transaction queries against one SOAP connection and keeps the web login alive by
 * remembering when it last authenticated. Each public request builds its XML and passes it to
 * sendRequest. That method picks one of three paths: a full login, a session check, or a direct
 * send. The login and check paths then continue into sendPlain. Every reply goes through the same
 * parse and error-code steps, and a successful reply goes to the deliver method that matches the
 * return type. The listener always gets either an error or parsed data.
 */
package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.util.Date;
import java.util.List;

class SOAPService {
    private HttpSoapClient soapConnection;
    /**
     * Null before the first successful login and after clearSession. Every successful login,
     * session check or plain reply resets it to now, and both age checks measure from it.
     */
    private Date lastAuthTime;
    private String webMisUsername;
    private String webMisPassword;

    SOAPService(String url, String soapUser, String soapPass,
                String webUser, String webPass) {
        this.webMisUsername = webUser;
        this.webMisPassword = webPass;
        this.soapConnection = new HttpSoapClient(url, soapUser, soapPass);
    }

    /**
     * Clearing the time makes the next request run a full login, because isSessionInvalid treats a
     * null time as invalid.
     */
    void clearSession() {
        lastAuthTime = null;
        soapConnection.disconnect();
    }

    void requestTransactionStatistics(final ISOAPListener listener,
            final String startDate, final String endDate) {
        final String requestXml = SoapRequestBuilder.buildTransactionStatisticsRequest(startDate, endDate);
        sendRequest(requestXml, SOAPReturnType.TransactionStatistics, listener);
    }

    void requestTransactions(final ISOAPListener listener,
            final String startDate, final String endDate) {
        final String requestXml = SoapRequestBuilder.buildTransactionsRequest(startDate, endDate);
        sendRequest(requestXml, SOAPReturnType.Transactions, listener);
    }

    void requestExtendedTransaction(final ISOAPListener listener,
            final String transactionDate, final String guid) {
        final String requestXml = SoapRequestBuilder.buildExtendedTransactionRequest(transactionDate, guid);
        sendRequest(requestXml, SOAPReturnType.ExtendedTransaction, listener);
    }

    /**
     * The checks go from strongest to weakest. With a disconnected client, no time, or more than
     * 15 whole minutes since the last success, it logs in. Above 13 minutes it checks the session
     * first. Otherwise it sends directly. Example: 14 minutes gives 14, which is not over 15 but
     * is over 13, so the session is checked. 5 minutes sends plainly. The lock covers only this
     * choice and the first send call.
     */
    private synchronized void sendRequest(final String request,
        final SOAPReturnType returnType, final ISOAPListener listener) {
        if (isSessionInvalid()) {
            sendAuthenticated(request, returnType, listener);
        } else if (isTokenStale()) {
            sendAfterLogin(request, returnType, listener);
        } else {
            sendPlain(request, returnType, listener);
        }
    }

    /**
     * Asks the server whether the current token is still valid. A server error code or a parse
     * failure is reported to the listener. Otherwise the call result is read as a boolean.
     */
    private void sendAfterLogin(final String request,
        final SOAPReturnType returnType, final ISOAPListener listener) {
        final String xml = SoapRequestBuilder.buildSessionCheckRequest();
        soapConnection.sendSoapRequest(xml, new HttpSoapClient.SoapCallback() {
            @Override
            public void onResult(String xmlResult, ChipDnaMobileErrorCode errorCode) {
                if (errorCode != null) {
                    SoapUtils.notifyError(listener, returnType, errorCode);
                } else {
                    NameValueResponseParser parser = new NameValueResponseParser();
                    if (!parser.parse(xmlResult)) {
                        SoapUtils.notifyError(listener, returnType, ChipDnaMobileErrorCode.ErrorParsingResponseXml);
                    } else {
                        String code = parser.getCode();
                        if (code != null) {
                            ChipDnaMobileErrorCode errId = SoapUtils.toErrorCode(code);
                            SoapUtils.notifyError(listener, returnType, errId);
                        } else {
                            String tokenValid = parser.getCallResult();
                            // Boolean.parseBoolean returns true only for "true" ignoring case. Any
                            // other text, including null, falls back to a full login instead of
                            // failing.
                            if (Boolean.parseBoolean(tokenValid)) {
                                lastAuthTime = new Date();
                                sendPlain(request, returnType, listener);
                            } else {
                                sendAuthenticated(request, returnType, listener);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Logs in with the web credentials given to the constructor. On success it stamps the time and
     * sends the original request. A login failure goes to the listener under the original return
     * type, so callers see one error path for every step.
     */
    private void sendAuthenticated(final String request,
        final SOAPReturnType returnType, final ISOAPListener listener) {

        final String xml = SoapRequestBuilder.buildLoginRequest(webMisUsername, webMisPassword);
        soapConnection.sendSoapRequest(xml, new HttpSoapClient.SoapCallback() {
            @Override
            public void onResult(String xmlResult, ChipDnaMobileErrorCode errorCode) {
                if (errorCode != null) {
                    SoapUtils.notifyError(listener, returnType, errorCode);
                } else {
                    NameValueResponseParser parser = new NameValueResponseParser();
                    if (!parser.parse(xmlResult)) {
                        SoapUtils.notifyError(listener, returnType, ChipDnaMobileErrorCode.ErrorParsingResponseXml);
                    } else {
                        String code = parser.getCode();
                        if (code != null) {
                            ChipDnaMobileErrorCode errId = SoapUtils.toErrorCode(code);
                            SoapUtils.notifyError(listener, returnType, errId);
                        } else {
                            lastAuthTime = new Date();
                            sendPlain(request, returnType, listener);
                        }
                    }
                }
            }
        });
    }

    /**
     * Sends the prepared request and reports a transport error, a parse failure or a server error
     * code to the listener. On success the call result holds the inner XML for the matching
     * deliver method.
     */
    private void sendPlain(final String request,
            final SOAPReturnType returnType, final ISOAPListener listener) {
        soapConnection.sendSoapRequest(request, new HttpSoapClient.SoapCallback() {
            @Override
            public void onResult(String xmlResult, ChipDnaMobileErrorCode errorCode) {
                if (errorCode != null) {
                    SoapUtils.notifyError(listener, returnType, errorCode);
                } else {
                    NameValueResponseParser parser = new NameValueResponseParser();
                    if (!parser.parse(xmlResult)) {
                        SoapUtils.notifyError(listener, returnType, ChipDnaMobileErrorCode.ErrorParsingResponseXml);
                    } else {
                        String code = parser.getCode();
                        if (code != null) {
                            ChipDnaMobileErrorCode errId = SoapUtils.toErrorCode(code);
                            SoapUtils.notifyError(listener, returnType, errId);
                        } else {
                            // A successful call also counts as activity, so steady use inside 13
                            // minutes keeps skipping the session check.
                            lastAuthTime = new Date();
                            String requestResponseXml = parser.getCallResult();
                            if (returnType == SOAPReturnType.TransactionStatistics) {
                                deliverStatistics(listener, requestResponseXml);
                            } else if (returnType == SOAPReturnType.Transactions) {
                                deliverTransactions(listener, requestResponseXml);
                            } else if (returnType == SOAPReturnType.ExtendedTransaction) {
                                deliverExtendedTransaction(listener, requestResponseXml);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * An empty result and an IOException from the parser both reach the listener as
     * DataNotAvailable with a null list. Only a successful parse passes the list with a null
     * error. The statistics and extended-transaction methods below follow the same pattern.
     */
    private void deliverTransactions(ISOAPListener listener, String requestResponseXml) {
        if ("".equals(requestResponseXml)) {
            SoapUtils.notifyTransactions(listener, (List<SOAPTransaction>) null, ChipDnaMobileErrorCode.DataNotAvailable);
            return;
        }
        List<SOAPTransaction> responseList;
        try {
            responseList = TransactionParser.parseTransactions(requestResponseXml);
        } catch (IOException e) {
            SoapUtils.notifyTransactions(listener, (List<SOAPTransaction>) null, ChipDnaMobileErrorCode.DataNotAvailable);
            return;
        }
        SoapUtils.notifyTransactions(listener, responseList, null);
    }

    private void deliverStatistics(ISOAPListener listener, String requestResponseXml) {
        if ("".equals(requestResponseXml)) {
            SoapUtils.notifyTransactionStatistics(listener, null, ChipDnaMobileErrorCode.DataNotAvailable);
            return;
        }
        List<SOAPTransactionStatistics> responseList;
        try {
            responseList = TransactionParser.parseStatistics(requestResponseXml);
        } catch (IOException e) {
            SoapUtils.notifyTransactionStatistics(listener, null, ChipDnaMobileErrorCode.DataNotAvailable);
            return;
        }
        SoapUtils.notifyTransactionStatistics(listener, responseList, null);
    }

    private void deliverExtendedTransaction(ISOAPListener listener, String requestResponseXml) {
        if ("".equals(requestResponseXml)) {
            SoapUtils.notifyExtendedTransaction(listener, (SOAPExtendedTransaction) null, ChipDnaMobileErrorCode.DataNotAvailable);
            return;
        }
        SOAPExtendedTransaction result;
        try {
            result = TransactionParser.parseExtended(requestResponseXml);
        } catch (IOException e) {
            SoapUtils.notifyExtendedTransaction(listener, (SOAPExtendedTransaction) null, ChipDnaMobileErrorCode.DataNotAvailable);
            return;
        }
        SoapUtils.notifyExtendedTransaction(listener, result, null);
    }

    /**
     * Uses whole minutes from integer division, so 13 minutes 59 seconds gives 13 and is not stale
     * yet. A null time counts as stale.
     */
    private boolean isTokenStale() {
        if (lastAuthTime == null) {
            return true;
        } else {
            long diff = new Date().getTime() - lastAuthTime.getTime();
            return (diff / (60 * 1000)) > 13;   //13 minutes
        }
    }

    /**
     * A disconnected client counts as invalid whatever the time, so the next request logs in
     * again.
     */
    private boolean isSessionInvalid() {
        if (!soapConnection.isConnected()) {
            return true;
        }
        if (lastAuthTime == null) {
            return true;
        } else {
            long diff = new Date().getTime() - lastAuthTime.getTime();
            return (diff / (60 * 1000)) > 15;   //15 minutes
        }
    }

    enum SOAPReturnType {
        TransactionStatistics, Transactions, ExtendedTransaction
    }
}
