/*
 * Seeds two send_sms rows, starts the default Quartz scheduler paused, fires the archiver job by
 * its key and waits on a latch that a job listener releases when a job has run. The scheduler is
 * shut down, waiting for running jobs, before the tables are checked, so the counts see the job's
 * finished work.
 */
package com.zalnevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.quartz.listeners.JobListenerSupport;

/**
 * The scheduler as Main starts it: the jobs of quartz_jobs.xml, and one fired now that runs
 * through SchedulerClass to its method.
 */
public class SchedulerTest {

	@Test
	public void firedJobRunsItsMethodThroughSchedulerClass() throws Exception {
		// Both rows start in send_sms with an empty archive, so afterwards send_sms must be empty
		// and the archive must hold exactly two archived rows.
		TestDb.exec("TRUNCATE send_sms", "TRUNCATE send_sms_archive",
				"INSERT INTO send_sms (cellno, type, dt, status) VALUES ('03001234567', 1, now(), 100), ('03007654321', 1, now(), 100)");

		Scheduler scheduler = StdSchedulerFactory.getDefaultScheduler();
		final CountDownLatch done = new CountDownLatch(1);
		scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
			public String getName() {
				return "test";
			}

			public void jobWasExecuted(JobExecutionContext context, JobExecutionException e) {
				done.countDown();
			}
		});
		try {
			// Pausing before start holds back the triggers the loaded jobs already have, so the
			// latch is meant for the job fired by hand below.
			scheduler.pauseAll();
			scheduler.start();
			// 35 is the number of jobs the loaded job file must define; adding or removing a job
			// there changes it.
			assertEquals(35, scheduler.getJobKeys(GroupMatcher.anyJobGroup()).size());
			scheduler.triggerJob(JobKey.jobKey("SendSmsArchiver.archieveSendSmsTable"));
			// Waiting at most 30 seconds turns a job that never finishes into a failure instead of
			// a hang.
			assertTrue(done.await(30, TimeUnit.SECONDS));
		} finally {
			// shutdown(true) waits for executing jobs, and it runs even when an assertion fails,
			// so the default scheduler is not left running.
			scheduler.shutdown(true);
		}
		assertEquals(0L, TestDb.value("SELECT count(*) FROM send_sms"));
		assertEquals(2L, TestDb.value("SELECT count(*) FROM send_sms_archive WHERE archived_dt IS NOT NULL"));
	}
}
