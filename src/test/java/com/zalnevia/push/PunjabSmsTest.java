/*
 * Checks two Punjab SMS paths. Queueing writes send_sms rows with status -100 and a mt_sms count
 * for today: news for alert subscribers, advisory for subscribers with a district. Pushing sends
 * the queued rows of one type through the gateway stub in several threads and marks them 100. Rows
 * made by inRange must stay untouched. await polls a count because sending finishes on other
 * threads.
 */
package com.zalnevia.push;

import static org.junit.Assert.assertEquals;

import com.zalnevia.TestDb;
import com.zalnevia.job.PunjabAdvisorySms;
import com.zalnevia.job.PushAutoWeatherAdvisory;
import com.zalnevia.job.PushContentSms;

import java.util.Arrays;

import org.junit.Test;

/** Punjab's news and weather advisory SMS: queued from subscriber, pushed through Kannel. */
public class PunjabSmsTest extends PushTestBase {

	/**
	 * Already URL-encoded; sent() expects it unchanged.
	 */
	private static final String NEWS = "Rain+today+%D8%A8%D8%A7%D8%B1%D8%B4";

	private static Integer news(int isSent) throws Exception {
		// Truncating first makes max(id) the inserted row. isSent is 0 for the queueing test and
		// 100 for the push tests.
		TestDb.exec("TRUNCATE sms_push_news", "INSERT INTO sms_push_news (sms_text, is_sent, dt_created) VALUES ('" + NEWS + "', " + isSent + ", now())");
		return (Integer) TestDb.value("SELECT max(id) FROM sms_push_news");
	}

	@Test
	public void newsIsQueuedForPunjabSmsSubscribers() throws Exception {
		Integer id = news(0);
		String listener = subscriber(1101, "punjab", "lahore");
		subscriber(1102, "punjab", "lahore");
		// alert_type 100 keeps 1102 out of the news queue.
		TestDb.exec("UPDATE subscriber SET alert_type = 100 WHERE cellno = '03050001102'");

		new PushContentSms().createNewsSendSmsQuery();

		assertEquals(Arrays.asList("923050001101 9 -100 " + id), column("SELECT concat_ws(' ', cellno, type, status, news_sms_id) FROM send_sms WHERE cellno LIKE '92305%'"));
		// Queueing sets is_sent to 100, the value the push tests start from.
		assertEquals(100, TestDb.value("SELECT is_sent FROM sms_push_news WHERE id = ?", id));
		assertEquals(1, TestDb.value("SELECT mt_sms FROM sub_daily_usage_stats WHERE cellno = ? AND dt = curdate()", listener));
	}

	@Test
	public void newsIsPushedInSeveralThreadsAndMarkedSent() throws Exception {
		Integer id = news(100);
		for (int n = 1111; n <= 1115; n++) {
			queued("send_sms", 9, n);
			if (n == 1111) {
				// A single inRange row of another type is added; assertInRangeLeftAlone checks
				// that the push left it as it was.
				inRange("send_sms", 9, 7);
			}
		}
		TestDb.exec("UPDATE send_sms SET news_sms_id = " + id + " WHERE cellno LIKE '92305%'");

		new PushContentSms().pushNewsSmsContent();

		await(5, "SELECT count(*) FROM send_sms WHERE cellno LIKE '92305000%' AND status = 100 AND send_dt IS NOT NULL");
		assertEquals(Arrays.asList("923050001111 " + NEWS, "923050001112 " + NEWS, "923050001113 " + NEWS,
				"923050001114 " + NEWS, "923050001115 " + NEWS), sent());
		assertInRangeLeftAlone("send_sms");
	}

	@Test
	public void eachNewsItemGoesOnlyToTheRowsQueuedForIt() throws Exception {
		Integer first = news(100);
		TestDb.exec("INSERT INTO sms_push_news (sms_text, is_sent, dt_created) VALUES ('Hail+tonight', 100, now())");
		Integer second = (Integer) TestDb.value("SELECT max(id) FROM sms_push_news");
		for (int n = 1121; n <= 1126; n++) {
			queued("send_sms", 9, n);
		}
		// Splits the rows by cellno: 1121–1124 get the first item and 1125–1126 the second. All
		// numbers have the same length, so string order matches numeric order.
		TestDb.exec("UPDATE send_sms SET news_sms_id = IF(cellno <= '923050001124', " + first + ", " + second + ") WHERE cellno LIKE '92305%'");

		new PushContentSms().pushNewsSmsContent();
		await(4, "SELECT count(*) FROM send_sms WHERE cellno LIKE '92305%' AND status = 100");
		// The second run is started after four rows are sent; after both runs six rows are sent,
		// each with the text of its own item.
		new PushContentSms().pushNewsSmsContent();

		await(6, "SELECT count(*) FROM send_sms WHERE cellno LIKE '92305%' AND status = 100");
		assertEquals(Arrays.asList("923050001121 " + NEWS, "923050001122 " + NEWS, "923050001123 " + NEWS,
				"923050001124 " + NEWS, "923050001125 Hail+tonight", "923050001126 Hail+tonight"), sent());
	}

	@Test
	public void advisoryIsQueuedForLocatedPunjabSubscribers() throws Exception {
		String located = subscriber(1201, "punjab", "lahore");
		// No district, so no advisory row is queued.
		subscriber(1202, "punjab", null);

		new PunjabAdvisorySms().punjabAdvisorySendSmsQuery();

		assertEquals(Arrays.asList("923050001201 7 -100 lahore 35.120100 74.120100"), column(
				"SELECT concat_ws(' ', cellno, type, status, district, lat, lng) FROM send_sms WHERE cellno LIKE '92305%'"));
		assertEquals(1, TestDb.value("SELECT mt_sms FROM sub_daily_usage_stats WHERE cellno = ? AND dt = curdate()", located));
	}

	@Test
	public void autoWeatherReachesEachSubscriberOfEveryThread() throws Exception {
		for (int n = 1301; n <= 1306; n++) {
			queued("send_sms", 7, n);
			if (n < 1306) { // the last one has no weather text: skipped, but marked with its batch
				weather("punjab", null, n);
			}
			if (n == 1301) {
				inRange("send_sms", 7, 9);
			}
		}

		new PushAutoWeatherAdvisory().sendSMStosubscibers();

		// Six rows reach status 100 even though only five messages are sent, because the one
		// without weather text is marked too.
		await(6, "SELECT count(*) FROM send_sms WHERE cellno LIKE '92305000%' AND status = 100");
		assertEquals(expected(1301, 1305), sent());
		assertInRangeLeftAlone("send_sms");
	}
}
