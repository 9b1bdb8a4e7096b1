package com.SCTServer.Scheduler;

import org.quartz.JobExecutionContext;

/**
 * Stand-in for the outside scheduler helper: each Quartz job's execute hands it a fresh instance
 * of the job, and it calls on that instance the public no-argument method that the job's data map
 * names under "method".
 */
public class SchedulerClass {

	public static final String METHOD_KEY = "method";

	public SchedulerClass(JobExecutionContext context, Object job) throws Exception {
		String method = context.getMergedJobDataMap().getString(METHOD_KEY);
		job.getClass().getMethod(method).invoke(job);
	}
}
