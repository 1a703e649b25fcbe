package com.tellalix.chipdnamobile;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Collection of merchant account data.
 * Stores zero or more merchant accounts.
 */
class MerchantAccountList {
    /**
     * Reloading replaces this list, so a failed load leaves it empty or partial.
     */
    ArrayList<MerchantAccount> accounts = new ArrayList<>();

    /**
     * Loads merchant account information from an XML string
     * @param xml
     * @return true if account list loaded successfully
     */
    boolean loadFromXml(final String xml) {
        try {
            // Starts fresh so accounts from an earlier load do not pile up.
            accounts = new ArrayList<>();

            final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            final XmlPullParser parser = factory.newPullParser();
            parser.setInput(new StringReader(xml));

            int event = parser.getEventType();

            while (event != XmlPullParser.END_DOCUMENT)
            {
                if (event == XmlPullParser.START_TAG) {
                    final String name = parser.getName();

                    if (name.equalsIgnoreCase("MerchantAccount")) {
                        final MerchantAccount account = new MerchantAccount();

                        // One malformed account fails the whole load.
                        if (!account.parse(parser)) {
                            return false;
                        }

                        accounts.add(account);
                    }
                }

                event = parser.next();
            }

            return true;
        } catch (XmlPullParserException | IOException e) {
            return false;
        }
    }

    /**
     * Parses an XML string and attempts to create a new MerchantAccountList
     * from the parsed data.
     * @param data
     * @return
     */
    static MerchantAccountList parse(String data) {
        MerchantAccountList list = new MerchantAccountList();

        if (list.loadFromXml(data)) {
            return list;
        }

        return null;
    }

    /***
     * Merchant Account Selections:
     * If only one account is available, use it.
     * If multiple accounts are available, use the following rules:
     *
     * 1. Select by payment method.
     * 2. Select by supported currency.
     * 3. If no account can be selected then return the first account.
     */


    /**
     * Finds a merchant account supporting a payment method.
     * Only returns the first account supporting the payment method.
     *
     * @param method
     * @return
     */
    MerchantAccount findAccountByMethod(final PaymentMethod method, final Currency currency) {
        // Returns the first account, in list order, that supports the method and, when a currency
        // is given, that currency.
        for (MerchantAccount account : accounts) {
            if (account.supportsPaymentMethod(method)) {
                if (currency == null || account.supportsCurrency(currency)) {
                    return account;
                }
            }
        }

        return null;
    }

    /**
     * Finds an account supporting a card scheme name
     *
     * @param name
     * @return
     */
    MerchantAccount findAccountByName(final String name) {
        for (MerchantAccount account : accounts) {
            if (account.supportsCardScheme(name)) {
                return account;
            }
        }

        return null;
    }

    /**
     * Finds an account which supports a Card BIN code.
     *
     * @param panNumber
     * @return
     */
    MerchantAccount findAccountByBin(final String panNumber) {
        for (MerchantAccount account : accounts) {
            // Needs a PAN of at least six characters, or substring throws.
            final String binNumber = panNumber.substring(0, 6);

            if (account.supportsCardSchemeCode(binNumber)) {
                return account;
            }
        }

        return null;
    }

    /**
     * Finds an account supporting the a card scheme.
     *
     * @param scheme
     * @return
     */
    MerchantAccount findAccountByScheme(final CardSchemeID scheme) {
        for (MerchantAccount account : accounts) {
            if (account.hasCardScheme(scheme)) {
                return account;
            }
        }

        return null;
    }

    /**
     * Finds the first account supporting either a card scheme
     * or a BIN code.
     *
     * @param name
     * @param binNumber
     * @return
     */
    MerchantAccount findAccountByKeys(final String name, final String binNumber, final Currency currency) {
        MerchantAccount account = null;

        // A later scheme or BIN match overwrites an earlier one until an account that also fits
        // the currency is found; with none, the last match is returned even if its currency does
        // not fit.
        for (MerchantAccount a : accounts) {
            if (a.supportsCardScheme(name) || a.supportsCardSchemeCode(binNumber)) {
                account = a;
            }

            // A null currency accepts the first match.
            if (account != null && ((currency != null && account.supportsCurrency(currency)) || (currency == null))) {
                break;
            }
        }

        return account;
    }

