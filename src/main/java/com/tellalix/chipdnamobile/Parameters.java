/*
 * Wraps a HashMap from parameter name to string value, used to build and read requests and
 * responses. Values go in through add, which converts ints to decimal text and replaces any
 * earlier value for the same key. Values come out through getValue, toList or toDisplayString. The
 * Errors entry is grown by addError as a comma-joined list with no repeats, using containsError to
 * check membership. Map iteration order, and so the order of toList and toDisplayString output,
 * does not follow insertion order.
 */
package com.tellalix.chipdnamobile;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** This class holds the collection of parameters sent to the ChipDNA Mobile service. */
public class Parameters {
    /**
     * Keys whose values toDisplayString replaces with their length, so the printed text does not
     * contain them.
     */
    private static List<String> sensitiveKeys = Arrays.asList(ParameterKeys.Password, ParameterKeys.SignatureData, ParameterKeys.TerminalStatus, ParameterKeys.TransactionKey, ParameterKeys.ApiKey, ParameterKeys.CardHolderFirstName, ParameterKeys.CardHolderLastName, ParameterKeys.OperatorPin);

    private HashMap<String, String> values;

    public Parameters() {
        values = new HashMap<>();
    }

    public void add(String key, String value) {
        values.put(key, value);
    }

    /**
     * Stores the decimal text of the int, so 42 is kept as "42" and -5 as "-5".
     */
    public void add(String key, int value) {
        String valueString = String.valueOf(value);
        add(key, valueString);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public int count() {
        return values.size();
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    /**
     * Returns null both when the key is absent and when it was added with a null value.
     */
    public String getValue(String key) {
        if (containsKey(key)) {
            return values.get(key);
        } else {
            return null;
        }
    }

    /**
     * Returns the Parameters as a List of {@link Parameter} objects.
     */
    public ArrayList<Parameter> toList() {
        ArrayList<Parameter> parameters = new ArrayList<>();

        for (Map.Entry<String, String> parameter : values.entrySet()) {
            parameters.add(new Parameter(parameter.getKey(), parameter.getValue()));
        }

        return parameters;
    }

    /**
     * Builds "[k1 : v1, k2 : v2]" and, for an empty map, returns "" with no brackets. For example,
     * {AMOUNT=100, PASSWORD=abcd} prints "AMOUNT : 100" and "PASSWORD : L=4" in map order.
     */
    String toDisplayString() {
        StringBuilder result = new StringBuilder();

        if (values != null && values.size() > 0) {
            result.append("[");

            for (String key : values.keySet()) {
                String value = values.get(key);

                // Sensitive values are shown only by their length
                if (sensitiveKeys.contains(key)) {
                    value = String.format("L=%d", value.length());
                }

                result.append(String.format("%s : %s, ", key, value));
            }

            // Drops the ", " left after the final pair so that the closing bracket follows the
            // last value directly.
            result.delete(result.lastIndexOf(", "), result.length());

            result.append("]");
        }

        return result.toString();
    }

    /**
     * When Errors is missing or empty, the id becomes the whole list. Otherwise it is appended
     * after a comma, but only if it is not already present: "A" plus "B" gives "A,B", and adding
     * "A" again changes nothing.
     */
    void addError(String errorRequestId) {
        if (values.get(ParameterKeys.Errors) != null && values.get(ParameterKeys.Errors).length() > 0) {
            if (!containsError(errorRequestId)) {
                values.put(ParameterKeys.Errors, String.format("%s,%s", values.get(ParameterKeys.Errors), errorRequestId));
            }
        } else {
            values.put(ParameterKeys.Errors, errorRequestId);
        }
    }

    /**
     * Splits the list on commas and needs an exact, case-sensitive match of one whole item, so "1"
     * is not found in "12,13". Ids must contain no commas for this check to see them as single
     * items.
     */
    private boolean containsError(String offlineRequestId) {
        if (values.get(ParameterKeys.Errors) != null && values.get(ParameterKeys.Errors).length() > 0) {
            String[] errors = values.get(ParameterKeys.Errors).split(",");
            for (String error : errors) {
                if (error.equals(offlineRequestId)) {
                    return true;
                }
            }
        }

        return false;
    }
}
