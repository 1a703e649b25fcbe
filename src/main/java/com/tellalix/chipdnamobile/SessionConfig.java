/*
 * Keeps terminal-management settings and timestamps for the session, loaded from the
 * "tms_properties" group of PropertyStore into one shared instance by init(). Callers take a
 * working copy with copyInstance(), which throws until init() has run, change it through the
 * setters and mark methods, then call save() to copy every field back onto the shared instance and
 * write them all to the store in one transaction. The due checks compare stored millisecond
 * timestamps with the current time against intervals given in days or minutes. buildStatus()
 * reports the last and next configuration dates, and reset() drops the shared instance so
 * copyInstance() fails again until the next init().
 */
package com.tellalix.chipdnamobile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

class SessionConfig {

    /**
     * Pattern used for the dates in buildStatus(), and the default pattern for the log-capture
     * times when no format is stored or sent.
     */
    static final String DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * Guarded by the class lock in the static methods; null before init() and after reset().
     */
    private static SessionConfig instance;

    /**
     * Builds a fresh instance from the store, so unsaved changes on earlier copies are not carried
     * over. Copies already handed out keep their own values.
     */
    static synchronized void init() {
        instance = new SessionConfig();
    }

    static synchronized boolean isInitialised() {
        return instance != null;
    }

    /**
     * The copy is independent of the shared instance, so changes stay local until save(). Copying
     * field by field is enough because every field is a primitive or an immutable String.
     */
    static synchronized SessionConfig copyInstance() {
        if (!isInitialised()) {
            throw new ChipDnaMobileInitialisationException("ChipDnaMobile hasn't been initialised");
        }
        return new SessionConfig(instance);
    }

    static synchronized void reset() {
        instance = null;
    }

    /**
     * Milliseconds from Date.getTime(). The default 0 makes the elapsed-time checks count the
     * update as overdue.
     */
    private long lastSuccessfulConfigUpdateTime;
    /**
     * Defaults to true, so a first run with an empty store counts as needing a full update.
     */
    private boolean requireFullConfigUpdate;
    private String lastConfigUpdateUtc;
    /**
     * The default 0 gives a zero threshold, so the elapsed-time checks pass as soon as any time
     * has passed since the last update.
     */
    private int maximumDaysBetweenConfigUpdates;
    /**
     * Holds a library version string rather than a flag. isApplicationUpdateRequired compares it
     * with the running version, so the requirement lapses once the version changes.
     */
    private String applicationUpdateRequired;
    private boolean configUpdateRequired;
    /**
     * Defaults to 60 minutes when nothing is stored.
     */
    private int minimumMinutesBetweenStatusChecks;
    private long lastSuccessfulStatusUpdateTime;
    private long lastAttemptedStatusUpdateTime;

    private boolean terminalState;

    /**
     * Version recorded by markConfigUpdated(). A null or different value makes the update due in
     * both due checks.
     */
    private String lastVersionConfigUpdatePerformed;

    private String logCaptureBeginUtc;
    /**
     * Pattern used to parse logCaptureBeginUtc in getLogCaptureBeginUtc().
     */
    private String logCaptureBeginUtcFormat;
    private String logCaptureEndUtc;
    private String logCaptureEndUtcFormat;

