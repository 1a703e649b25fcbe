package com.tellalix.chipdnamobile;

/**
 *  An object holding the status and credentials of a terminal.
 */
public class TerminalStatus {

    private boolean enabled;

    private String terminalId;
    private String transactionKey;
    private String apiKey;
    private String webMisUserName;
    /**
     * This stores a plaintext password, so avoid logging it or adding it to any string output.
     */
    private String webMisPassword;


    /**
     * Determines if the terminal is enabled
     * @return True if the terminal is enabled otherwise False
     */
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Gets the Terminal ID
     * @return The Terminal ID
     */
    public String getTerminalId() {
        return terminalId;
    }

    /**
     * Gets the Transaction key associated with this terminal
     * @return The Transaction key associated with this terminal
     */
    public String getTransactionKey() {
        return transactionKey;
    }

    /**
     * Gets the Webmis APIKey associated with this terminal
     * @return The Webmis APIKey associated with this terminal
     */
    public String getApiKey() {
        return apiKey;
    }

    /**
     * Gets the Webmis username associated with this terminal
     * @return The Webmis username associated with this terminal
     */
    public String getWebMisUserName() {
        return webMisUserName;
    }

    /**
     * Gets the Webmis password associated with this terminal
     * @return The Webmis password associated with this terminal
     */
    public String getWebMisPassword() {
        return webMisPassword;
    }

    void setEnabled(boolean enabled) { this.enabled = enabled; }

    void setTerminalId(String terminalId) { this.terminalId = terminalId; }

    void setTransactionKey(String transactionKey) { this.transactionKey = transactionKey; }

    void setApiKey(String apiKey) { this.apiKey = apiKey; }

    void setWebMisUserName(String webMisUserName) { this.webMisUserName = webMisUserName; }

    void setWebMisPassword(String webMisPassword) { this.webMisPassword = webMisPassword; }

}
