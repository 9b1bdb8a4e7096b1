/*
 * Queues one row for each of six push jobs, then runs every job twice: first with
 * KANNEL_MAX_STORE_SIZE at 3, then with a large limit but a status URL where nothing listens.
 * After both rounds nothing may have been sent, and every queued row must still have status -100.
 */
package com.zalnevia.push;

import static org.junit.Assert.assertEquals;

import com.zalnevia.TestDb;
import com.zalnevia.job.PushAutoWeatherAdvisory;
import com.zalnevia.job.PushContentSms;
import com.zalnevia.job.SendGeneralAdvisorySmsGB;
import com.zalnevia.job.SendGeneralAdvisorySmsKpk;
import com.zalnevia.job.SendGeneralAdvisorySmsSindh;
import com.zalnevia.job.SendLiveStockEveningSmsGB;

import java.net.ServerSocket;

import org.junit.Test;

/** The pushes holding back on Kannel's store size. */
public class KannelStoreTest extends PushTestBase {

	private static String silentKannel() throws Exception {
		// Binds a free port and closes it on return, leaving a URL on which no server answers.
		try (ServerSocket free = new ServerSocket(0)) {
			return "http://127.0.0.1:" + free.getLocalPort();
		}
	}

	@Test
	public void everyPushHoldsBackWhileTheStoreIsFullOrUnknown() throws Exception {
		// News row id 1 is what the type-9 row is linked to below, so the news push has content to
		// send.
		TestDb.exec("TRUNCATE sms_push_news", "INSERT INTO sms_push_news (id, sms_text, is_sent, dt_created) VALUES (1, 'news', 100, now())");
		// tables, types and pushes line up by index; row i belongs to number 92305000 + (6001 +
		// i).
		String[] tables = { "send_sms", "send_sms", "send_sms_gb", "send_sms_gb", "send_sms_kpk", "send_sms_sindh" };
		int[] types = { 9, 7, 12, 13, 14, 15 };
		Runnable[] pushes = { () -> new PushContentSms().pushNewsSmsContent(), () -> new PushAutoWeatherAdvisory().sendSMStosubscibers(),
				() -> new SendGeneralAdvisorySmsGB().pushGeneralAdvisorySmsContent(),
				() -> new SendLiveStockEveningSmsGB().pushEveningSmsContent(),
				() -> new SendGeneralAdvisorySmsKpk().pushGeneralAdvisorySmsContent(),
				() -> new SendGeneralAdvisorySmsSindh().pushGeneralAdvisorySmsContent() };
		for (int i = 0; i < pushes.length; i++) {
			queued(tables[i], types[i], 6001 + i);
		}
		TestDb.exec("UPDATE send_sms SET news_sms_id = 1 WHERE cellno LIKE '92305%' AND type = 9");
		for (String province : new String[] { "punjab", "gb", "kpk", "sindh" }) {
			for (int i = 0; i < pushes.length; i++) {
				// Every number gets weather rows in all four provinces, with the second argument
				// depending on the province.
				weather(province, province.equals("gb") ? "200" : province.equals("kpk") ? "400" : "300", 6001 + i);
			}
		}

		set("KANNEL_MAX_STORE_SIZE", "3");
		for (Runnable push : pushes) {
			push.run();
		}
		set("KANNEL_MAX_STORE_SIZE", "1000");
		set("KANNEL_STATUS_BASE_URL", silentKannel());
		for (Runnable push : pushes) {
			push.run();
		}

		// Gives any sending threads time to finish before the stub's record is checked.
		Thread.sleep(500);
		assertEquals(0, sent().size());
		for (int i = 0; i < pushes.length; i++) {
			assertEquals(tables[i], -100, TestDb.value("SELECT status FROM " + tables[i] + " WHERE cellno = ?", "92305000" + (6001 + i)));
		}
	}
}
