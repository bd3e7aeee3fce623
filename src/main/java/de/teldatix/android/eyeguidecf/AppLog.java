/*
 * Gathers app and beacon-library log messages in one singleton that keeps the last 200 timestamped
 * lines in memory and writes them to a file only when an error arrives. Info and warning entries
 * are only buffered, and debug entries are dropped. An error entry appends app versions, language,
 * device and Android version, hands the whole buffer to LogFileWriter, clears it and sets
 * errorLogged. Most static entry points are synchronized on the class and funnel through
 * writeEntry, either directly or via logWithSource, which adds exception text and stack traces.
 */
package de.teldatix.android.eyeguidecf;

import android.util.Log;

import okhttp3.internal.http2.StreamResetException;

import de.teldatix.android.eyeguidecf.content.ContentType;
import de.teldatix.android.eyeguidemap.lib.util.LogListener;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.logging.Level;

import org.altbeacon.beacon.logging.Logger;

public final class AppLog implements LogListener, Logger {

    private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");

    /**
     * Created by getInstance on first use.
     */
    private static AppLog instance = null;
    /**
     * Set after the first error flush; from then on infoOrError treats every message as an error.
     */
    private boolean errorLogged = false;
    private final LogFileWriter writer = new LogFileWriter();
    /**
     * Pending lines shared by all entry points; appendToBuffer caps it at 200 and writeEntry
     * clears it after each error write.
     */
    private final LinkedList<String> buffer = new LinkedList<>();

	private enum LogSeverity {
		I,
		W,
		E,
		D
	}
	
	/**
	 * Only INFO, WARNING and SEVERE are matched exactly, so FINE, CONFIG or a null level end up as
	 * debug and are dropped.
	 */
	@Override public void log(Level priority, String text) {
	    if (Level.INFO.equals(priority)) {
	        writeEntry(LogSeverity.I, text);
	    }
	    else if (Level.WARNING.equals(priority)) {
	        writeEntry(LogSeverity.W, text);
	    }
	    else if (Level.SEVERE.equals(priority)) {
	        writeEntry(LogSeverity.E, text);
	    }
	    else {
	        writeEntry(LogSeverity.D, text);
	    }
    }
    /**
     * Unlike the other beacon overloads, this ignores tag and adds no BeaconService(tag) prefix.
     */
    @Override public void v(String tag, String message, Object... args) {
        info(String.format(message,args));
    }
    /**
     * Every overload that takes a Throwable logs as an error, whatever its level letter, so each
     * one flushes the buffer to the log file.
     */
    @Override public void v(Throwable t, String tag, String message, Object... args) {
    	logError("BeaconService(" + tag + "): " + String.format(message, args), t);
    }
    @Override public void d(String tag, String message, Object... args) {
        debug("BeaconService(" + tag + "): " + String.format(message, args));
    }
    @Override public void d(Throwable t, String tag, String message, Object... args) {
    	logError("BeaconService(" + tag + "): " + String.format(message, args), t);
    }
    @Override public void i(String tag, String message, Object... args) {
    	info("BeaconService(" + tag + "): " + String.format(message, args));
    }
    @Override public void i(Throwable t, String tag, String message, Object... args) {
    	logError("BeaconService(" + tag + "): " + String.format(message, args), t);
    }
    @Override public void w(String tag, String message, Object... args) {
    	warn("BeaconService(" + tag + "): " + String.format(message, args));
    }
    @Override public void w(Throwable t, String tag, String message, Object... args) {
    	logError("BeaconService(" + tag + "): " + String.format(message, args), t);
    }
    @Override public void e(String tag, String message, Object... args) {
    	error("BeaconService(" + tag + "): " + String.format(message, args));
    }
    @Override public void e(Throwable t, String tag, String message, Object... args) {
        // NullPointerExceptions on the BlackBerry BBB100-2 are passed on through w()
    	if (t instanceof NullPointerException && "BlackBerry".equals(android.os.Build.MANUFACTURER)
    			&& "BBB100-2".equals(android.os.Build.MODEL)) {
    		w(t,tag,message,args);
    	} else {
    		logError("BeaconService(" + tag + "): " + String.format(message, args), t);
    	}
    }

	private AppLog() {
		
	}

	public static AppLog getInstance() {
		if (instance == null) {
			instance = new AppLog();
		}
		return instance;
	}

    private String timestamp() {
        return timestampFormat.format(new Date());
    }

