/*
 * Timber tree that writes app log lines to rotating text files in one directory through a
 * java.util.logging FileHandler. Each log call takes one lock and looks at the newest .log file's
 * embedded UTC creation stamp. When that file is too old or there is none, it rolls: it renames
 * the previous file to an archive name, tells the RollListener, and creates a fresh file.
 * Otherwise it reopens the newest file for appending. It then formats a single line and hands it
 * to the logger. File names sort by their stamp, so the sorted listing gives the oldest first and
 * the newest last, and the LogFileSource methods read that listing; once close() runs, this class
 * never turns logging back on.
 */
package com.tellalix.chipdnamobile;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.logging.ErrorManager;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

class FileLogger extends Timber.Tree implements LogFileSource {
    /**
     * Tags longer than this are cut to their first 23 characters in getTagName.
     */
    private static final int MAX_TAG_LENGTH = 23;
    /**
     * Index into the stack trace built in getCallerStackElement that must land on the code that
     * called Timber; a different number of frames between that call and this class makes both the
     * tag and the package check in log read the wrong frame.
     */
    private static final int STACK_DEPTH = 6;

    /**
     * The %s receives a UTC yyyyMMddHHmmss stamp, so names compare in time order as plain strings;
     * shouldRollFile relies on the text between '-' and the first '.' being that stamp.
     */
    private static String logFileNameFormat = "ChipDNAMobile-%s.log";
    private File logDir;
    private FileHandler fileHandler;
    /**
     * 3 equals android.util.Log.DEBUG, so VERBOSE (2) messages fail isLoggable by default.
     */
    private int minLevel = 3;
    /**
     * 86400 seconds is one day: a file is rolled once its creation stamp is at least this old.
     */
    private int maxAgeSeconds = 86400;
    /**
     * Upper bound on .log files kept in the directory; createNewHandler deletes the oldest files
     * beyond it.
     */
    private int maxFileCount = 90;
    /**
     * Timestamp for each line, switched to UTC in the constructor; SimpleDateFormat is not
     * thread-safe, and it is only used inside the lock in log.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS", Locale.US);
    private Logger logger = Logger.getLogger("com.tellalix.chipdnamobile");
    /**
     * Guards fileHandler and the check, roll and open sequence shared by log, forceRollover and
     * close.
     */
    private Object lock = new Object();
    /**
     * Read without the lock in isLoggable, hence volatile; log checks it again under the lock so a
     * close that wins the lock stops the write.
     */
    private volatile Boolean enabled = true;
    /**
     * Key/value pairs written as the first line of every new file; the second constructor replaces
     * this map.
     */
    private HashMap<String,String> headers = new HashMap<String, String>();
    private RollListener rollListener;

    FileLogger(File logDir) throws IOException {
        this.logDir = logDir;

        // An already existing directory is accepted as is; only a failed mkdirs is fatal.
        if (!this.logDir.exists() && !this.logDir.mkdirs()) {
            throw new IOException(String.format("Failed to create logging dir: %s", this.logDir.getAbsolutePath()));
        }

        // FileHandler leaves .lck files beside the files it opens; stale ones left by an earlier
        // process are removed before any handler is created here.
        deleteLockFiles();
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // The logger and handlers pass every level, because filtering happens in isLoggable and
        // the message text already carries its own level name.
        this.logger.setLevel(Level.ALL);
    }

    /**
     * The map is stored without copying, so later changes to it appear in headers written at the
     * next roll.
     */
    FileLogger(File logDir, HashMap<String, String> headers) throws IOException {
        this(logDir);
        this.headers = headers;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        synchronized (lock) {
            if (!enabled) {
                return;
            }

            // Only lines whose calling frame is a class in this package are written; messages from
            // other packages routed through Timber are dropped silently.
            StackTraceElement caller = getCallerStackElement();
            if (caller.getClassName().startsWith("com.tellalix.chipdnamobile.")) {

                try {
                    // The roll check runs before every write and there is no timer, so the first
                    // line logged after a file turns maxAgeSeconds old starts a new file.
                    if (shouldRollFile()) {
                        rollFile();
                    } else if (fileHandler == null) {
                        // Reached on the first call after construction when a young enough file
                        // already exists: that file is appended to rather than replaced.
                        fileHandler = openExistingHandler();
                        logger.addHandler(fileHandler);
                    }
                } catch (IOException ex) {
                    // On open failure the message is lost and only logcat hears of it; the next
                    // call tries again.
                    Log.w("TimberFileLogger", "Failed to open log", ex);
                    return;
                }

                // Produces one line such as '<UTC date time,ms> 1 INFO ChipDNAMobile MyClass:
                // text' plus a newline, which the formatter writes unchanged.
                String prefix = String.format(
                        Locale.US,
                        "%s %d %s ChipDNAMobile %s: %s\n",
                        dateFormat.format(new Date()),
                        Thread.currentThread().getId(),
                        priorityName(priority),
                        getTag(caller),
                        message.trim()
                );

                // Level ALL passes the logger's and handler's level checks; the real priority
                // exists only in the text.
                LogRecord record = new LogRecord(Level.ALL, prefix);
                record.setLoggerName(logger.getName());
                logger.log(record);
            }
        }
    }

