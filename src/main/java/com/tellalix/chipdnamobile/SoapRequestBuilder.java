/*
 * Builds each request as a plain string. Every public builder picks a call name and passes its
 * parameters as name/value pairs to envelope, which wraps them in a SOAP envelope around one
 * CallNameValue element. Every name and value goes through escape before it is appended. Date and
 * guid strings are passed on as given, with no format check here.
 */
package com.tellalix.chipdnamobile;

/**
 * SOAP envelopes for the service's one operation, CallNameValue: a call name and named values.
 * NameValueResponseParser reads the CallNameValueResult (or Error/Code) of the reply.
 */
class SoapRequestBuilder {

    /**
     * Used as the default namespace on the operation element, so its child elements name, values
     * and NameValue fall in this namespace too.
     */
    static final String NAMESPACE = "http://tempuri.org/";
    static final String OPERATION = "CallNameValue";

    static String buildLoginRequest(String username, String password) {
        return envelope("Login", "Username", username, "Password", password);
    }

    static String buildSessionCheckRequest() {
        return envelope("IsSessionValid");
    }

    static String buildTransactionsRequest(String startDate, String endDate) {
        return envelope("GetTransactions", "StartDate", startDate, "EndDate", endDate);
    }

    static String buildTransactionStatisticsRequest(String startDate, String endDate) {
        return envelope("GetTransactionStatistics", "StartDate", startDate, "EndDate", endDate);
    }

    static String buildExtendedTransactionRequest(String transactionDate, String guid) {
        return envelope("GetTransaction", "TransactionDate", transactionDate, "Guid", guid);
    }

    /**
     * nameValues alternates value names and values.
     */
    private static String envelope(String callName, String... nameValues) {
        StringBuilder xml = new StringBuilder();
        xml.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xml.append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>");
        xml.append("<").append(OPERATION).append(" xmlns=\"").append(NAMESPACE).append("\">");
        xml.append("<name>").append(escape(callName)).append("</name><values>");
        // Pairs are read two at a time, and a trailing name with no value is dropped by the i + 1
        // bound. ("Username", "u", "Password", "p") yields two NameValue elements.
        // buildSessionCheckRequest passes no pairs, giving an empty values element.
        for (int i = 0; i + 1 < nameValues.length; i += 2) {
            xml.append("<NameValue><Name>").append(escape(nameValues[i])).append("</Name><Value>")
                    .append(escape(nameValues[i + 1])).append("</Value></NameValue>");
        }
        xml.append("</values></").append(OPERATION).append("></soap:Body></soap:Envelope>");
        return xml.toString();
    }

    private static String escape(String text) {
        // A null name or value becomes an empty string, so the element is still written, just with
        // no text.
        if (text == null) {
            return "";
        }
        // & is replaced first, so the & of the entities added after it is not escaped a second
        // time. Apostrophes are left as they are, because this text only ever goes into element
        // content.
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
