/*
 * Drives MessageProcessor.processMessage with scripted SMS sequences from two test numbers.
 * Replies are checked against menu texts read from the menu table, and the status, group and
 * member rows left behind are checked too. Each test starts with empty session and status tables
 * and deletes the two subscribers afterwards. sms() ages earlier history rows before every message
 * so that the newest row marks the current menu position. Within a test the order of sms() calls
 * matters, because each reply depends on what the same number sent before.
 */
package com.zalnevia.menu;

import static org.junit.Assert.assertEquals;

import com.agiserver.helper.common.ConfigurationLoader;
import com.zalnevia.TestDb;
import com.zalnevia.common.MessageProcessor;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * One inbound SMS at a time through MessageProcessor.processMessage, against the menus of
 * db/seed-menu.sql: direct commands, menu navigation and the menu actions, for two numbers.
 */
public class MessageProcessorTest {

	/**
	 * Local-format numbers; sms() rewrites them to the 92 form, so 03071000001 reaches the
	 * processor as 923071000001.
	 */
	private static final String A = "03071000001", B = "03071000002";
	private static final String BAD_STATUS = "App ka daj kiya giya status Zentel K Quwaid-o-Zawbit k mutabiq nahin hai.";
	private static final String BAD_NUMBER = "App ka darj kia giya number darusht nahin. sahi tareeka 03451234567";
	private static final String WRONG = "App nay ghalat inderaj kiya hai";
	/**
	 * Suffix of replies that offer going back one menu (9) or to the main menu (0); compared
	 * verbatim, so the newlines and spacing matter.
	 */
	private static final String BACK = "\n9. Pichla Menu\n0. Main Menu";

	@Before
	public void clean() throws Exception {
		// Truncates every session and status table the tests read. Menu positions, groups and
		// statuses from one test therefore never reach the next. The menu table is left intact
		// because it is the reference text.
		TestDb.exec("TRUNCATE sms_history", "TRUNCATE user_status", "TRUNCATE user_group", "TRUNCATE user_group_member",
				"TRUNCATE last_selected_group", "TRUNCATE last_ind_number", "TRUNCATE last_selected_template");
	}

	@After
	public void dropSubscribers() throws Exception {
		// Only the two test numbers are removed, since stopResumeHelpAndTemplates inserts them and
		// subscriber is not truncated.
		TestDb.exec("DELETE FROM subscriber WHERE cellno IN ('" + A + "', '" + B + "')");
	}

	/** Sends the texts one by one from the number (given as the operator's 92... msisdn), a minute apart; the last reply. */
	private static String sms(String cellno, String... texts) throws Exception {
		// Stays null when no text is given.
		String reply = null;
		for (String text : texts) {
			// the last menu is read by sms_history.dt (whole seconds): earlier messages are made older
			TestDb.exec("UPDATE sms_history SET dt = dt - INTERVAL 1 MINUTE");
			// The leading 0 is replaced by 92: "03071000002" becomes "923071000002".
			reply = new MessageProcessor().processMessage("92" + cellno.substring(1), text);
		}
		return reply;
	}

	private static String menu(String menuType) throws Exception {
		// Menu text from the seed data; tests compare whole replies against it.
		return (String) TestDb.value("SELECT msg FROM menu WHERE menu_type=?", menuType);
	}

	/** Rows as "[a, b] [c, d]". */
	private static String rows(String sql) throws Exception {
		StringBuilder s = new StringBuilder();
		for (Map<String, Object> row : TestDb.rows(sql)) {
			// Each row prints as its value list, e.g. "[03071000001, family]", joined by single
			// spaces; an empty result gives "". The expected strings assume the values come back
			// in select order.
			s.append(s.length() > 0 ? " " : "").append(row.values());
		}
		return s.toString();
	}

	private static String statuses() throws Exception {
		// The third column is the group name when group_id joins, otherwise ind_cellno; a general
		// status shows null there, as in "[03071000002, GEN, null, ...]". Ordering by id keeps
		// creation order.
		return rows("SELECT us.cellno, us.status_type, ifnull(ug.group_name, us.ind_cellno), us.status FROM user_status us"
				+ " LEFT JOIN user_group ug ON ug.id=us.group_id ORDER BY us.id");
	}

	private static String members() throws Exception {
		// Inner join: only members whose group row exists are listed, in insertion order.
		return rows("SELECT m.cellno, g.group_name, m.member_cellno FROM user_group_member m JOIN user_group g ON g.id=m.group_id ORDER BY m.id");
	}

