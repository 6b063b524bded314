/*
 * Builds a Log4j logger for one repository ID that writes to log/CloudOperations.log, which rolls
 * over by size into gzip archives. InitializeLogger takes the running LoggerContext, adds a
 * rolling appender and a logger config keyed "Repo_<id>", refreshes the loggers and keeps the
 * resulting Logger. GetLoggerObject returns that Logger and gives null until InitializeLogger has
 * run.
 */
package com.talvovik.CloudLogger;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.Appender;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.RollingFileAppender;
import org.apache.logging.log4j.core.appender.rolling.DefaultRolloverStrategy;
import org.apache.logging.log4j.core.appender.rolling.SizeBasedTriggeringPolicy;
import org.apache.logging.log4j.core.config.AppenderRef;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.layout.PatternLayout;

public class CloudLogger
{
	/**
	 * 20971520 is 20 * 1024 * 1024. It is passed as a string to SizeBasedTriggeringPolicy, which
	 * reads a bare number as bytes.
	 */
	static long maxVacFileSize = 20971520; //in bytes =20M
	/**
	 * Passed as the max to DefaultRolloverStrategy, which caps how many rolled archives it keeps.
	 */
	static int maxVacFileCount = 5;
	/**
	 * Stays null until InitializeLogger has run.
	 */
	Logger log4j = null;
	RollingFileAppender rfa;
	int repoID;

	public void InitializeLogger(int repoID)
	{
		String logLoc = "log/CloudOperations.log";
		String loggerKey = "Repo_" + repoID;
		// The cast needs log4j-core as the Log4j implementation, because only its context exposes
		// a mutable Configuration.
		LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
		Configuration config = ctx.getConfiguration();
		PatternLayout layout = PatternLayout.newBuilder()
				.withConfiguration(config)
				.withPattern("[%d{dd-MM-yyyy HH:mm:ss}][%tid]%5p %m [%F:%L]%n")
				.build();
		Appender appender = RollingFileAppender.newBuilder()
				.setConfiguration(config)
				.setName("RollAppender")
				.setLayout(layout)
				.withFileName(logLoc)
				.withAppend(true)
				.withFilePattern("log/CloudOperations-%d{MM-dd-yy-HH-mm-ss}.log.gz")
				.withPolicy(SizeBasedTriggeringPolicy.createPolicy(String.valueOf(maxVacFileSize)))
				.withStrategy(DefaultRolloverStrategy.newBuilder()
						.withMax(String.valueOf(maxVacFileCount)).build())
						.build();

		// A Log4j builder returns null when its settings are invalid. In that case the logger is
		// taken from the existing configuration without the rolling file.
		if(appender == null)
		{
			System.out.println("Appender is Null");
			log4j = LogManager.getLogger(loggerKey);
			return;
		}
		appender.start();
		config.addAppender(appender);
		AppenderRef ref = AppenderRef.createAppenderRef("RollAppender", null, null);
		AppenderRef[] refs = new AppenderRef[] {ref};

		// Additivity false keeps events from also going to the root logger's appenders.
		// Include-location must be on for %F:%L in the layout to resolve.
		LoggerConfig loggerConfig = LoggerConfig.newBuilder()
				.withAdditivity(false)
				.withLevel(Level.INFO)
				.withLoggerName(loggerKey)
				.withIncludeLocation(String.valueOf(true))
				.withConfig(config)
				.withRefs(refs)
				.build();
		loggerConfig.addAppender(appender, null, null);
		config.addLogger(loggerKey, loggerConfig);
		// Without this refresh, Logger instances already created would keep their old
		// configuration and skip the new appender.
		ctx.updateLoggers();
		log4j = LogManager.getLogger(loggerKey);
	}//End of InitializeLogger()

	public Logger GetLoggerObject()
	{
		return log4j;
	}
}//End of Class CloudLogger
