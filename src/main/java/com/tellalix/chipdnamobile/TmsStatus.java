package com.tellalix.chipdnamobile;

/**
 * Holds information about TMS configuration updates (all as strings).
 */

public class TmsStatus {

    /**
     * This gives the format that the date-time strings use.
     */
    private String dateTimeFormat;
    private String lastConfigUpdateDateTime;
    /**
     * This is a string and may not be numeric.
     */
    private String daysUntilConfigUpdateRequired;
    private String requiredConfigUpdateDateTime;

    /**
     *  Returns the format that the date is saved in.
     *
     * @return The Tms Date format
     */
    public String getDateTimeFormat() {
        return dateTimeFormat;
    }

    /**
     *  Sets the format that the date is saved in.
     *
     * @param tmsDate The Tms Date format
     */
    void setDateTimeFormat (String tmsDate) {
        dateTimeFormat = tmsDate;
    }

    /**
     * Gets the last configuration update date
     *
     * @return The last configuration update date time
     */
    public String getLastConfigUpdateDateTime ()
    {
        return lastConfigUpdateDateTime;
    }

    /**
     * Sets the last configuration update date
     *
     * @param last The last configuration update time
     */
    void setLastConfigUpdateDateTime(String last)
    {
        lastConfigUpdateDateTime = last;
    }

    /**
     * Gets the number of days until a configuration update is required
     *
     * @return The days until a configuration update is required
     */
    public String getDaysUntilConfigUpdateRequired()
    {
        return daysUntilConfigUpdateRequired;
    }

    /**
     * Sets the number of days until a configuration update is required
     *
     * @param days The days until a configuration update is required
     */
    void setDaysUntilConfigUpdateRequired (String days)
    {
        daysUntilConfigUpdateRequired = days;
    }

    /**
     * Gets the next required update date time of the TMS object
     *
     * @return The TMS date time
     */
    public String getRequiredConfigUpdateDateTime ()
    {
        return requiredConfigUpdateDateTime;
    }

    /**
     * Sets the next required update date time of the TMS object
     *
     * @param required The TMS date time
     */
    void setRequiredConfigUpdateDateTime (String required)
    {
        requiredConfigUpdateDateTime =  required;
    }
}