	@Test
	public void menuNavigation() throws Exception {
		// "0" and " Menu " both reach the main menu, so surrounding spaces and the capital letter
		// make no difference.
		assertEquals(menu("menu"), sms(A, "0"));
		assertEquals(menu("menu"), sms(B, " Menu "));
		assertEquals(menu("gen_menu"), sms(A, "1"));
		assertEquals(menu("menu"), sms(A, "9"));
		// "7" is no main-menu option: the reply is the INVALID_SMS property, a newline, then the
		// main menu again.
		assertEquals(ConfigurationLoader.getProperty("INVALID_SMS") + "\n" + menu("menu"), sms(A, "7"));
		// Three messages in one call: 1 and 1 go two levels down, and 9 returns one level to
		// gen_menu.
		assertEquals(menu("gen_menu"), sms(B, "1", "1", "9"));
	}

	@Test
	public void generalStatusActions() throws Exception {
		// Path 0 (main) → 1 (general) → 1 (own text) → the text, which the reply echoes.
		assertEquals("App ka general status yeh hai:\nKhet mein hoon", sms(A, "0", "1", "1", "Khet mein hoon"));
		// Option 2 takes a template instead of free text; "1" picks the first one.
		assertEquals("App ka general status yeh hai:\nMain abhi masroof hoon", sms(B, "0", "1", "2", "1"));
		// Rejected text gets BAD_STATUS and is not stored, as the final statuses() check shows.
		assertEquals(BAD_STATUS, sms(B, "0", "1", "1", "Yeh KUTTA hai"));
		// Option 3 clears A's general status, leaving only B's row in user_status.
		assertEquals("App ka general status hata diya giya hai", sms(A, "0", "1", "3"));
		assertEquals("[03071000002, GEN, null, Main abhi masroof hoon]", statuses());
	}

	@Test
	public void groupActions() throws Exception {
		// 0 → 2 (groups) → 2 (create) → group name; the name comes back in angle brackets.
		assertEquals("<family> group bana diya giya hai:" + BACK, sms(A, "0", "2", "2", "family"));
		sms(A, "0", "2", "2", "friends");
		sms(B, "0", "2", "2", "kisan", "0", "2", "2", "mandi");
		// Lists only the sender's groups, numbered in creation order; B's kisan and mandi are
		// absent.
		assertEquals("Aap k groups yeh hain:\n1.family\n2.friends\n", sms(A, "0", "2", "1"));
		// After the list, "2" selects friends. The grp_2 menu is returned with its #groupName#
		// placeholder filled.
		assertEquals(menu("grp_2").replace("#groupName#", "<friends>"), sms(A, "2"));
		// "1" plus text then sets the status on the group chosen by the previous message.
		assertEquals("App kay Group <friends> par status yeh hai:\nSab khairiyat", sms(A, "1", "Sab khairiyat"));
		assertEquals(BAD_STATUS, sms(A, "0", "2", "1", "1", "1", "kutta"));
		// Option 4 of the group menu adds a member. The 11-digit 0-prefixed form is accepted,
		// while the 10-digit form on the next line gets BAD_NUMBER.
		assertEquals("03071000009 ko <friends> mein add kar diya giya hai\n 0.Main Menu", sms(A, "0", "2", "1", "2", "4", "03071000009"));
		assertEquals(BAD_NUMBER, sms(A, "0", "2", "1", "2", "4", "3071000009"));
		assertEquals("App kay Group <mandi> par status yeh hai:\nHum kheton mein kaam kar rahe hain", sms(B, "0", "2", "1", "2", "2", "1"));
		// Option 3 on a group without a status just reports that and offers navigation.
		assertEquals("<family> pe Koi status set nahin" + BACK, sms(A, "0", "2", "1", "1", "3"));
		// Option 3 on a group with a status asks for confirmation; the next "1" removes it.
		assertEquals("<friends> pe yeh status set hai: \"Sab khairiyat\". Kya aap yeh status khatam karna chahte hain?\n1. Haan" + BACK,
				sms(A, "0", "2", "1", "2", "3"));
		assertEquals("<friends> par sey status hata diya giya hai", sms(A, "1"));
		assertEquals("[03071000001, family] [03071000001, friends] [03071000002, kisan] [03071000002, mandi]",
				rows("SELECT cellno, group_name FROM user_group ORDER BY id"));
		// Only B's mandi status remains. A's friends status was removed, family never had one, and
		// "kutta" was rejected.
		assertEquals("[03071000002, GRP, mandi, Hum kheton mein kaam kar rahe hain]", statuses());
		assertEquals("[03071000001, friends, 03071000009]", members());
	}

