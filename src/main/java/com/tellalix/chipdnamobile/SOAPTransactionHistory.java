/*
 * A public entry point for reading transaction data from the gateway. It holds a single lazily
 * created instance, which reads its credentials and endpoint from ChipDnaMobileProperties and owns
 * one SOAPService. Each query checks its arguments on the caller's thread, then starts a new
 * thread that converts the dates to UTC and hands the request to the service. Results come back
 * only through the listener. dispose clears the session and drops the instance, so the next
 * getInstance reads the properties again.
 */
package com.tellalix.chipdnamobile;

/**
 * SOAP web service client.
 * Allows transaction data to be retrieved from the payment gateway.
 */
public class SOAPTransactionHistory {

    private static SOAPTransactionHistory instance;
    private SOAPService service;

    /**
     * Throws IllegalStateException when SOAP or WebMIS credentials are missing, and getInstance
     * passes this on, leaving the instance null.
     */
    private SOAPTransactionHistory() {

        ChipDnaMobileProperties properties = ChipDnaMobileProperties.getInstance();
        if (!properties.hasSoapCredentials()) {
            throw new IllegalStateException("Transaction history not supported");
        }
        if (!properties.hasWebMisCredentials()) {
            throw new IllegalStateException("WebMIS Username or/and Password not set");
        }
        String soapUsername = properties.getSoapUsername();
        String soapPassword = properties.getSoapPassword();
        String webMisUsername = properties.getWebMISUsername();
        String webMisPassword = properties.getWebMISPassword();

        // The dev redirect takes precedence. Only when it is off does live mode choose between the
        // live and test endpoints.
        String url;
        if (properties.isRedirectToDev()) {
            url = "https://dev.gateway.example:20443/SOAP.asmx";
        } else {
            url = properties.isLiveMode() ? "https://soap.gateway.example/SOAP.asmx": "https://testsoap.gateway.example/SOAP.asmx";
        }
        this.service = new SOAPService(url, soapUsername, soapPassword, webMisUsername, webMisPassword);
    }

    /**
     * Gets the SOAPTransactionHistory instance, creating it on first use.
     * @return  Returns the SOAPTransactionHistory object instance.
     */
    public static SOAPTransactionHistory getInstance() {
        // Later calls return the first instance even if the properties have changed since then.
        // Only dispose makes a fresh one.
        if (instance != null) {
            return instance;
        }
        instance = new SOAPTransactionHistory();
        return instance;
    }

    public static void dispose() {
        if (instance != null) {
            instance.service.clearSession();
            instance = null;
        }
    }

    /**
     * Method for retrieving transaction data
     * @param startDate The start date.
     * @param endDate The end date.
     * @param listener Callback instance to get the response
     */
    public void getTransactions(final String startDate, final String endDate, final ISOAPListener listener) {
        // Invalid dates throw here, before any thread starts. Date conversion and the network call
        // then run on the new thread, and this method returns at once.
        SoapUtils.validateDateRange(startDate, endDate);
        new Thread() {
            @Override
            public void run() {
                String sd = DateUtils2.toUtcString(startDate);
                String ed = DateUtils2.toUtcString(endDate);
                service.requestTransactions(listener, sd, ed);
            }
        }.start();
    }

    public void getTransaction(final String transactionDate, final String guid, final ISOAPListener listener) {
        if (transactionDate == null) {
            throw new IllegalArgumentException("transactionDate should not be null");
        }
        //validate date format
        DateUtils2.parseDateTime(transactionDate);

        if (guid == null) {
            throw new IllegalArgumentException("guid should not be null");
        }
        new Thread() {
            @Override
            public void run() {
                String transDate = DateUtils2.toUtcString(transactionDate);
                service.requestExtendedTransaction(listener, transDate, guid);
            }
        }.start();
    }

    public void getTransactionsStatistics(final String startDate, final String endDate, final ISOAPListener listener) {
        // Checks the range the same way as getTransactions, so a bad range throws before a thread
        // starts.
        SoapUtils.validateDateRange(startDate, endDate);
        new Thread() {
            @Override
            public void run() {
                String sd = DateUtils2.toUtcString(startDate);
                String ed = DateUtils2.toUtcString(endDate);
                service.requestTransactionStatistics(listener, sd, ed);
            }
        }.start();
    }
}
