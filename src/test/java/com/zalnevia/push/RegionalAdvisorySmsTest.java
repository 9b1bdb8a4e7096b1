package com.zalnevia.push;

import static org.junit.Assert.assertEquals;

import com.zalnevia.TestDb;
import com.zalnevia.job.SendGeneralAdvisorySmsGB;
import com.zalnevia.job.SendGeneralAdvisorySmsKpk;
import com.zalnevia.job.SendGeneralAdvisorySmsSindh;
import com.zalnevia.job.SendLiveStockEveningSmsGB;

import java.util.Arrays;

import org.junit.Test;

/**
 * GB, KPK and Sindh general advisories and GB's evening livestock SMS: queued into send_sms_gb /
 * _kpk / _sindh, then pushed with each subscriber's weather text of the day.
 */
public class RegionalAdvisorySmsTest extends PushTestBase {

	/** Queues for a located SMS subscriber of the province, not for one on IVR only. */
	private static void assertQueued(Runnable create, String table, int type, String province, int n) throws Exception {
		String cellno = subscriber(n, province, "district");
		subscriber(n + 1, province, "district");
		TestDb.exec("UPDATE subscriber SET bc_mode = 'IVR' WHERE cellno = '0305000" + (n + 1) + "'");

		create.run();

		assertEquals(Arrays.asList("92305000" + n + " " + type + " -100 district tehsil 35." + n + "00 74." + n + "00"),
				column("SELECT concat_ws(' ', cellno, type, status, district, tehsil, lat, lng) FROM " + table
						+ " WHERE cellno LIKE '92305%'"));
		assertEquals(province, TestDb.value("SELECT province FROM sub_daily_usage_stats WHERE cellno = ? AND mt_sms = 1", cellno));
	}

	/**
	 * Sends subscribers n..n+count-1 their own weather text in threads of two, marks them 100, and
	 * leaves the rows of another type, day or status in their id range alone.
	 */
	private void assertPushed(Runnable push, String table, int type, String province, String awType, int n, int count)
			throws Exception {
		for (int i = n; i < n + count; i++) {
			queued(table, type, i);
			weather(province, awType, i);
			if (i == n) {
				inRange(table, type, type == 12 ? 13 : 12);
			}
		}

		push.run();

		await(count, "SELECT count(*) FROM " + table + " WHERE cellno LIKE '92305000%' AND status = 100 AND send_dt IS NOT NULL");
		assertEquals(expected(n, n + count - 1), sent());
		assertInRangeLeftAlone(table);
	}

	@Test
	public void gbGeneralAdvisoryIsQueued() throws Exception {
		assertQueued(() -> new SendGeneralAdvisorySmsGB().createGeneralAdvisorySendSmsQuery(), "send_sms_gb", 12, "gb", 2101);
	}

	@Test
	public void gbGeneralAdvisoryIsPushed() throws Exception {
		assertPushed(() -> new SendGeneralAdvisorySmsGB().pushGeneralAdvisorySmsContent(), "send_sms_gb", 12, "gb", "200", 2201, 5);
	}

	@Test
	public void kpkGeneralAdvisoryIsQueued() throws Exception {
		assertQueued(() -> new SendGeneralAdvisorySmsKpk().createGeneralAdvisorySendSmsQuery(), "send_sms_kpk", 14, "kpk", 3101);
	}

	@Test
	public void kpkGeneralAdvisoryIsPushedWhenTheBatchFillsItsThreadsExactly() throws Exception {
		assertPushed(() -> new SendGeneralAdvisorySmsKpk().pushGeneralAdvisorySmsContent(), "send_sms_kpk", 14, "kpk", "400", 3201, 4);
	}

	@Test
	public void sindhGeneralAdvisoryIsQueued() throws Exception {
		assertQueued(() -> new SendGeneralAdvisorySmsSindh().createGeneralAdvisorySendSmsQuery(), "send_sms_sindh", 15, "sindh", 4101);
	}

	@Test
	public void sindhGeneralAdvisoryIsPushed() throws Exception {
		assertPushed(() -> new SendGeneralAdvisorySmsSindh().pushGeneralAdvisorySmsContent(), "send_sms_sindh", 15, "sindh", "300", 4201, 3);
	}

	@Test
	public void gbEveningLivestockSmsIsQueued() throws Exception {
		assertQueued(() -> new SendLiveStockEveningSmsGB().createEveningAdvisorySendSmsQuery(), "send_sms_gb", 13, "gb", 5101);
	}

	@Test
	public void gbEveningLivestockSmsIsPushed() throws Exception {
		assertPushed(() -> new SendLiveStockEveningSmsGB().pushEveningSmsContent(), "send_sms_gb", 13, "gb", "200", 5201, 2);
	}
}
