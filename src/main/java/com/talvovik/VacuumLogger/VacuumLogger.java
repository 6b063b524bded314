/*
 * Builds per-repository log4j loggers for the vacuum that all write through one rolling file
 * appender kept in a static field. InitializeLogger registers a "Vacuum_<id>" logger config that
 * uses that appender, and GetAppender creates the appender the first time it is needed.
 * SetConfLogPath swaps in an appender for the new folder and moves every existing Vacuum_ config
 * onto it. Both methods change the shared log4j configuration and the static fields while holding
 * the VacuumLogger class monitor, so adding a logger never interleaves with a folder change.
 */
package com.talvovik.VacuumLogger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

/**
 * Builds the vacuum's log4j logger, one per repo ID, named "Vacuum_<id>", writing to a shared rolling
 * file Vacuum.log under the conf's Log LogPath. Until SetConfLogPath is called that folder is log/;
 * loggers built before it are moved to the new folder when it is set.
 */
public class VacuumLogger
{
	/**
	 * Handed to the size-based triggering policy as a string, so the file rolls over once it grows
	 * past this many bytes.
	 */
	static long maxVacFileSize = 20971520; //in bytes =20M
	static int maxVacFileCount = 5;
	static String confLogPath = "log";
	/**
	 * Shared by every Vacuum_ logger; null means the next GetAppender call builds one for
	 * confLogPath.
	 */
	static Appender vacAppender = null;
	Logger log4j = null;

	/**
	 * A null, empty or unchanged path returns at once, so repeating a call never rebuilds the
	 * appender. Clearing vacAppender forces GetAppender to build a new one for the new folder. The
	 * old appender is stopped only after every logger has been switched and updateLoggers has run,
	 * so no logger is left pointing at a stopped appender.
	 */
	public static synchronized void SetConfLogPath(String logPath)
	{
		if(logPath == null || logPath.isEmpty() || logPath.equals(confLogPath))
			return;
		confLogPath = logPath;
		Appender oldAppender = vacAppender;
		vacAppender = null;
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Appender appender = GetAppender(ctx.getConfiguration());
		for(LoggerConfig loggerConfig : ctx.getConfiguration().getLoggers().values())
		{
			if(loggerConfig.getName().startsWith("Vacuum_"))
			{
				// Removal goes by name, and the old and new appenders share that name, so the old
				// one must be taken out before the new one is added.
				loggerConfig.removeAppender("VacuumAppender");
				loggerConfig.addAppender(appender, null, null);
			}
		}
		ctx.updateLoggers();
		if(oldAppender != null)
			oldAppender.stop();
	}//End of SetConfLogPath()

	/**
	 * The appender for the current folder, made on first use. Rolled files are gzipped and named by
	 * timestamp, as in CloudLogger.
	 */
	static Appender GetAppender(Configuration config)
	{
		// This method takes no lock of its own; both callers already hold the VacuumLogger class
		// lock when they call it.
		if(vacAppender == null)
		{
			PatternLayout layout = PatternLayout.newBuilder()
					.withConfiguration(config)
					.withPattern("[%d{dd-MM-yyyy HH:mm:ss}][%tid]%5p %m [%F:%L]%n")
					.build();
			vacAppender = RollingFileAppender.newBuilder()
					.setConfiguration(config)
					.setName("VacuumAppender")
					.setLayout(layout)
					.withFileName(confLogPath + "/Vacuum.log")
					.withAppend(true)
					.withFilePattern(confLogPath + "/Vacuum-%d{MM-dd-yy-HH-mm-ss}.log.gz")
					.withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(maxVacFileSize)))
					.withStrategy(DefaultRolloverStrategy.newBuilder()
							.withMax(String.valueOf(maxVacFileCount)).build())
							.build();
			vacAppender.start();
		}
		return vacAppender;
	}//End of GetAppender()

	/**
	 * A repo ID that is already registered is reused, so several VacuumLogger objects for one repo
	 * share a single config. The check and the add run under the class lock, so two threads can
	 * never both add the same key.
	 */
	public void InitializeLogger(int repoID)
	{
		String loggerKey = "Vacuum_" + repoID;
		synchronized(VacuumLogger.class)
		{
			LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
			Configuration config = ctx.getConfiguration();
			if(!config.getLoggers().containsKey(loggerKey))
			{
				// Additivity false keeps these events out of the root logger's appenders; location
				// is included for %F:%L.
				LoggerConfig loggerConfig = LoggerConfig.newBuilder()
						.withAdditivity(false)
						.withLevel(Level.INFO)
						.withLoggerName(loggerKey)
						.withIncludeLocation(String.valueOf(true))
						.withConfig(config)
						.build();
				loggerConfig.addAppender(GetAppender(config), null, null);
				config.addLogger(loggerKey, loggerConfig);
				ctx.updateLoggers();
			}
		}
		log4j = LogManager.getLogger(loggerKey);
	}//End of InitializeLogger()

	/**
	 * Returns null until InitializeLogger has run.
	 */
	public Logger GetLoggerObject()
	{
		return log4j;
	}//End of GetLoggerObject()
}//End of Class VacuumLogger