    /**
     * Each property falls back to the default given here when its key is absent from the store.
     */
    private SessionConfig() {
        PropertyStore store = PropertyStore.getInstance();

        lastSuccessfulConfigUpdateTime = store.getLongProperty("tms_properties",
                "lastSuccessfulConfigUpdateTime", 0);
        requireFullConfigUpdate = store.getBooleanProperty("tms_properties",
                "requireFullConfigUpdate", true);
        lastConfigUpdateUtc = store.getStringProperty("tms_properties", "lastConfigUpdateUtc", null);
        maximumDaysBetweenConfigUpdates = store.getIntProperty("tms_properties",
                "maximumDaysBetweenConfigUpdates", 0);
        applicationUpdateRequired = store.getStringProperty("tms_properties",
                "applicationUpdateRequired", null);
        configUpdateRequired = store.getBooleanProperty("tms_properties",
                "configUpdateRequired", false);
        minimumMinutesBetweenStatusChecks = store.getIntProperty("tms_properties",
                "minimumMinutesBetweenStatusChecks", 60);
        lastSuccessfulStatusUpdateTime = store.getLongProperty("tms_properties",
                "lastSuccessfulStatusUpdateTime", 0);
        lastAttemptedStatusUpdateTime = store.getLongProperty("tms_properties",
                "lastAttemptedStatusUpdateTime", 0);

        terminalState = store.getBooleanProperty("tms_properties", "terminalState", false);
        lastVersionConfigUpdatePerformed = store.getStringProperty("tms_properties",
                "lastVersionConfigUpdatePerformed", null);

        logCaptureBeginUtc = store.getStringProperty("tms_properties", "logCaptureBeginUtc", null);
        logCaptureBeginUtcFormat = store.getStringProperty("tms_properties", "logCaptureBeginUtcFormat", DATE_FORMAT);
        logCaptureEndUtc = store.getStringProperty("tms_properties", "logCaptureEndUtc", null);
        logCaptureEndUtcFormat = store.getStringProperty("tms_properties", "logCaptureEndUtcFormat", DATE_FORMAT);
    }

    private SessionConfig(SessionConfig instance) {
        copyFields(instance, this);
    }

    private static void copyFields(SessionConfig src, SessionConfig dest) {
        dest.lastSuccessfulConfigUpdateTime = src.lastSuccessfulConfigUpdateTime;
        dest.requireFullConfigUpdate = src.requireFullConfigUpdate;
        dest.lastConfigUpdateUtc = src.lastConfigUpdateUtc;
        dest.maximumDaysBetweenConfigUpdates = src.maximumDaysBetweenConfigUpdates;
        dest.applicationUpdateRequired = src.applicationUpdateRequired;
        dest.configUpdateRequired = src.configUpdateRequired;
        dest.minimumMinutesBetweenStatusChecks = src.minimumMinutesBetweenStatusChecks;
        dest.lastSuccessfulStatusUpdateTime = src.lastSuccessfulStatusUpdateTime;
        dest.lastAttemptedStatusUpdateTime = src.lastAttemptedStatusUpdateTime;

        dest.terminalState = src.terminalState;
        dest.lastVersionConfigUpdatePerformed = src.lastVersionConfigUpdatePerformed;

        dest.logCaptureBeginUtc = src.logCaptureBeginUtc;
        dest.logCaptureBeginUtcFormat = src.logCaptureBeginUtcFormat;
        dest.logCaptureEndUtc = src.logCaptureEndUtc;
        dest.logCaptureEndUtcFormat = src.logCaptureEndUtcFormat;
    }

    /**
     * Requires init() to have run, because the fields are first copied onto the shared instance.
     * Only then are they persisted, and all of them are written inside one store transaction.
     */
    void save() throws ChipDnaMobileException {
        copyFields(this, instance);

        PropertyStore store = PropertyStore.getInstance();
        store.beginTransaction();

        store.setLongProperty("tms_properties",
                "lastSuccessfulConfigUpdateTime", lastSuccessfulConfigUpdateTime);
        store.setBooleanProperty("tms_properties",
                "requireFullConfigUpdate", requireFullConfigUpdate);
        store.setStringProperty("tms_properties", "lastConfigUpdateUtc", lastConfigUpdateUtc);
        store.setIntProperty("tms_properties",
                "maximumDaysBetweenConfigUpdates", maximumDaysBetweenConfigUpdates);
        store.setStringProperty("tms_properties",
                "applicationUpdateRequired", applicationUpdateRequired);
        store.setBooleanProperty("tms_properties",
                "configUpdateRequired", configUpdateRequired);
        store.setIntProperty("tms_properties",
                "minimumMinutesBetweenStatusChecks", minimumMinutesBetweenStatusChecks);
        store.setLongProperty("tms_properties",
                "lastSuccessfulStatusUpdateTime", lastSuccessfulStatusUpdateTime);
        store.setLongProperty("tms_properties",
                "lastAttemptedStatusUpdateTime", lastAttemptedStatusUpdateTime);

        store.setBooleanProperty("tms_properties", "terminalState", terminalState);
        store.setStringProperty("tms_properties",
                "lastVersionConfigUpdatePerformed", lastVersionConfigUpdatePerformed);
        store.setStringProperty("tms_properties", "logCaptureBeginUtc", logCaptureBeginUtc);
        store.setStringProperty("tms_properties", "logCaptureBeginUtcFormat", logCaptureBeginUtcFormat);
        store.setStringProperty("tms_properties", "logCaptureEndUtc", logCaptureEndUtc);
        store.setStringProperty("tms_properties", "logCaptureEndUtcFormat", logCaptureEndUtcFormat);

        store.setTransactionSuccessful();
        store.endTransaction();
    }