    /**
     * Consulted by Timber before log: with minLevel 3 a priority of 4 (INFO) passes and 2
     * (VERBOSE) is dropped.
     */
    @Override
    public boolean isLoggable(String tag, int priority) {
        return enabled && priority >= minLevel;
    }

    /**
     * Opens the newest .log file in append mode; log reaches this only after shouldRollFile has
     * found at least one file, so getTerminalId is not null here.
     */
    private FileHandler openExistingHandler() throws IOException {
        if (fileHandler != null) {
            return fileHandler;
        }

        Log.i("TimberFileLogger", "Attempting to open existing log file");

        String id = getTerminalId();
        File logFile = new File(logDir, id);
        FileHandler handler = new FileHandler(logFile.getPath(), true);
        configureHandler(handler);

        return handler;
    }

    /**
     * Creates and opens a file named with the current UTC second, writes the headers line into it,
     * then prunes the oldest files.
     */
    private FileHandler createNewHandler() throws IOException {
        SimpleDateFormat dateformat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        dateformat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String fileName = String.format(logFileNameFormat, dateformat.format(new Date()));
        File logFile = new File(logDir, fileName);

        // createNewFile returns false when the name already exists, for example after two rolls
        // within one second; that reaches log or forceRollover as an IOException.
        if (!logFile.createNewFile()) {
            throw new IOException(String.format("Failed to create file\n%s", logFile.getAbsolutePath()));
        } else {
            Log.i("TimberFileLogger", String.format("Created new log file at: %s", logFile.getAbsolutePath()));
        }

        // Not in append mode, since the file was just created empty.
        FileHandler handler = new FileHandler(logFile.getPath());
        configureHandler(handler);
        writeHeader(handler);

        // Try to delete old files
        int tries = 0;
        // getAppVersion gives the first sorted name, the oldest stamp, and each pass deletes one:
        // with maxFileCount 90 and 92 files, two passes remove the two oldest. Only failed deletes
        // count toward the three tries, so a file that cannot be deleted ends the loop after three
        // attempts.
        while (getFileNames().size() > maxFileCount && tries < 3) {
            String oldVersion = getAppVersion();
            Log.i("TimberFileLogger", String.format("Attempting to delete expired file %s", oldVersion));
            if (!new File(logDir, oldVersion).delete()) {
                Log.w("TimberFileLogger", String.format("Failed to delete old log file %s", oldVersion));
                tries++;
                continue;

            } else {
                Log.i("TimberFileLogger", String.format("Deleted old log file %s", oldVersion));
            }
        }

        return handler;
    }

    /**
     * Close the current log file, archive it and start a new one.
     */
    private void rollFile() throws IOException {
        // The handler is closed and detached before archiveFile renames its file, and removed from
        // the logger so records go only to the new handler.
        if (fileHandler != null) {
            logger.removeHandler(fileHandler);
            fileHandler.close();
            fileHandler = null;
        }

        // At this point the newest file is the one just closed; the listener receives its name
        // from before the rename.
        if (getFileNames().size() > 0) {
            String id = getTerminalId();
            archiveFile(id);

            if (rollListener != null) {
                rollListener.onRolled(id);
            }
        }

        // Runs even when the rename failed, in which case the old file stays beside the new one
        // under its original name.
        fileHandler = createNewHandler();
        logger.addHandler(fileHandler);
    }

    private void archiveFile(String originalFileName) {
        // getLogFiles later finds archived files by '.archived.' in their names.
        String archiveFileName = ChipDnaMobileUtils.insertSubdomain(originalFileName, "archived");

        // A failed rename is only logged; rollFile goes on to create the new file.
        if (!new File(logDir, originalFileName).renameTo(new File(logDir, archiveFileName))) {
            Log.w("TimberFileLogger", "Failed to archive log file: " + originalFileName);
        } else {
            Log.i("TimberFileLogger", "Archived file: " + originalFileName + " to: " + archiveFileName);
        }
    }

