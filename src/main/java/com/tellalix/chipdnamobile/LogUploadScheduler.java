package com.tellalix.chipdnamobile;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;

import timber.log.Timber;

/**
 * Manages the uploading of log files.
 * Uploads are carried out on a separate thread.
 *
 * Log file upload requests are added to a queue; a new
 * request replaces any request still waiting in it.
 */
class LogUploadScheduler {
    /**
     * Holds at most one task, so a newer capture range replaces any upload still waiting.
     */
    private LinkedBlockingQueue<Runnable> taskQueue;
    private Thread thread;
    private TmsConfigClient uploader;
    private LogFileSource source;
    private SimpleDateFormat dateFormat;
    private Date captureBegin;
    private Date captureEnd;
    private boolean running;

    LogUploadScheduler(LogFileSource source,
                       TmsConfigClient uploader,
                       ChipDnaMobileProperties properties,
                       Date captureBegin,
                       Date captureEnd) {

        // File names carry UTC timestamps in this form; the zone is set below before any parse.
        this.dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        this.source = source;
        this.uploader = uploader;
        this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        this.taskQueue = new LinkedBlockingQueue<>(1);
        setCaptureDates(captureBegin, captureEnd, properties);
        // A single worker runs the queued uploads one after another for the life of the scheduler.
        this.thread = new Thread(processorTask);
        this.thread.start();
    }

    /**
     * Sets the log file capture dates
     *
     * When both dates are set, an upload task for the range is queued.
     *
     * @param captureBegin log capture begin date
     * @param captureEnd log capture end date
     */
    synchronized void setCaptureDates(Date captureBegin, Date captureEnd, ChipDnaMobileProperties properties) {
        Timber.i("Setting log capture dates to [from:%s to:%s]",
                captureBegin == null ? "" : dateFormat.format(captureBegin),
                captureEnd == null ? "" : dateFormat.format(captureEnd));

        // An upload is queued only when both ends are set; a reversed range is logged but still
        // queued, and then matches no files.
        if (captureBegin != null && captureEnd != null) {
            if (captureBegin.after(captureEnd)) {
                Timber.wtf("LogCaptureBeginUTC is set to a date after LogCaptureEndUTC");
            }

            try {
                // Clear before put so the put into the one-slot queue does not block while an
                // older task waits.
                if (taskQueue.size() > 0) {
                    taskQueue.clear();
                }

                taskQueue.put(new LogUploadTask(captureBegin, captureEnd, properties));
            } catch (InterruptedException e) {
                Timber.w(e, "Failed to added upload log task to queue");
            }
        }

        this.captureBegin = captureBegin;
        this.captureEnd = captureEnd;
    }

    /**
     * Selects the files to upload.
     * Files whose name contains "uploaded" are left out, as are
     * files whose name date lies outside the capture range.
     *
     * @param captureBegin date captureBegin inclusive
     * @param captureEnd   date captureEnd inclusive
     */
    private ArrayList<File> filterFiles(Date captureBegin, Date captureEnd, ArrayList<File> inputFiles) {
        ArrayList<File> filteredFiles = new ArrayList<>();

        if (inputFiles.size() > 0) {
            for (File f : inputFiles) {

                if (f.getName().contains("uploaded")) {
                    continue;
                }

                try {
                    final Date fileDate = parseFileDate(f);

                    // Both ends are inclusive; a name with no date part returns null and is
                    // skipped.
                    if (fileDate != null && fileDate.getTime() >= captureBegin.getTime() && fileDate.getTime() <= captureEnd.getTime()) {
                        filteredFiles.add(f);
                    }
                } catch (ParseException e) {
                    Timber.w(e, "Failed to convert filename %s to date", f.getName());
                }
            }
        }

        return filteredFiles;
    }

    /**
     * Transforms a log message output filename to a Date object.
     *
     * @param file the File to parse
     * @return a Date instance equal to the date portion of the file name.
     * @throws ParseException if the date portion cannot be parsed.
     */
    private Date parseFileDate(File file) throws ParseException {
        // Expects names like prefix-yyyyMMddHHmmss.ext; without a '-' the empty string fails to
        // parse and the file is skipped with a warning.
        String[] split = file.getName().split("\\.");

        String date = "";

        if (split.length > 0) {
            String[] split2 = split[0].split("-");

            if (split2.length > 1) {
                date = split2[1];
            }

            return dateFormat.parse(date);
        }

        return null;
    }

    private Runnable processorTask = new Runnable() {
        @Override
        public void run() {
            // Nothing here sets running to false, and an interrupt only logs, so the loop keeps
            // waiting for tasks.
            running = true;

            while (running) {
                try {
                    Runnable task = taskQueue.take();
                    task.run();
                } catch (InterruptedException e) {
                    Timber.w(e, "Processing thread interrupted while waiting for task");
                }
            }
        }
    };

    private class LogUploadTask implements Runnable {
        ArrayList<File> files = new ArrayList<>();
        private Date captureBegin;
        private Date captureEnd;
        ChipDnaMobileProperties properties;

        LogUploadTask(Date captureBegin, Date captureEnd, ChipDnaMobileProperties properties) {
            this.captureBegin = captureBegin;
            this.captureEnd = captureEnd;
            this.properties = properties;
        }

        @Override
        public void run() {
            // Repeats the caller's check so the task stays harmless if built with a missing date.
            if (this.captureBegin == null || this.captureEnd == null) {
                return;
            }

            Timber.i("Starting log file uploads");
            // 1. Request known log files
            ArrayList<File> logFiles = source.getLogFiles();

            // 2. Filter file list
            files = filterFiles(this.captureBegin, this.captureEnd, logFiles);

            if (files.size() > 0) {
                Timber.i("Found %d log files in date range", files.size());

                // 3. Upload log files
                try {
                    uploader.uploadFiles(properties, files);
                    // 4. Complete upload process
                    for (File f : files) {
                        // Rename file so subsequent log uploads don't include
                        // logs which have already been uploaded
                        String newName = ChipDnaMobileUtils.insertSubdomain(f.getName(), "uploaded");

                        // Files are renamed only after the whole batch uploads, so a failed upload
                        // leaves them all to be tried again.
                        if (!f.renameTo(new File(f.getParentFile(), newName))) {
                            Timber.w("Failed to mark log file (%s) as uploaded", f.getName());
                        } else {
                            Timber.i("Log file (%s) completed upload process", f.getName());
                        }
                    }
                } catch (TmsUpdateException e) {
                    Timber.w(e, "Failed to upload log files.");
                }
            } else {
                Timber.i("No log files found within date range");
            }
        }
    }

    Date getCaptureBegin() {
        return captureBegin;
    }

    Date getCaptureEnd() {
        return captureEnd;
    }
}
