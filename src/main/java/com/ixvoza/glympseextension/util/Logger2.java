/*
 * Static logger that writes each message to logcat and, when a log file path is set, appends it to
 * that file. Once the file grows past maxFileSizeMb, it is trimmed to its last maxLines lines.
 * Every public level method ends in the synchronized print, which formats the text and drops it
 * unless logging is enabled and the level reaches minLevel. print then splits the text into pieces
 * of at most 2000 characters and passes the same pieces to printLines and writeToFile.
 * buildCallerTag names the first stack frame outside this class on each line. Two
 * uncaught-exception handlers are defined; both log the throwable as FATAL EXCEPTION, then one
 * exits and the other delegates to the previous default handler.
 */
package com.ixvoza.glympseextension.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class Logger2 {

    /**
     * enabled gates all output, and is checked before any formatting is done.
     */
    private static boolean enabled = false;
    private static String tag = null;
    private static boolean debugBanner;

    /**
     * At -1 every Android level passes, since the Log constants start at VERBOSE = 2.
     */
    private static int minLevel = -1;

    private static String logFilePath = null;
    /**
     * The file size is compared in whole megabytes by integer division, so with 5 trimming starts
     * only once the file reaches 6 MB.
     */
    private static long maxFileSizeMb = 5;
    private static long maxLines = 500;

    /**
     * Captured once when the class loads, so loggingHandler chains to whatever handler was the
     * default at that moment.
     */
    final private static Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

    final private static Thread.UncaughtExceptionHandler exitHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread aThread, Throwable aThrowable) {
            logException(aThrowable, "FATAL EXCEPTION");
            // Exits with code 10 without passing the throwable to the default handler.
            System.exit(10);
        }
    };

    final private static Thread.UncaughtExceptionHandler loggingHandler = new Thread.UncaughtExceptionHandler() {
        @Override
        public void uncaughtException(Thread aThread, Throwable aThrowable) {
            logException(aThrowable, "FATAL EXCEPTION");
            if (defaultHandler != null) {
                defaultHandler.uncaughtException(aThread, aThrowable);
            }
        }
    };

    private Logger2() {
    }

    private static String formatTime(long time) {
        return new SimpleDateFormat("MM-dd HH:mm:ss.SSS").format(new Date(time));
    }

    /**
     * synchronized keeps the pieces of one message together, and stops two writers from opening or
     * trimming the file at the same time.
     */
    private static synchronized void print(int logLevel, String format, Object... args) {
        if (isEnabled()) {
            // With no arguments the text is used verbatim, so a "%" in it is not read as a format
            // pattern.
            String msg = args == null || args.length < 1 ? format : String.format(format, args);
            if (logLevel >= minLevel) {
                String[] msgs = splitMessage(msg);
                printLines(logLevel, msgs);
                writeToFile(logLevel, msgs);
            }
        }
    }

    private static void printLines(int logLevel, String[] msgs) {
        for (String msg2 : msgs) {
            if (TextUtils.isEmpty(msg2)) {
                // A blank piece is printed as a single space, not as an empty string.
                Log.println(logLevel, buildCallerTag(), " ");
            } else {
                Log.println(logLevel, buildCallerTag(), msg2);
            }
        }
    }

    public static void info(String aFormat, Object... aArgs) {
        print(Log.INFO, aFormat, aArgs);
    }

    /**
     * Builds a Java-style trace: an optional header line, then the class name plus ": " and
     * toString(). Each frame follows as "\tat ...", then one level of cause with its frames;
     * deeper causes are not listed. The text goes to error with no arguments, so "%" stays
     * literal.
     */
    public static void logException(Throwable ex, String format, Object... args) {
        String msg = "";
        if (!TextUtils.isEmpty(format)) {
            msg = args == null || args.length < 1 ? format : String.format(format, args);
            msg = msg + "\n";
        }
        msg = msg + ex.getClass().getName() + (TextUtils.isEmpty(ex.toString()) ? "" : ": " + ex.toString());
        for (StackTraceElement elem : ex.getStackTrace()) {
            msg = msg + "\n\tat " + elem.toString();
        }
        Throwable exCause = ex.getCause();
        if (exCause != null) {
            msg = msg + "\n Caused by: " + exCause.getClass().getName() + (TextUtils.isEmpty(exCause.toString()) ? "" : ": " + exCause.toString());
            for (StackTraceElement elem : exCause.getStackTrace()) {
                msg = msg + "\n\tat " + elem.toString();
            }
        }
        error(msg);
    }

    public static boolean isEnabled() {
        return Logger2.enabled;
    }

    /**
     * Splits on newlines, then cuts each line into 2000-character chunks: a 4500-character line
     * becomes 2000, 2000 and 500. An empty line still yields one empty piece because the do-while
     * body runs once.
     */
    private static String[] splitMessage(String msg) {
        List<String> res = new ArrayList<>();
        String msgs[] = msg.split("\\n");
        int start, end;
        for (String msg2 : msgs) {
            start = 0;
            do {
                end = msg2.length() > start + 2000 ? start + 2000 : msg2.length();
                res.add(msg2.substring(start, end));
                start = end;
            } while (start < msg2.length());
        }
        return res.toArray(new String[res.size()]);
    }

    public static String getTag() {
        return tag;
    }

    private static void writeToFile(int logLevel, String[] msgs) {
        // The letter mirrors logcat's short level form; an unrecognised level leaves it empty.
        String levelStr = "";

        switch (logLevel) {
            case Log.VERBOSE:
                levelStr = "V";
                break;
            case Log.DEBUG:
                levelStr = "D";
                break;
            case Log.INFO:
                levelStr = "I";
                break;
            case Log.WARN:
                levelStr = "W";
                break;
            case Log.ERROR:
                levelStr = "E";
                break;
            case Log.ASSERT:
                levelStr = "A";
                break;
        }
        if (logFilePath != null) {
            BufferedWriter logFile = null;
            try {
                // The writer is opened and closed on every call, so each message can trigger a
                // trim check. A null writer means trimming failed, and the message is not written
                // to the file.
                logFile = openLogWriter();
                if (logFile != null) {
                    for (String msg : msgs) {
                        // Each piece becomes one file line: a MM-dd HH:mm:ss.SSS timestamp, the
                        // level letter, a slash, the caller tag, a colon, then the text.
                        String logLine = String.format("%s %s/%s:%s\n", formatTime(System.currentTimeMillis()), levelStr, buildCallerTag(), msg);
                        logFile.write(logLine);
                    }
                }
            } catch (Exception ex) {
                ex.toString();
            } finally {
                try {
                    logFile.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    public static void warn(String aFormat, Object... aArgs) {
        print(Log.WARN, aFormat, aArgs);
    }

    public static void error(String aFormat, Object... aArgs) {
        print(Log.ERROR, aFormat, aArgs);
    }

    /**
     * Walks the current thread's stack and picks the first frame that comes right after a Logger2
     * frame, which is the code that called into the logger. It formats that frame as "tag
     * [SimpleClass/method(File:line)]". If no such frame exists the result is empty, and on an
     * exception it falls back to the bare tag.
     */
    private static String buildCallerTag() {
        String callerClassName;
        String callerMethodName;
        String callerFileName;
        String callerTag;

        callerTag = "";

        try {
            callerClassName = "";
            callerMethodName = "";
            callerFileName = "";
            StackTraceElement elements[] = Thread.currentThread().getStackTrace();
            boolean isLoggerOnStack = false;

            for (int i = 0; i < elements.length; ++i) {
                boolean isCurrentLogger = elements[i].getClassName().equals(Logger2.class.getName());

                if (isLoggerOnStack && !isCurrentLogger) {
                    try {
                        callerClassName = elements[i].getClassName().substring(elements[i].getClassName().lastIndexOf(".") + 1);
                    } catch (Exception e) {
                        callerClassName = elements[i].getClassName();
                    }
                    callerMethodName = elements[i].getMethodName();
                    callerFileName = elements[i].getFileName();
                    callerTag = String.format("%s [%s/%s(%s:%s)]", getTag(), callerClassName, callerMethodName, callerFileName, elements[i].getLineNumber());
                    break;
                }
                // Frames above the logger, such as getStackTrace itself, are skipped because this
                // flag is still false when they are seen.
                isLoggerOnStack = isCurrentLogger;
            }
        } catch (Exception e) {
            callerTag = getTag();
        }

        return callerTag;
    }

    public static void debug(String aFormat, Object... aArgs) {
        if (debugBanner) {
            Logger2.print(Log.DEBUG, ">>>>>>>>>>>>>>>>>>>>" + aFormat + "<<<<<<<<<<<<<<<<<<<<", aArgs);
        } else {
            Logger2.print(Log.DEBUG, aFormat, aArgs);
        }
    }

    /**
     * If the file is over the limit, reads it while keeping only the newest maxLines lines. It
     * then rewrites the file with them and returns that writer still open, so the new message
     * lands after them. Otherwise it opens the file in append mode, and a missing file has length
     * 0 and is created. A read failure returns null.
     */
    private static BufferedWriter openLogWriter() throws IOException {
        BufferedWriter bufferWriter = null;
        long sizeLimit = maxFileSizeMb;
        if (new File(logFilePath).length() / 1024 / 1024 > sizeLimit) {
            Vector<String> buffer = new Vector<String>();
            BufferedReader bufferReader = null;
            try {
                bufferReader = new BufferedReader(new FileReader(logFilePath));
                while (true) {
                    String line = bufferReader.readLine();
                    if (line == null) {
                        break;
                    }
                    // Dropping the oldest line before each add keeps at most maxLines lines,
                    // always the most recent ones.
                    if (buffer.size() >= maxLines)
                        buffer.removeElementAt(0);
                    buffer.addElement(line);
                }
            } catch (Exception ex) {
                return bufferWriter;
            } finally {
                try {
                    bufferReader.close();
                } catch (Exception ex2) {
                }
            }

            // write file
            bufferWriter = new BufferedWriter(new FileWriter(logFilePath, false));
            while (buffer.size() > 0) {
                bufferWriter.write(buffer.remove(0) + "\n");
            }
        } else {
            bufferWriter = new BufferedWriter(new FileWriter(logFilePath, true));
        }
        return bufferWriter;
    }
}