    /**
     * Rolls regardless of age, under the same lock as log, so the next logged line goes to the new
     * file; I/O failure is only logged.
     */
    public void forceRollover() {
        try {
            synchronized (lock) {
                rollFile();
            }
        } catch (IOException e) {
            Log.w("TimberFileLogger", "Failed to force log file to roll", e);
        }
    }

    /**
     * Write the header values to the log file. Called when a new log file is created.
     *
     * @param handler The filehandler that is currently being written to.
     */
    private void writeHeader(FileHandler handler) {
        // Nothing is written for a null or empty map.
        if (headers != null && headers.size() > 0) {
            StringBuilder headerBuilder = new StringBuilder("[");

            // HashMap iteration order is unspecified, so the order of pairs in the line may vary.
            for (String key : headers.keySet()) {
                headerBuilder.append(String.format("%s : %s, ", key, headers.get(key)));
            }

            // Removes the trailing ', ' after the last pair: {a=1, b=2} gives '[a : 1, b : 2]'.
            headerBuilder.delete(headerBuilder.lastIndexOf(", "), headerBuilder.length());
            headerBuilder.append("]");

            LogRecord record = new LogRecord(Level.ALL, String.format("%s\n", headerBuilder.toString()));
            // Published straight to the handler rather than through the logger, so it lands only
            // in the new file and ahead of every logged line.
            handler.publish(record);
        }
    }

