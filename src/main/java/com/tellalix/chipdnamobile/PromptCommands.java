/*
 * Joins three fragments around the fixed key label and option name into one display-text command.
 */
package com.tellalix.chipdnamobile;

/**
 * Builds the Miura card prompts that offer the contactless reader. Each prompt is given as three
 * fragments: the key label goes between the first and second, the option name between the second
 * and third.
 */
class PromptCommands {
    private static final String KEY_LABEL = "Enter";
    private static final String OPTION_NAME = "Contactless";

    /**
     * fragments needs at least three entries, or this throws ArrayIndexOutOfBoundsException; any
     * entries past the third are ignored.
     */
    static MiuraCommand promptFor(String[] fragments) {
        return MiuraCommandFactory.displayText(fragments[0] + KEY_LABEL + fragments[1] + OPTION_NAME + fragments[2], true, false);
    }
}