    /**
     * Selects the account to use for a payment.
     *
     * @param cardSchemeName
     * @param panNumber
     * @param method
     * @return
     */
    MerchantAccount selectAccount(final String cardSchemeName, final String panNumber, final PaymentMethod method, Currency currency)
    {
        // Returns null on an empty account list, since there is no first element to fall back to.
        MerchantAccount account = null;

        // A single account is always used.
        if (accounts.size() == 1) {
            return accounts.get(0);
        }

        // The loop body does not use the loop variable, so each pass repeats the same search and
        // gives the same result.
        for (MerchantAccount a : accounts) {
            if (method == PaymentMethod.Card) {
                // For card payments panNumber is passed as the BIN argument.
                account = findAccountByKeys(cardSchemeName, panNumber, currency);
            } else {
                account = findAccountByMethod(method, currency);
            }

            if (account != null && ((currency != null && account.supportsCurrency(currency)) || (currency == null))) {
                break;
            }
        }

        // Any account that fails the currency check but is not null is still kept.
        if (account == null && !accounts.isEmpty()) {
            // Fall back to the first account.
            account = accounts.get(0);
        }

        return account;
    }

    /**
     * Gets a card scheme from an account
     * if available.
     *
     * @param scheme
     * @return
     */
    MerchantCardScheme getCardScheme(final CardSchemeID scheme) {

        for (MerchantAccount account : accounts) {
            if (account.hasCardScheme(scheme)) {
                return account.findCardScheme(scheme);
            }
        }

        return null;
    }

    public HashMap<PaymentMethod, ArrayList<Currency>> getCurrenciesByMethod() {
        HashMap<PaymentMethod, ArrayList<Currency>> currencyMap = new HashMap<>();
        currencyMap.put(PaymentMethod.Card, new ArrayList<Currency>());
        currencyMap.put(PaymentMethod.Cash, new ArrayList<Currency>());
        currencyMap.put(PaymentMethod.Cheque, new ArrayList<Currency>());

        // With no accounts, every method still maps to an empty list.
        if (accounts == null || accounts.size() <= 0) {
            return currencyMap;
        }

        // Each payment method takes an account's currencies at most once
        boolean cashAdded;
        boolean cardAdded;
        boolean chequeAdded;

        for (MerchantAccount account : accounts) {
            cashAdded = false;
            cardAdded = false;
            chequeAdded = false;

            // Accounts with no currencies or no card schemes add nothing.
            if (account.currencies == null || account.currencies.size() <= 0) {
                continue;
            }

            if (account.cardSchemes == null || account.cardSchemes.size() <= 0) {
                continue;
            }

            // Every scheme other than Cash or Cheque counts toward Card.
            for (int i = 0; i < account.cardSchemes.size(); i++) {
                if (account.cardSchemes.get(i).getCardScheme() == CardSchemeID.Cash) {
                    if (!cashAdded) {
                        HashSet<Currency> cashCurrencies = addCurrencies(PaymentMethod.Cash, account, new HashSet<>(currencyMap.get(PaymentMethod.Cash)));
                        currencyMap.put(PaymentMethod.Cash, new ArrayList<>(cashCurrencies));
                        cashAdded = true;
                    }
                } else if (account.cardSchemes.get(i).getCardScheme() == CardSchemeID.Cheque) {
                    if (!chequeAdded) {
                        HashSet<Currency> chequeCurrencies = addCurrencies(PaymentMethod.Cheque, account, new HashSet<>(currencyMap.get(PaymentMethod.Cheque)));
                        currencyMap.put(PaymentMethod.Cheque, new ArrayList<>(chequeCurrencies));
                        chequeAdded = true;
                    }
                } else {
                    if (!cardAdded) {
                        HashSet<Currency> chequeCurrencies = addCurrencies(PaymentMethod.Card, account, new HashSet<>(currencyMap.get(PaymentMethod.Card)));
                        currencyMap.put(PaymentMethod.Card, new ArrayList<>(chequeCurrencies));
                        cardAdded = true;
                    }
                }
            }
        }

        return currencyMap;
    }

    /**
     * Adds to defaultSet in place, so the set returned is the one passed in.
     */
    private HashSet<Currency> addCurrencies(PaymentMethod method, MerchantAccount account, HashSet<Currency> defaultSet) {
        HashSet<Currency> newSet = defaultSet;

        for (Currency currency : account.currencies) {
            if (!defaultSet.contains(currency)) {
                defaultSet.add(currency);
            }
        }

        return newSet;
    }
}
