package com.zalnevia;

import com.zalnevia.cpa.CPAMain;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

/**
 * The CPA client for tests: initialised once per JVM with its listener on a free port, and the
 * lines that the given loggers write (MTs, SIP entries) collected in lines.
 */
public final class CpaClientLog {

	public static final List<String> lines = Collections.synchronizedList(new ArrayList<String>());
	private static final AppenderSkeleton appender = new AppenderSkeleton() {
		protected void append(LoggingEvent event) {
			lines.add(event.getRenderedMessage());
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	};

	private CpaClientLog() {
	}

	public static void init() throws Exception {
		if (CPAMain.getInstance().getMessageSender() == null) {
			try (ServerSocket s = new ServerSocket(0)) {
				TestSettings.set("CPA_LISTENER_PORT", String.valueOf(s.getLocalPort()));
			}
			CPAMain.getInstance().init();
		}
	}

	public static void attach(Class<?>... loggers) {
		for (Class<?> c : loggers) {
			Logger.getLogger(c).addAppender(appender);
		}
	}

	public static void detach(Class<?>... loggers) {
		for (Class<?> c : loggers) {
			Logger.getLogger(c).removeAppender(appender);
		}
	}
}