    @Override
    public ArrayList<String> getFileNames() {
        ArrayList<String> fileNames = new ArrayList<String>();

        String[] nameArray = logDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toUpperCase(Locale.US).endsWith(".LOG");
            }
        });

        if (nameArray != null && nameArray.length > 0) {
            fileNames.addAll(Arrays.asList(nameArray));
        }

        // This sort is what makes the last entry the newest and the first the oldest for
        // getTerminalId and getAppVersion.
        Collections.sort(fileNames);
        return fileNames;
    }

    /**
     * True when there is no .log file, when the newest one is at least maxAgeSeconds old, or when
     * its stamp cannot be parsed.
     */
    private boolean shouldRollFile() {
        if (getFileNames().size() > 0) {
            String currentFileName = getTerminalId();
            // For 'ChipDNAMobile-<14 digits>.log', parts[1] is '<14 digits>.log', and splitting
            // that on '.' keeps just the digits.
            String[] parts = currentFileName.split("-");
            Date current = new Date();

            try {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date fileCreated = format.parse(parts[1].split("\\.")[0]);

                // Milliseconds are truncated to whole seconds: 86,399,999 ms becomes 86,399 and
                // does not roll with the default, while 86,400,000 does.
                if (TimeUnit.SECONDS.convert(current.getTime() - fileCreated.getTime(), TimeUnit.MILLISECONDS) >= maxAgeSeconds) {
                    return true;
                } else {
                    return false;
                }

            } catch (ParseException e) {
                Log.w("TimberFileLogger", "Failed to parse creation log date. creating new log file", e);
                return true;
            }

        } else {
            return true;
        }
    }

    /**
     * Name of the newest .log file, or null when there is none; the open, roll and age checks
     * treat it as the current file.
     */
    @Override
    public String getTerminalId() {
        ArrayList<String> files = getFileNames();

        if (files.size() > 0) {
            return files.get(files.size() - 1);
        } else {
            return null;
        }
    }

    /**
     * Name of the oldest .log file, or null when there is none; createNewHandler deletes this one
     * while over the file limit.
     */
    @Override
    public String getAppVersion() {
        ArrayList<String> files = getFileNames();

        if (files.size() > 0) {
            return files.get(0);
        } else {
            return null;
        }
    }

    /**
     * Full File objects for names containing '.archived.' anywhere, sorted by path through File's
     * natural order.
     */
    @Override
    public ArrayList<File> getLogFiles() {
        ArrayList<File> logFiles = new ArrayList<File>();

        File[] files = logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.contains(".archived.");
            }
        });

        if (files != null && files.length > 0) {
            logFiles.addAll(Arrays.asList(files));
        }

        Collections.sort(logFiles);
        return logFiles;
    }

    private void deleteLockFiles() {
        String[] lockFiles = logDir.list(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                return filename.toUpperCase(Locale.US).endsWith(".LCK");
            }
        });

        if (lockFiles != null && lockFiles.length > 0) {
            Log.i("TimberFileLogger", "Removing old log file locks");

            for (String lockFile : lockFiles) {
                if (!new File(logDir, lockFile).delete()) {
                    Log.w("TimberFileLogger", String.format("Failed to delete lock: %s", lockFile));
                }
            }
        }
    }

    /**
     * The formatter returns the message unchanged, so each record's text, which already ends in a
     * newline, is written as is.
     */
    private void configureHandler(FileHandler handler) {
        handler.setLevel(Level.ALL);
        handler.setFormatter(new Formatter() {
            @Override
            public String format(LogRecord record) {
                return record.getMessage();
            }
        });

        // I/O errors inside the handler go to logcat rather than being thrown to the caller.
        handler.setErrorManager(new LogErrorManager());
    }

    /**
     * Compared against Android Log priorities in isLoggable and read there without the lock.
     */
    public void setMinLevel(int minLevel) {
        this.minLevel = minLevel;
    }

    /**
     * Takes effect at the next age check; the current file is judged by the stamp in its own name.
     */
    public void setMaxAgeSeconds(int maxAgeSeconds) {
        this.maxAgeSeconds = maxAgeSeconds;
    }

    /**
     * Only checked when a new file is created.
     */
    public void setMaxFileCount(int maxFileCount) {
        this.maxFileCount = maxFileCount;
    }

    /**
     * After this, log returns at once; the handler is closed and released along with its open
     * file.
     */
    public void close() {
        synchronized (lock) {
            enabled = false;

            if (fileHandler != null) {
                logger.removeHandler(fileHandler);
                fileHandler.close();
                fileHandler = null;
            }
        }

        Log.i("TimberFileLogger", "Closed");
    }

    /**
     * Returns the log directory, not a single file.
     */
    @Override
    public File getLogFile() {
        return logDir;
    }

    /**
     * Turns FileHandler failures into logcat warnings carrying the error code.
     */
    private class LogErrorManager extends ErrorManager {
        @Override
        public void error(String msg, Exception ex, int code) {
            Log.w("TimberFileLogger", String.format("%d: %s", code, msg), ex);
        }
    }

    /**
     * Matches one or more trailing '$<digits>' groups, as in anonymous class names.
     */
    private final static Pattern CLASS_SUFFIX_PATTERN = Pattern.compile("(\\$\\d+)+$");
    /**
     * 'com.tellalix.chipdnamobile.Reader$1$2' becomes 'Reader'; a named inner class such as
     * 'Reader$Inner' keeps its '$' part, and a 30-character result is cut to 23.
     */
    private String getTagName(StackTraceElement stackTraceElement) {
        String tag = stackTraceElement.getClassName();
        Matcher m = CLASS_SUFFIX_PATTERN.matcher(tag);
        if (m.find()) {
            tag = m.replaceAll("");
        }
        tag = tag.substring(tag.lastIndexOf('.') + 1);

        return tag.length() > MAX_TAG_LENGTH ? tag.substring(0, MAX_TAG_LENGTH) : tag;
    }

    private final String getTag(StackTraceElement caller) {
        return getTagName(caller);
    }

    /**
     * Builds a stack trace here and picks a fixed frame; a trace that is too short throws, and the
     * exception leaves log unwritten.
     */
    private final StackTraceElement getCallerStackElement() {
        StackTraceElement[] stackTrace = new Throwable().getStackTrace();

        if (stackTrace.length <= STACK_DEPTH) {
            throw new IllegalStateException(
                    "Synthetic stacktrace didn't have enough elements: are you using proguard?");
        }

        return stackTrace[STACK_DEPTH];
    }

    /**
     * Receives the pre-archive name of each rolled file.
     */
    interface RollListener {
        void onRolled(String fileName);
    }

    public void setRollListener(RollListener listener) {
        this.rollListener = listener;
    }

    /**
     * ERROR and ASSERT both print as FATAL; VERBOSE and any other value print as UNKNOWN.
     */
    private String priorityName(int priority) {
        switch (priority) {
            case Log.DEBUG:
                return "DEBUG";
            case Log.INFO:
                return "INFO";
            case Log.WARN:
                return "WARN";
            case Log.ASSERT:
            case Log.ERROR:
                return "FATAL";
            default:
                return "UNKNOWN";
        }
    }
}