    void markFullConfigUpdateRequired() {
        requireFullConfigUpdate = true;
    }

    /**
     * Clears both update flags, stamps the current time and records the running version, so every
     * condition in isConfigUpdateDue turns false. lastConfigUpdateUtc is left as it is; it is set
     * separately through setLastConfigUpdateUtc.
     */
    void markConfigUpdated() {
        requireFullConfigUpdate = false;
        lastSuccessfulConfigUpdateTime = new Date().getTime();
        configUpdateRequired = false;
        lastVersionConfigUpdatePerformed = ChipDnaMobileProperties.getVersion();
    }

    /**
     * Same tests as isConfigUpdateDue, but the elapsed-time threshold is 95% of the maximum
     * interval. With 30 days that is 30 × 86,400,000 × 0.95 = 2,462,400,000 ms, or 28.5 days.
     */
    boolean isConfigUpdateDueSoon() {
        if (requireFullConfigUpdate || configUpdateRequired) {
            return true;
        }

        // lastVersionConfigUpdatePerformed is null until the first markConfigUpdated(), and
        // equals(null) is false, so the update stays due until then.
        if(!ChipDnaMobileProperties.getVersion().equals(lastVersionConfigUpdatePerformed)) {
            return true;
        }

        long now = new Date().getTime();
        return now - lastSuccessfulConfigUpdateTime > (maximumDaysBetweenConfigUpdates * 86400000L * 0.95);
    }

    boolean isConfigUpdateDue() {
        if (requireFullConfigUpdate || configUpdateRequired) {
            return true;
        }

        if(!ChipDnaMobileProperties.getVersion().equals(lastVersionConfigUpdatePerformed)) {
            return true;
        }

        long now = new Date().getTime();
        // The int is widened to long before the multiplication, so large day counts do not
        // overflow. For example, 7 days gives 604,800,000 ms.
        return now - lastSuccessfulConfigUpdateTime > (maximumDaysBetweenConfigUpdates * 86400000L);
    }

    /**
     * The argument scales the maximum interval rather than counting days. For example, 0.5 with a
     * 10-day maximum gives a 432,000,000 ms (5-day) threshold. The flags and the version are not
     * checked here.
     */
    boolean isLastUpdateOlderThan(double days) {
        long now = new Date().getTime();
        return now - lastSuccessfulConfigUpdateTime > (days * (maximumDaysBetweenConfigUpdates * 86400000L));
    }

    boolean isRequireFullConfigUpdate() {
        return requireFullConfigUpdate;
    }

    String getLastConfigUpdateUtc() {
        return lastConfigUpdateUtc;
    }

    void setLastConfigUpdateUtc(String lastConfigUpdateUtc) {
        this.lastConfigUpdateUtc = lastConfigUpdateUtc;
    }

    /**
     * Any integer is accepted here, including 0 or negative values. Only non-numeric text is
     * rejected.
     */
    void setMaximumDaysBetweenConfigUpdates(String days) throws ConfigurationException {
        try {
            maximumDaysBetweenConfigUpdates = Integer.parseInt(days);
        } catch (NumberFormatException ex) {
            throw new ConfigurationException(ConfigurationErrorCode.MaximumDaysBetweenConfigurationUpdatesFormatError);
        }
    }