    /**
     * Removing the oldest line before adding keeps the buffer at 200 lines or fewer; the 201st
     * message evicts the first.
     */
    private void appendToBuffer(String msg) {
        if (buffer.size() >= 200) {
            buffer.removeFirst();
        }
        buffer.addLast(this.timestamp() + " " + msg);
    }

    private void writeEntry(LogSeverity severity, String msg) {

	    // Debug entries are neither buffered nor written anywhere.
	    if (severity != LogSeverity.D) {
            appendToBuffer(msg);
        }
		
		if (severity == LogSeverity.E) {
			// If any context lookup throws, the remaining context lines are skipped, but the
			// buffer is still written below.
			try {
                appendToBuffer(String.format("Versions: %s %s %s",
					EyeGuideCFApp.getInstance().getInstalledVersion(ContentType.DATABASE),
					EyeGuideCFApp.getInstance().getInstalledVersion(ContentType.PICTURES),
					EyeGuideCFApp.getInstance().getInstalledVersion(ContentType.WEB)));
                appendToBuffer("Language: " + StorageManager.INSTANCE.getLanguageCode());
                appendToBuffer("Device: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL);
                appendToBuffer("Android version: " + android.os.Build.VERSION.RELEASE);
			} catch(Exception e) {
				// ignored
			}
			
			// Flushes everything buffered since the last error, up to 200 lines, including the
			// context lines just added.
			writer.writeLog(buffer);
		    // write same errors only once because
		    // already written to the log
            buffer.clear();
			errorLogged = true;
		}
	}
	
	/**
	 * A limit of zero or less means no limit; each frame becomes one indented "at" line ending in
	 * CRLF.
	 */
	private static String formatStackTrace(StackTraceElement[] ste, int maxStackTraceLevels) {
	    StringBuilder stackBuffer = new StringBuilder();
	    int stackLevel = 0;
		for (StackTraceElement stackElement : ste) {
		    if (maxStackTraceLevels > 0 && stackLevel >= maxStackTraceLevels) {
                break;
			}
		    stackBuffer.append("       at ");
		    stackBuffer.append(stackElement.toString());
		    stackBuffer.append("\r\n");
		    ++stackLevel;
		}
		return stackBuffer.toString();
	}

    private static String stackTraceOf(Throwable t) {
        return formatStackTrace(t.getStackTrace(), -1);
    }

    public static synchronized void logStackTrace() {
	    logStackTraceDepth(-1);
    }

    /**
     * The trace is logged as info, so it is only buffered and reaches the file with the next
     * error.
     */
    public static synchronized void logStackTraceDepth(int maxStackTraceLevels) {
        String stackTrace = formatStackTrace(java.lang.Thread.currentThread().getStackTrace(), maxStackTraceLevels);
        getInstance().writeEntry(LogSeverity.I, stackTrace);
    }
	
	public static synchronized void info(String msg) {
		getInstance().writeEntry(LogSeverity.I, msg);
	}
    /**
     * Before any error has been written this is plain info; afterwards each call counts as an
     * error and flushes the buffer.
     */
    public static synchronized void infoOrError(String msg) {
        getInstance().writeEntry((getInstance().errorLogged ? LogSeverity.E : LogSeverity.I), msg);
    }
	public static synchronized void warn(String msg) {
		getInstance().writeEntry(LogSeverity.W, msg);
	}
	public static synchronized void error(String msg) {
		getInstance().writeEntry(LogSeverity.E, msg);
	}
	public static synchronized void debug(String msg) {
		getInstance().writeEntry(LogSeverity.D, msg);
	}
	public static synchronized void logError(String msg, Throwable t) {
		LogSeverity severity = LogSeverity.E;
		logWithSource(severity, null, msg, t);
	}

    public static synchronized void logError(Class source, String msg, Throwable t) {
        logWithSource(LogSeverity.E, source, msg, t);
    }

    /**
     * Starts from describeSource's text, then appends each throwable's toString and full stack
     * trace. The counter drops from 2 to 1 after the first throwable and from 1 to 0 after its
     * cause, so a third level is never reached. A throwable that is its own cause also stops the
     * walk.
     */
    public static synchronized void logWithSource(LogSeverity severity, Class source, String msg, Throwable t) {
		String sourceDesc = describeSource(source, msg);
		// at most the throwable and one cause are logged
		int maxExceptionLevels = 2; 
		while (t != null) {
			sourceDesc += "\r\n" + t.toString() + "\r\n" + stackTraceOf(t);
			Throwable cause = t.getCause();
			if (cause == t)
				break;
			t = cause;
			if (--maxExceptionLevels < 1)
				break;
		}
		getInstance().writeEntry(severity, sourceDesc);
	}

	public static synchronized void logError(Throwable t) {
		logError("",t);
	}

	public static synchronized void logError(String msg) {
		error(msg);
	}

	/**
	 * Routes to logFatal, which tags the entry with the fully qualified class name, unlike
	 * logError(Class, String, Throwable), which uses the simple name.
	 */
	public static synchronized void logError(Class source, Throwable t) {
		logFatal(source, t);
	}

	public static synchronized void log(String msg) {
		info(msg);
	}

	public static synchronized void log(Class source, String msg) {
		info(source, msg);
	}

	public static synchronized void log(Throwable t) {
		logError(t);
	}

	public static synchronized void log(String msg, Throwable t) {
		logError(msg, t);
	}

	public static synchronized void logInfo(String msg) {
		info(msg);
	}

	public static synchronized void logMessage(String msg) {
		info(msg);
	}

	/**
	 * writeEntry discards debug severity, so this and the other debug helpers produce no output.
	 */
	public static synchronized void logDebug(String msg) {
		debug(msg);
	}

	public static synchronized void d(String msg) {
		debug(msg);
	}

	public static synchronized void d(Class source, String msg) {
		debug(describeSource(source, msg));
	}

	public static synchronized void logWarning(String msg) {
		warn(msg);
	}

	public static synchronized void warning(String msg) {
		warn(msg);
	}

	public static synchronized void logWarning(Class source, Throwable t) {
		logWithSource(LogSeverity.W, source, t);
	}

	public static synchronized void warning(Class source, Throwable t) {
		logWithSource(LogSeverity.W, source, t);
	}

	public static synchronized void warn(Class source, Throwable t) {
		logWithSource(LogSeverity.W, source, t);
	}

	public static synchronized void error(Throwable t) {
		logError(t);
	}

	public static synchronized void error(String msg, Throwable t) {
		logError(msg, t);
	}

	public static synchronized void error(Class source, Throwable t) {
		logFatal(source, t);
	}

	public static synchronized void logTaggedException(String tag, Throwable t) {
		logError(tag, t);
	}
	
	public static synchronized void info(Class source, String msg) {
		String sourceDesc = describeSource(source, msg);
		info(sourceDesc);
	}
	
	/**
	 * A null source returns the message unchanged; otherwise the text becomes "Source ->
	 * SimpleName: msg".
	 */
	public static synchronized String describeSource(Class source, String msg) {
		String sourceDesc = msg;
		if (source != null) {
			sourceDesc = "Source -> " + source.getSimpleName() + ": " + msg;
		}
		return sourceDesc;
	}

	/**
	 * Recognises a failed native-library load whose message refers to a path under /mnt/expand/; a
	 * null message yields false.
	 */
	public static boolean isNativeLibraryError(Throwable e) {
		return e instanceof UnsatisfiedLinkError
				&& e.getMessage() != null
				&& (e.getMessage().contains("nativeLibraryDirectories=[/mnt/expand/")
					|| e.getMessage().contains("dlopen failed: \"/mnt/expand/"));
	}

	/**
	 * Matches on the exception's toString text; null or non-IOException input yields false.
	 */
	public static boolean isDiskFullError(Throwable exception) {
		return (exception != null && exception instanceof IOException &&
				exception.toString().contains("ENOSPC (No space left on device)"));
	}

    /**
     * Uses the fully qualified class name, and sourceClass must not be null because getName is
     * called directly.
     */
    public static synchronized void logException(Class sourceClass, Throwable t) {
        logException("Source -> " + sourceClass.getName(), t);
    }

    public static synchronized void logException(Throwable t) {
        logException("", t);
    }

    public static synchronized void logClassException(Class sourceClass, Throwable t) {
        logException(sourceClass, t);
    }

    public static synchronized void logException(String msg, Throwable t) {
        // Network, TLS and end-of-stream failures, plus StreamResetException, count as expected. They are logged as
        // warnings, which are buffered but do not trigger a file write.
        boolean expectedError =
                t instanceof java.net.UnknownHostException
                || t instanceof java.net.ConnectException
                || t instanceof java.net.SocketException
                || t instanceof java.net.SocketTimeoutException
                || t instanceof java.io.EOFException
                || t instanceof javax.net.ssl.SSLException
                || (t instanceof StreamResetException)
                || (t instanceof java.io.IOException
                    && t.getMessage() != null
                    && t.getMessage().contains("unexpected end of stream"));

        // Expected failures are buffered as warnings until the next error write; anything else is
        // an error and flushes the buffer at once.
        if (expectedError) {
            logWithSource(LogSeverity.W, null, msg, t);
        } else {
            logWithSource(LogSeverity.E, null, msg, t);
        }
    }

	public static synchronized void logFatal(Class x, Throwable t) {
		logWithSource(LogSeverity.E, x, t);
	}
	
	/**
	 * x must not be null; its getName is called before anything is logged.
	 */
	public static synchronized void logWithSource(LogSeverity severity, Class x, Throwable t) {
		logWithSource(severity, null, "Source -> " + x.getName(),t);
	}

    public static synchronized void logFileTree(File _file, boolean _listFiles) {
        logFileTree(_file,_listFiles,false,true);
    }

    /**
     * A null file ends the call, which also ends the walk up the parent chain.
     */
    public static synchronized void logFileTree(File _file, boolean _listFiles, boolean _doRecursion, boolean logParentFolder) {
        if (_file == null) {
            return;
        }

        // The two-argument overload passes logParentFolder true again, so every ancestor up to the
        // root is logged first, root at the top, each without a listing.
        if (logParentFolder) {
            logFileTree(_file.getParentFile(),false);
        }

        if (_file.exists()) {
            boolean canRead = _file.canRead();
            boolean canWrite = _file.canWrite();
            boolean canExecute = _file.canExecute();
            info(_file.getAbsolutePath() + ": " + (canRead ? "r" : "-") + (canWrite ? "w" : "-") + (canExecute ? "x" : "-"));
            // Missing permissions are changed only for paths inside the app's external files
            // directory. Each attempt's outcome is logged, and an exception is logged as an error,
            // which flushes the buffer.
            if (!canRead || !canWrite || !canExecute) {
                File extFilesDir = EyeGuideCFApp.getInstance().getExternalFilesDir(null);
                if (extFilesDir != null && _file.getAbsolutePath().startsWith(extFilesDir.getAbsolutePath())) {
                    if (!canRead) {
                        try {
                            if (!_file.setReadable(true)) {
                                info("setReadable failed");
                            }
                            else {
                                info("setReadable succeeded");
                            }
                        }
                        catch (Exception e) {
                            logError("setReadable failed", e);
                        }
                    }
                    if (!canWrite) {
                        try {
                            if (!_file.setWritable(true)) {
                                info("setWritable failed");
                            }
                            else {
                                info("setWritable succeeded");
                            }
                        }
                        catch (Exception e) {
                            logError("setWritable failed", e);
                        }
                    }
                    if (!canExecute) {
                        try {
                            if (!_file.setExecutable(true)) {
                                info("setExecutable failed");
                            }
                            else {
                                info("setExecutable succeeded");
                            }
                        }
                        catch (Exception e) {
                            logError("setExecutable failed", e);
                        }
                    }
                }
            }
            // At most 10 entries are logged, and under recursion a subdirectory counts as one
            // entry even though its own contents are listed too. With 25 entries, 10 are logged
            // and then "15 more files"; with exactly 10, nothing extra follows.
            if (_listFiles) {
                String[] files = _file.list();
                File f = null;
                if (null != files && files.length > 0) {
                    int nTotalLogged = 0;
                    int nMaxFile = 10;
                    for (int i = 0; i < files.length; i++) {
                        // Without recursion, names are logged as they are, with no check for
                        // directories.
                        if (!_doRecursion) {
                            info("file: " + files[i]);
                        }
                        else {
                            f = new File(_file, files[i]);
                            if (!f.isDirectory()) {
                                info("file: " + files[i]);
                            }
                            else {
                                // recurse without logging the parent folder again
                                logFileTree(f, _listFiles, _doRecursion, false);
                            }
                        }
                        ++nTotalLogged;
                        if (nTotalLogged > nMaxFile - 1){
                            if (files.length > nTotalLogged) {
                                info(Integer.toString(files.length - nTotalLogged) + " more files");
                            }
                            break;
                        }
                    }
                }
                else {
                    // Reached for an empty directory and also when list() returns null, as for a
                    // plain file or an unreadable directory.
                    info("no files");
                }
            }
        }
        else {
            info(_file.getAbsolutePath() + ": does not exist");
        }
    }

    public static synchronized void logDirectory(File dir, boolean listFiles) {
        logFileTree(dir, listFiles);
    }

    public static synchronized void logDirectoryInfo(File dir, boolean listFiles) {
        logFileTree(dir, listFiles);
    }

    /**
     * Logs the tree, like logFileTree; nothing is deleted.
     */
    public static synchronized void cleanDirectory(File dir, boolean listFiles, boolean doRecursion, boolean logParentFolder) {
        logFileTree(dir, listFiles, doRecursion, logParentFolder);
    }

    public static synchronized void logFileInfo(File file) {
        logFile(file);
    }

    /**
     * The parent chain and the parent's listing are logged before the file itself; a null file
     * throws on getParentFile.
     */
    public static synchronized void logFile(File _file) {

        logFileTree(_file.getParentFile(), true);

        if (_file.exists()) {
            info(_file.getAbsolutePath() + ": " + (_file.canRead() ? "r" : "-") + (_file.canWrite() ? "w" : "-")
                    + (_file.canExecute() ? "x" : "-"));
        } else {
            info(_file.getAbsolutePath() + ": does not exist");
        }
    }

    /**
     * The logger handed to the map view and the beacon library.
     */
    public static AppLog getLogger() {
        return getInstance();
    }

    public static final class ReportNames {
        /**
         * The upload name for a report of the given kind, as the log files are named.
         */
        public static String forName(String kind) {
            // Report names use the log-file naming scheme, with kind in the suffix slot.
            return LogFileWriter.logFileName(kind);
        }
    }

    public static final class LogFileWriter {
	
		public static String defaultLogFileName() {
			return logFileName("err");
		}
	
		/**
		 * Starts from "log.txt" and keeps it only if the package name cannot be read. Otherwise
		 * the name is "a_" plus the package id with dots turned into underscores, then the version
		 * code, the installed database version and the suffix, with a trailing underscore. Package
		 * a.b, version code 7, database version 3 and suffix err give "a_a_b_7_3_err_". If a
		 * version lookup fails, whatever was built so far still gets the suffix. The warnings are
		 * only buffered, so they do not re-enter writeLog.
		 */
		public static String logFileName(String suffix) {
			String logFileName = "log.txt";
			try {
				String packageId = EyeGuideCFApp.getInstance().getPackageName();
			    logFileName = "a_" + packageId.replace(".", "_");
				try {
					logFileName += "_" + Integer.toString(EyeGuideCFApp.getInstance().getPackageManager().getPackageInfo(
							packageId, 0).versionCode);
					logFileName += "_" + EyeGuideCFApp.getInstance().getInstalledVersion(ContentType.DATABASE);
				} catch(Exception ce) {
					AppLog.warn("Couldn't generate log file name :\r\n" + ce.toString());
				}
				logFileName += "_" + suffix + "_";
			} catch(Exception e) {
				AppLog.warn("Couldn't generate log file name :\r\n" + e.toString());
			}
			return logFileName;
		}
			
		/**
		 * Lines are joined with CRLF and the whole batch goes to the external logs directory. A
		 * batch that would push the file past 102400 bytes is dropped entirely, not truncated.
		 */
		public synchronized void writeLog(List<String> log) {
			StringBuffer logToWrite = new StringBuffer();
			for (String s : log) {
				logToWrite.append(s); logToWrite.append("\r\n");
			}
			try {
                File logFile = new File(StorageManager.INSTANCE.getExternalLogsDir(), LogFileWriter.defaultLogFileName());
                // Encoded with the platform default charset, so the size check counts bytes rather
                // than characters.
                byte[] logBytes = logToWrite.toString().getBytes();
                if (logFile.length() + logBytes.length > 102400L) {
					// don't write if too large
					return;
				}
				StorageManager.INSTANCE.writeBytes(logFile, logBytes, true);
			} catch (Exception e) {
                String errorMsg = "Couldn't write log file :\r\n" + e.toString();
                Log.e("eyeguideCF", errorMsg);
                logToWrite.append(errorMsg).append("\r\n");
				try {
                    File logFile = new File(StorageManager.INSTANCE.getInternalLogsDir(), LogFileWriter.defaultLogFileName());
                    byte[] logBytes = logToWrite.toString().getBytes();
                    if (logFile.length() + logBytes.length > 102400L) {
						// don't write if too large
						return;
					}
					StorageManager.INSTANCE.writeBytes(logFile,logBytes,true);
				} catch(Exception ie) {
					Log.e("eyeguideCF", "Couldn't write alternative log file :\r\n" + ie.toString());
				}
			}
		}
	}
}