	@Test
	public void individualStatusActions() throws Exception {
		// The option and the number come in one message ("1 03071000009"). The ind_3 menu is
		// returned with #indNumber# filled.
		assertEquals(menu("ind_3").replace("#indNumber#", "<03071000009>"), sms(A, "0", "3", "1 03071000009"));
		assertEquals("<03071000009>  key liye status yeh hai:\nGhar par hoon", sms(A, "1", "Ghar par hoon"));
		// The template path puts the spaces differently from the free-text reply above; both are
		// asserted verbatim.
		assertEquals(" <03071000008> key liye status yeh hai:\nMain abhi masroof hoon", sms(A, "0", "3", "1 03071000008", "2", "1"));
		// A number without its leading 0 is rejected, and the reply quotes the whole input.
		assertEquals("\"1 3071000007\" App ka darj kiya giya number darusht nahin.", sms(A, "0", "3", "1 3071000007"));
		assertEquals("<03071000007> ke liye koi status set nahin" + BACK, sms(A, "0", "3", "1 03071000007", "3"));
		// B's status for the same number is kept apart from A's.
		sms(B, "0", "3", "1 03071000009", "1", "Khet par");
		// Option 2 lists only A's individual statuses, in creation order, each with a trailing
		// space and newline.
		assertEquals("Status tabdeel karne keliye number reply karain:\n1.03071000009 Status \"Ghar par hoon\" \n"
				+ "2.03071000008 Status \"Main abhi masroof hoon\" \n", sms(A, "0", "3", "2"));
		assertEquals("<03071000009> ke liye yeh status set hai: \"Ghar par hoon\". Kya aap yeh status khatam karna chahte hain?\n1. Haan"
				+ BACK, sms(A, "1", "3"));
		assertEquals("<03071000009> par sey status hata diya giya hai", sms(A, "1"));
		// A's status for 03071000009 is gone; B's for the same number stays.
		assertEquals("[03071000001, IND, 03071000008, Main abhi masroof hoon] [03071000002, IND, 03071000009, Khet par]", statuses());
	}

	@Test
	public void templateActions() throws Exception {
		// Plain-text commands create the groups without menu navigation, so the template flows
		// have groups to choose from.
		sms(A, "create group family", "create group friends");
		sms(B, "create group kisan", "create group mandi");
		// 0 → 4 → 1 opens the template submenu; its option 1 applies the template as general
		// status.
		assertEquals(menu("template_sub_menu"), sms(A, "0", "4", "1"));
		assertEquals("App ka general status yeh hai:\nMain abhi masroof hoon", sms(A, "1"));
		// Option 2 targets a group: the sender's groups are listed, and the next number picks one.
		assertEquals("Aap k groups yeh hain:\n1.family\n2.friends\n", sms(A, "0", "4", "1", "2"));
		assertEquals("App kay Group <friends> par status yeh hai:\nMain abhi masroof hoon", sms(A, "2"));
		assertEquals("App kay Group <kisan> par status yeh hai:\nMain abhi masroof hoon", sms(B, "0", "4", "1", "2", "1"));
		// Option 3 targets an individual: the next message is the number.
		assertEquals("<03071000009>  key liye status yeh hai:\nMain abhi masroof hoon", sms(B, "0", "4", "1", "3", "03071000009"));
		assertEquals("[03071000001, GEN, null, Main abhi masroof hoon] [03071000001, GRP, friends, Main abhi masroof hoon]"
				+ " [03071000002, GRP, kisan, Main abhi masroof hoon] [03071000002, IND, 03071000009, Main abhi masroof hoon]", statuses());
	}