    /**
     * Only "" or a single character is allowed. "0" records the running version as needing an
     * update; any other single character, or "", clears it.
     */
    void setApplicationUpdateRequired(String value) throws ConfigurationException {
        if (value.length() > 1) {
            throw new ConfigurationException(ConfigurationErrorCode.ApplicationStateFormatError);
        }

        if (value.length() == 1 && value.charAt(0) == '0') {
            applicationUpdateRequired = ChipDnaMobileProperties.getVersion();
        } else {
            applicationUpdateRequired = null;
        }
    }

    boolean isApplicationUpdateRequired() {
        return applicationUpdateRequired != null && applicationUpdateRequired.equals(ChipDnaMobileProperties.getVersion());
    }

    /**
     * Any non-empty value, even "0", sets the flag. Only the empty string clears it.
     */
    void setConfigUpdateRequired(String configUpdateRequired) {
        if (configUpdateRequired.length() > 0) {
            this.configUpdateRequired = true;
        } else {
            this.configUpdateRequired = false;
        }
    }

    /**
     * Non-numeric text and zero are both rejected with the same error code. Negative values are
     * accepted.
     */
    void setMinimumMinutesBetweenStatusChecks(String minutes) throws ConfigurationException {
        int newValue;
        try {
            newValue = Integer.parseInt(minutes);
        } catch (NumberFormatException e) {
            throw new ConfigurationException(ConfigurationErrorCode.MinimumMinutesBetweenStatusUpdatesFormatError);
        }

        if (newValue == 0) {
            throw new ConfigurationException(ConfigurationErrorCode.MinimumMinutesBetweenStatusUpdatesFormatError);
        }

        minimumMinutesBetweenStatusChecks = newValue;
    }

    /**
     * Attempts are spaced at 1.5 times the interval. With the default 60 minutes that is 5,400,000
     * ms, or 90 minutes, since the last attempt.
     */
    boolean isStatusUpdateAttemptDue() {
        long now = new Date().getTime();
        return (now - lastAttemptedStatusUpdateTime) > (minimumMinutesBetweenStatusChecks * 60000L * 1.5);
    }

    boolean isStatusUpdateDue() {
        long now = new Date().getTime();
        // With 60 minutes the threshold is 3,600,000 ms since the last success.
        return (now - lastSuccessfulStatusUpdateTime) > minimumMinutesBetweenStatusChecks * 60000L;
    }

    void markStatusUpdateAttempted() {
        lastAttemptedStatusUpdateTime = new Date().getTime();
    }

    void markStatusUpdateSucceeded() {
        // A success also counts as an attempt, so both clocks restart together.
        lastSuccessfulStatusUpdateTime = lastAttemptedStatusUpdateTime = new Date().getTime();
    }

    /**
     * Expects exactly five characters with '|' at positions 1 and 3. The state is false if any of
     * positions 0, 2 or 4 is '0', otherwise true. So "1|1|1" gives true, "1|0|1" gives false, and
     * "a|b|c" gives true.
     */
    void setTerminalStateFromString(String value) throws ConfigurationException {
        if (value.length() != 5) {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalStateFormatError);
        }

        if (value.charAt(1) != '|' || value.charAt(3) != '|') {
            throw new ConfigurationException(ConfigurationErrorCode.TerminalStateFormatError);
        }

