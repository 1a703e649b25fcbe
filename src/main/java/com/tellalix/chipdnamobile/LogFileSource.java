package com.tellalix.chipdnamobile;

import java.io.File;
import java.util.ArrayList;

/**
 * Access to a log file source
 * To allow the log uploader access to the log files
 * as needed.
 */
interface LogFileSource {
    /**
     * Gives the log uploader the log files and the identity details that go with them.
     */
    File getLogFile();
    ArrayList<String> getFileNames();
    ArrayList<File> getLogFiles();
    String getTerminalId();
    String getAppVersion();
}
