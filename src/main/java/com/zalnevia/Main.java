package com.zalnevia;

import com.zalnevia.cpa.CPAMain;

import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;

/**
 * Starts the back end: the CPA client (MO handler, delivery reports, MT sender) and the Quartz
 * scheduler with the jobs of quartz_jobs.xml. Each argument names a job (e.g.
 * SendSmsArchiver.archieveSendSmsTable) to fire at once.
 */
public class Main {

	public static void main(String[] args) throws Exception {
		CPAMain.getInstance().init();
		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		scheduler.start();
		for (String job : args) {
			scheduler.triggerJob(JobKey.jobKey(job));
		}
	}
}
