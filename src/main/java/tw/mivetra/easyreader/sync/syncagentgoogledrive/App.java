/*
 * Sets up logback for the process when the application is created. The root logger gets a daily
 * rolling file under the app's external files directory, plus a logcat appender. initLogging
 * resets the logger context and then asks createFileAppender for a started file appender, which
 * depends on getLogDirectory finding a usable directory. If no directory is found, neither
 * appender is attached.
 */
package tw.mivetra.easyreader.sync.syncagentgoogledrive;

import android.app.Application;
import android.content.Context;
import android.os.Environment;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.android.LogcatAppender;
import ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;
import ch.qos.logback.core.rolling.TimeBasedRollingPolicy;

import java.io.File;

import org.slf4j.LoggerFactory;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        initLogging(this);
    }

    private static RollingFileAppender<ILoggingEvent> createFileAppender(Context context,
            LoggerContext lc) {
        String dir = getLogDirectory(context);
        if (null == dir) {
            return null;
        }
        String logfile = new File(dir, "googledrivesync.log").getAbsolutePath();
        PatternLayoutEncoder ple = new PatternLayoutEncoder();
        ple.setContext(lc);
        // %logger{0} prints only the last component of the logger name, so the shown loggers
        // appear as MainActivity or MySyncAgentServiceV2.
        ple.setPattern("%d{HH:mm:ss.SSS} %-5level %logger{0} - %msg%n");
        ple.start();

        // Configure RollingFileAppender.
        RollingFileAppender<ILoggingEvent> rfAppender = new RollingFileAppender<ILoggingEvent>();
        rfAppender.setAppend(true);
        rfAppender.setContext(lc);
        rfAppender.setName("rollingfileappender");
        rfAppender.setFile(logfile);
        // Configure rolling policy.
        TimeBasedRollingPolicy<ILoggingEvent> rollingPolicy = new TimeBasedRollingPolicy<ILoggingEvent>();
        // %d uses the default daily date pattern, so each day's file is rolled into a zip named
        // after that day. setMaxHistory(3) keeps at most three of these archives.
        rollingPolicy.setFileNamePattern(dir + "/googledrivesync.log.%d.zip");
        rollingPolicy.setMaxHistory(3);
        rollingPolicy.setParent(rfAppender);
        rollingPolicy.setContext(lc);
        rollingPolicy.start();
        rfAppender.setRollingPolicy(rollingPolicy);
        rfAppender.setEncoder(ple);
        rfAppender.start();

        return rfAppender;
    }

    private static String getLogDirectory(Context context) {
        String state = Environment.getExternalStorageState();
        try {
            // Only a mounted external volume is used. getExternalFilesDir can still return null,
            // and the logs directory is created on first use.
            if (state != null && state.equals(Environment.MEDIA_MOUNTED)) {
                // get log directory
                File dir = context.getExternalFilesDir("logs");
                if (dir != null) {
                    if (dir.exists() || dir.mkdirs()) {
                        return dir.getAbsolutePath();
                    }
                }
            }
        } catch (NullPointerException e) {
        }
        // Null means there is no writable log directory: storage is not mounted, mkdirs failed, or
        // a NullPointerException was caught above.
        return null;
    }

    public static void initLogging(Context context) {
        Logger log = (Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME);
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // The reset removes any earlier configuration, so calling this again does not stack a
        // second set of appenders.
        lc.reset();
        // do/while(false) lets each check leave early with break. Both appenders are attached
        // together at the end, or none are.
        do {
            if (log.getAppender("rollingfileappender") != null) {
                break;
            }
            RollingFileAppender<ILoggingEvent> rfAppender = createFileAppender(context, lc);
            if (null == rfAppender) {
                break;
            }

            // logcat appender set
            PatternLayoutEncoder pleLc = new PatternLayoutEncoder();
            pleLc.setContext(lc);
            // Logcat lines carry only the message, because logcat records time and level itself.
            pleLc.setPattern("%msg%n");
            pleLc.start();

            LogcatAppender logcatAppender = new LogcatAppender();
            logcatAppender.setContext(lc);
            logcatAppender.setEncoder(pleLc);
            logcatAppender.start();

            log.addAppender(rfAppender);
            log.addAppender(logcatAppender);
        } while (false);
    }

}
