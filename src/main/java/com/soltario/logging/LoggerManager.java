package com.soltario.logging;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

/**
 * Hands out log4j loggers that print to the console.
 */
public class LoggerManager {

	private static final LoggerManager INSTANCE = new LoggerManager();

	private LoggerManager() {
	}

	public static LoggerManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Returns the logger named loggerName at the level that levelName names. The console appender
	 * named appenderName is added only once, so repeated calls print each line once.
	 * fileName and pattern are not used.
	 */
	public synchronized Logger getLogger(String levelName, String appenderName, String fileName, String pattern, String loggerName) {
		Logger logger = Logger.getLogger(loggerName);
		logger.setLevel(Level.toLevel(levelName));
		if (logger.getAppender(appenderName) == null) {
			ConsoleAppender appender = new ConsoleAppender(new PatternLayout("%d %-5p %c - %m%n"));
			appender.setName(appenderName);
			logger.addAppender(appender);
		}
		return logger;
	}
}