        if (value.charAt(0) == '0' || value.charAt(2) == '0' || value.charAt(4) == '0') {
            terminalState = false;
        } else {
            terminalState = true;
        }
    }

    void setTerminalState(boolean state) {
        terminalState = state;
    }

    boolean isTerminalState() {
        return terminalState;
    }

    int getDaysUntilConfigUpdate() {
        if (requireFullConfigUpdate || configUpdateRequired) {
            return 0;
        } else {
            long now = new Date().getTime();
            long nextConfigUpdate = getNextConfigUpdateDate().getTime();
            long difference = Math.abs(nextConfigUpdate - now);
            // difference / 86400000 is integer division, so the day count is truncated before
            // Math.round sees it. For example, 36 hours (129,600,000 ms) gives 1.
            return Math.round(difference / 86400000);
        }
    }

    /**
     * Returns now when there is no last update, when an update is flagged, or when the stored text
     * cannot be parsed. A computed date that is already past is also replaced by now, so the
     * result is never earlier than the call.
     */
    Date getNextConfigUpdateDate() {
        Date now = new Date();

        if (lastConfigUpdateUtc == null || requireFullConfigUpdate || configUpdateRequired) {
            return now;
        }

        // No time zone is set, so the stored text is read in the device's default zone, unlike the
        // log-capture getters, which read UTC.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        Date configUpdateDate;
        try {
            configUpdateDate = format.parse(lastConfigUpdateUtc);
        } catch (ParseException e) {
            return now;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(configUpdateDate);
        // Calendar is lenient by default, so overflowing the day of year rolls into the next year.
        // For example, day 360 + 10 = 370 becomes day 5 of the following non-leap year.
        calendar.set(Calendar.DAY_OF_YEAR, calendar.get(Calendar.DAY_OF_YEAR) + maximumDaysBetweenConfigUpdates);
        Date nextConfigUpdate = calendar.getTime();

        if (nextConfigUpdate.before(now)) {
            return now;
        } else {
            return calendar.getTime();
        }
    }

    /**
     * The day count and the required date both come from getNextConfigUpdateDate().
     * lastConfigUpdateUtc is passed through unchanged and may be null.
     */
    TmsStatus buildStatus() {
        TmsStatus status = new TmsStatus();
        status.setDateTimeFormat(DATE_FORMAT);
        status.setDaysUntilConfigUpdateRequired(String.valueOf(getDaysUntilConfigUpdate()));
        status.setLastConfigUpdateDateTime(lastConfigUpdateUtc);
        status.setRequiredConfigUpdateDateTime(new SimpleDateFormat(DATE_FORMAT, Locale.US).format(getNextConfigUpdateDate()));
        return status;
    }

    void setLogCaptureBeginUtc(String logCaptureBeginUtc) {
        this.logCaptureBeginUtc = logCaptureBeginUtc;
    }

    void setLogCaptureBeginUtcFormat(String logCaptureBeginUtcFormat) {
        this.logCaptureBeginUtcFormat = logCaptureBeginUtcFormat;
    }

    /**
     * Parses the stored text as UTC with the stored pattern. Null, empty or unparseable text gives
     * null; the parse failure is logged.
     */
    Date getLogCaptureBeginUtc() {
        if(logCaptureBeginUtc != null && logCaptureBeginUtc.length() > 0) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(logCaptureBeginUtcFormat, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(logCaptureBeginUtc);
            } catch (ParseException ex) {
                Timber.w(ex, "Failed to parse LogCatpureBeingUtc");
                return null;
            }
        } else {
            return null;
        }
    }

    void setLogCaptureEndUtc(String logCaptureEndUtc) {
        this.logCaptureEndUtc = logCaptureEndUtc;
    }

    void setLogCaptureEndUtcFormat(String logCaptureEndUtcFormat) {
        this.logCaptureEndUtcFormat = logCaptureEndUtcFormat;
    }

    /**
     * Mirrors getLogCaptureBeginUtc() for the end time, using its own stored pattern.
     */
    Date getLogCaptureEndUtc() {
        if(logCaptureEndUtc != null && logCaptureEndUtc.length() > 0) {
            try {
                SimpleDateFormat format = new SimpleDateFormat(logCaptureEndUtcFormat, Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(logCaptureEndUtc);
            } catch (ParseException ex) {
                Timber.w(ex, "Failed to parse LogCaptureEndUtc");
                return null;
            }
        } else {
            return null;
        }
    }
}