	@Test
	public void directStatusCommands() throws Exception {
		// Commands take the form "set general <text>", "set <number> <text>" or "set <name>
		// <text>".
		assertEquals("App ka General status yeh hai:Kaam par hoon", sms(A, "set general Kaam par hoon"));
		assertEquals("<03071000009> kay liye status: <ghar> set kar diya gaya hai.", sms(A, "set 03071000009 ghar"));
		// "team" was never created, yet it appears in user_group at the end, so setting a status
		// on an unknown name also creates that group.
		assertEquals("Group <team> ka status: <meeting set kar diya gaya hai.", sms(A, "set team meeting"));
		// A 10-digit number yields the WRONG reply.
		assertEquals(WRONG, sms(A, "set 0307100000 ghar"));
		sms(B, "create group kisan", "set kisan fasal", "set mandi rate");
		assertEquals("kisan pay status hai fasal", sms(B, "view kisan"));
		// "view" without an argument shows the general status.
		assertEquals("App ka general statusKaam par hoon", sms(A, "view"));
		assertEquals("03071000009 ka status hai ghar", sms(A, "view 03071000009"));
		assertEquals("team pay status hai meeting", sms(A, "view team"));
		// "clear <group>" removes the status but keeps the group, as the final user_group check
		// shows.
		assertEquals("<kisan> par sey status hata diya giya hai", sms(B, "clear kisan"));
		assertEquals("03071000009 kay liye indevidual status hata diya giya hai", sms(A, "del 03071000009"));
		// "del" without an argument removes the general status.
		assertEquals("App ka general status hata diya giya hai", sms(A, "del"));
		assertEquals("[03071000001, GRP, team, meeting] [03071000002, GRP, mandi, rate]", statuses());
		assertEquals("[03071000001, team] [03071000002, kisan] [03071000002, mandi]", rows("SELECT cellno, group_name FROM user_group ORDER BY id"));
	}

	@Test
	public void directGroupCommandsActOnTheNamedGroupOnly() throws Exception {
		// A and B both own a group named family, so each command must act within the sender's
		// groups only.
		sms(A, "create group family", "create group friends");
		sms(B, "create group family", "create group team");
		assertEquals("'03071000009' ko 'family' mein add kar diya giya hai", sms(A, "add family 03071000009"));
		sms(A, "add friends 03071000009", "add friends 03071000008");
		// B's member of its own family survives A's "del family" below, as members() shows.
		sms(B, "add family 03071000009");
		assertEquals(WRONG, sms(A, "add family 3071000007"));
		assertEquals("Group family mein yeh memebers hein:\n03071000009\n", sms(A, "list members family"));
		assertEquals("03071000009 ko group family say nikal diya giya hai", sms(A, "del family 03071000009"));
		assertEquals("[03071000001, friends, 03071000009] [03071000001, friends, 03071000008] [03071000002, family, 03071000009]", members());
		// "exclude" removes a single member like "del".
		assertEquals("03071000008 ko group friends say nikal diya giya hai", sms(A, "exclude friends 03071000008"));
		sms(A, "add family 03071000007");
		// "clear all <group>" empties the group but keeps its row.
		assertEquals("Group:friends mein say tamaam number nikaal diye gay hein", sms(A, "clear all friends"));
		assertEquals("Group 'family' ka naam 'parivar' say change kar diya giya hai.", sms(A, "rename group family parivar"));
		// Renaming keeps the group id, so parivar still sorts first in user_group and its member
		// stays attached.
		assertEquals("[03071000002, family, 03071000009] [03071000001, parivar, 03071000007]", members());
		assertEquals("[03071000001, parivar] [03071000001, friends] [03071000002, family] [03071000002, team]",
				rows("SELECT cellno, group_name FROM user_group ORDER BY id"));
	}

	@Test
	public void stopResumeHelpAndTemplates() throws Exception {
		// STOP and resume act on subscriber rows, so both numbers are inserted here;
		// dropSubscribers deletes them afterwards.
		TestDb.exec("INSERT INTO subscriber (cellno, is_active) VALUES ('" + A + "', 1), ('" + B + "', 1)");
		assertEquals("App k tamam status rok diye gay hein. Status bhejnay k amal ko bahal karnay k liye RESUME likh kar reply karein", sms(A, "STOP"));
		// Only the sender's allow_send is switched off; B's stays true.
		assertEquals("[03071000001, false] [03071000002, true]", rows("SELECT cellno, allow_send FROM subscriber WHERE cellno IN ('" + A + "', '" + B + "')"));
		assertEquals("App k tamam status bahal diye gay hein.", sms(A, "resume"));
		assertEquals(true, TestDb.value("SELECT allow_send FROM subscriber WHERE cellno=?", A));
		assertEquals("Template List:\n1: Main abhi masroof hoon\n", sms(B, "list templates"));
		assertEquals("Status set karnay ke liye SET aur main menu pe Janay ke liye MENU likh ke bhejen."
				+ " Intro Me message ke sath call karnay ke liye number se pehle 73 lagain.", sms(B, "help"));
	}
}
