/*
 * Turns one incoming text reply from a phone user into the reply text, using a menu flow whose
 * menus, options, actions and statuses are read and written through IntroMeDao. processMessage
 * normalises the sender's number to a local form and picks a route. Text that starts with a
 * direct-command keyword goes to DirectCommandHandler; "0" or "menu" returns the main menu; "9"
 * returns the previous message; anything else is checked against the options of the user's last
 * menu. A valid choice then either moves to the next menu, whose text is recorded with logHistory,
 * or runs a named action through processAction. The action can set, remove or show a general,
 * group or individual status.
 */
package com.zalnevia.common;

import com.agiserver.helper.common.ConfigurationLoader;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class MessageProcessor {

	private static final Logger logger = Logger
			.getLogger(MessageProcessor.class);

	/**
	 * The two steps turn any accepted prefix into a local number. For example "+923451234567"
	 * becomes "923451234567", then "0" plus "3451234567" gives "03451234567". The lowercased,
	 * trimmed command is used only for the keyword tests; the handler, the "0" and "9" checks and
	 * option validation all get the raw choice.
	 */
	public String processMessage(String cellno, String choice) {

		cellno = MessageProcessor.formatCellNumber(cellno);
		cellno = "0" + cellno.substring(2);
		logger.info(cellno + " processing :" + choice);

		String command = choice.toLowerCase();
		command = command.trim();
		if (checkIsDirectCommand(command)) {
			DirectCommandHandler dch = new DirectCommandHandler();
			return dch.handleCommand(choice, cellno);
		} else {
			if (choice.equals("0") || command.equals("menu")) {
				return getReplyMsgByMenu(cellno, "menu");
			} else {
				if (choice.equals("9")) {
					return getPreviousMsg(cellno);
				} else {
					if (validateOption(cellno, choice)) {
						return getReplyMsg(cellno, choice);
					} else {
						logger.info(cellno + "\tInvalid option");
						return getInvalidMsg(cellno);
					}
				}
			}

		}
	}

	/**
	 * get the next menu text
	 * 
	 * @param cellno
	 * @param choice
	 * @return
	 */
	String getReplyMsg(String cellno, String choice) {
		try {

			String originalChoice = choice;
			// When the last menu accepts free text ("any"), the whole reply is kept. Otherwise
			// only the first word selects the option, so "1 03451234567" looks up option "1". A
			// null options value throws here and is caught below, giving null.
			String lastMenuOpt = IntroMeDao.getlastMenuOptions(cellno);
			if (!lastMenuOpt.equals("any") && choice.contains(" ")) {
				String[] temparr = choice.split(" ");
				choice = temparr[0];
			}

			String lastMenu = IntroMeDao.getlastMenu(cellno);
			String nextMenu = IntroMeDao.getNextMenuText(lastMenu, choice);
			logger.info(cellno + "\tlastMenu: " + lastMenu + "\tnextMenu: "
					+ nextMenu);

			// A non-null next menu means the choice leads to another menu. Null means the choice
			// maps to an action instead.
			if (nextMenu != null) {

				if (lastMenu.equals("grp_1")) {
					IntroMeDao.logSelectedGroup(cellno, choice);
				}
				// originalChoice still holds the full text, so the number is everything after the
				// first space: "1 03451234567" gives "03451234567". With no space, indexOf is -1
				// and the whole string is checked, so a bare "1" fails the 11-character test.
				if (lastMenu.equals("ind_menu") && originalChoice.startsWith("1")) {
					logger.debug(cellno + "\t validating cellno format for individual status" + originalChoice);
					if (!validateCellnoFormate(originalChoice.substring(originalChoice
							.indexOf(" ") + 1)))
						return "\"" + originalChoice
								+ "\" App ka darj kiya giya number darusht nahin.";
					logger.debug(cellno + "\t validcellno");
					IntroMeDao.logSelectedIndNumberNew(cellno, originalChoice
							.substring(originalChoice.indexOf(" ") + 1));
				}
				if (lastMenu.equals("ind_2")) {
					IntroMeDao.logSelectedIndNumberExisting(cellno, choice);
				}

				// The menu text may hold the placeholders #groupName# and #indNumber#. These are
				// filled with the last selected group name or individual number, wrapped in angle
				// brackets.
				String reply = getReplyMsgByMenu(cellno, nextMenu);
				if (reply.contains("#groupName#")) {
					logger.debug("replacing #groupName#");
					reply = reply.replace("#groupName#", "<"
							+ IntroMeDao.getLastSelectedGroup(cellno)
									.get("group_name") + ">");
				}
				if (reply.contains("#indNumber#")) {
					reply = reply.replace("#indNumber#", "<"
							+ IntroMeDao.getLastINDNumber(cellno) + ">");
				}
				return reply;
			} else {
				String nextAction = "";
				// For a free-text menu the action depends only on the menu. Otherwise it is looked
				// up by menu and first-word choice.
				if (IntroMeDao.getlastMenuOptions(cellno).equals("any")) {
					nextAction = IntroMeDao.getNextAction(lastMenu);
				} else {
					nextAction = IntroMeDao.getNextAction(lastMenu, choice);
				}

				logger.info(cellno + "\tlastMenu: " + lastMenu
						+ "\tnextAction: " + nextAction);
				if (nextAction == null) {
					return "Mauf kijye ga app ki darkhwast par is waqt amal nahin kiya ja sakta";
				} else {
					return processAction(cellno, nextAction, choice);
				}
			}

		} catch (Exception e) {
			logger.info(cellno
					+ "Exception While getting menu text from DB", e);
			return null;
		}
	}

	/**
	 * get the menu text for the given menu
	 * 
	 * @param cellno
	 * @param menu
	 * @return
	 */
	String getReplyMsgByMenu(String cellno, String menu) {
		// Returns the stored text for the menu and records it against the cell number. On any
		// database exception it returns null instead of throwing.
		try {
			String text = IntroMeDao.getMenuText(menu);
			IntroMeDao.logHistory(cellno, menu, text);
			return text;
		} catch (Exception e) {
			logger.info(cellno
					+ "Exception While getting menu text from DB", e);
			return null;
		}
	}

	/**
	 * process for the given action
	 * 
	 * @param cellno
	 * @param action
	 * @param choice
	 * @return
	 */
	String processAction(String cellno, String action, String choice) {
		// Branches are tried in order, and prefix tests pick template actions. For example
		// "set_gen_template_5" takes the text after the last underscore as template ID "5".
		// "set_gen_from_template" does not match the "set_gen_template" prefix and falls through
		// to its own branch. Any exception, including a failed cast or a missing group row, yields
		// the generic apology text.
		try {
			logger.debug(cellno + "\tprocessing for action: " + action);
			// After each status is stored, it is read back, so the reply shows what was saved. A
			// null stored status gives the "not set" text with a pointer to menu 0.
			if (action.startsWith("set_gen_template")) {
				String tempateId = action.substring(action.lastIndexOf('_') + 1);
				logger.info(cellno
						+ "\tsetting general status to template ID"
						+ tempateId);
				IntroMeDao.setGeneralStatusFromTemplate(cellno, tempateId);
				String status = (String) IntroMeDao.getGeneralStatus(cellno)
						.get("status");
				if (status == null)
					return "App ka General status set nahin hai.\n 0 Main Menu";
				else
					return "App ka general status yeh hai:\n" + status;
			} else if (action.equals("set_gen")) {
				logger.info(cellno);
				// filter returns true when the text holds a blocked word, or when the word list
				// could not be read. In both cases the status is refused before anything is
				// stored.
				if(filter(choice))return "App ka daj kiya giya status Zentel K Quwaid-o-Zawbit k mutabiq nahin hai.";
				IntroMeDao.setGeneralStatus(cellno, choice);
				
				String status = (String) IntroMeDao.getGeneralStatus(cellno).get(
						"status");
				if (status == null)
					return "App ka General status set nahin hai.\n 0 Main Menu";
				else
					return "App ka general status yeh hai:\n" + status;
			} else if (action.equals("delete_gen")) {
				IntroMeDao.delteGeneralStatus(cellno);
				return "App ka general status hata diya giya hai";
			} else if (action.startsWith("set_grp_template")) {
				String tempateId = action.substring(action.lastIndexOf('_') + 1);
				Map<String, Object> lastGroup = IntroMeDao
						.getLastSelectedGroup(cellno);

				// The cast unboxes the stored group id. A missing row or a null id throws and ends
				// in the catch block.
				int groupid = (Integer) lastGroup.get("group_id");
				String groupname = (String) lastGroup.get("group_name");
				logger.info(cellno + "\tsetting group status for "
						+ groupname + "to group template ID" + tempateId);
				IntroMeDao.setGroupStatusFromTemplate(cellno, tempateId,
						groupid);

				String status = (String) IntroMeDao.getGroupStatus(cellno,
						groupid).get("status");
				if (status == null)
					return "App kay Group <" + groupname
							+ "> par koi status set nahin hai.\n 0 Main Menu";
				else
					return "App kay Group <" + groupname
							+ "> par status yeh hai:\n" + status;
			} else if (action.equals("set_grp")) {
				if(filter(choice))return "App ka daj kiya giya status Zentel K Quwaid-o-Zawbit k mutabiq nahin hai.";
				
				Map<String, Object> lastGroup = IntroMeDao
						.getLastSelectedGroup(cellno);
				int groupid = (Integer) lastGroup.get("group_id");
				String groupname = (String) lastGroup.get("group_name");
				logger.info(cellno + "\tsetting group status for "
						+ groupname + "to group " + choice);
				IntroMeDao.setGroupStatus(cellno, choice, groupid);

				String status = (String) IntroMeDao.getGroupStatus(cellno, groupid)
						.get("status");
				if (status == null)
					return "App kay Group <" + groupname
							+ "> par koi status set nahin hai.\n 0 Main Menu";
				else
					return "App kay Group <" + groupname
							+ "> par status yeh hai:\n" + status;
			} else if (action.equals("get_user_groups")) {
				return IntroMeDao.getUserGroups(cellno, "grp_1");
			} else if (action.equals("create_grp")) {
				return IntroMeDao.createUserGroup(cellno, choice);
			} else if (action.equals("send_remove_grp_conf")) {
				return IntroMeDao.getGroupStatusRemoveConfirm(cellno);
			} else if (action.equals("remove_grp")) {
				return IntroMeDao.deleteGroupStatus(cellno);
			} else if (action.equals("add_number_grp")) {
				// The number the user entered must pass the 11-character "03" check before it is
				// added to the group.
				if (validateCellnoFormate(choice))
					return IntroMeDao.addNumberGroup(cellno, choice);
				else
					return "App ka darj kia giya number darusht nahin. sahi tareeka 03451234567";
			} else if (action.equals("get_ind_status")) {
				return IntroMeDao.getAllIndividualStatus(cellno);
			} else if (action.startsWith("set_ind_status")) {
				if(filter(choice))return "App ka daj kiya giya status Zentel K Quwaid-o-Zawbit k mutabiq nahin hai.";
				// The target number is the one stored earlier, when ind_menu or ind_2 was answered
				// in getReplyMsg, not the current choice.
				String lastNumber = IntroMeDao.getSelectedIndNumber(cellno);

				logger.info(cellno + "\tsetting Individual status for "
						+ lastNumber + "to  " + choice);
				IntroMeDao.setIndividualStatus(cellno, choice, lastNumber);

				String status = (String) IntroMeDao.getIndividualStatus(cellno,
						lastNumber).get("status");
				if (status == null)
					return " <" + lastNumber
							+ "> key liye koi status set nahin hai.\n 0 Main Menu";
				else
					return "<" + lastNumber + ">  key liye status yeh hai:\n"
							+ status;
			} else if (action.startsWith("set_ind_template_")) {
				String tempateId = action.substring(action.lastIndexOf('_') + 1);
				String lastNumber;
				lastNumber = IntroMeDao.getSelectedIndNumber(cellno);
				logger.info(cellno + "\tsetting indivudual status for "
						+ lastNumber + "to group template ID" + tempateId);
				IntroMeDao.setIndividualStatusFromTemplate(cellno, tempateId,
						lastNumber);

				String status = (String) IntroMeDao.getIndividualStatus(cellno,
						lastNumber).get("status");
				if (status == null)
					return " <" + lastNumber
							+ "> key liye koi status set nahin hai.\n 0 Main Menu";
				else
					return " <" + lastNumber + "> key liye status yeh hai:\n"
							+ status;
			} else if (action.equals("send_remove_ind_conf")) {
				return IntroMeDao.getIndividualStatusRemoveConfirm(cellno);
			} else if (action.equals("remove_ind")) {
				return IntroMeDao.deleteIndividualStatus(cellno);
			} else if (action.startsWith("template_sub_menu_")) {
				// Selecting a template only stores its ID and shows the template sub-menu. A later
				// "set_gen_from_template" action reads that ID back to set the general status.
				String tempateId = action.substring(action.lastIndexOf('_') + 1);
				IntroMeDao.logSelectedTemplateId(cellno, tempateId);

				return getReplyMsgByMenu(cellno, "template_sub_menu");
			} else if (action.equals("set_gen_from_template")) {
				String tempateId = String.valueOf(IntroMeDao
						.getSelectedTemplateId(cellno));
				logger.info(cellno
						+ "\tsetting general status to template ID"
						+ tempateId);
				IntroMeDao.setGeneralStatusFromTemplate(cellno, tempateId);
				String status = (String) IntroMeDao.getGeneralStatus(cellno)
						.get("status");
				if (status == null)
					return "App ka General status set nahin hai.\n 0 Main Menu";
				else
					return "App ka general status yeh hai:\n" + status;
			} else if (action.equals("get_user_groups_for_template")) {
				return IntroMeDao.getUserGroups(cellno, "template_grp_1");
			} else if (action.equals("set_template_as_grp")) {
				return IntroMeDao.setTemplateASGroupStatus(cellno, choice);
			} else if (action.equals("set_template_as_ind")) {
				// Here the choice itself is the target number, so it is validated and also used to
				// read the status back.
				if (validateCellnoFormate(choice)) {
					IntroMeDao.setTemplateAsIndividualStatus(cellno, choice);

					String status = (String) IntroMeDao.getIndividualStatus(
							cellno, choice).get("status");
					if (status == null)
						return " <" + choice
								+ "> key liye koi status set nahin hai.\n 0 Main Menu";
					else
						return "<" + choice
								+ ">  key liye status yeh hai:\n" + status;
				} else {
					return "App ka darj kia giya number darusht nahin. sahi tareeka 03451234567";
				}
			} else
				return "Mauf kijeiy ga iss wagt app ki darkhwast par amal nahin kiya ja sakta";

		} catch (Exception e) {
			logger.info(cellno
					+ "Exception while action:" + action, e);
			return "Mauf kijeiy ga iss wagt app ki darkhwast par amal nahin kiya ja sakta";
		}
	}

	/**
	 * get the previous menu text
	 * 
	 * @param cellno
	 * @return
	 */
	String getPreviousMsg(String cellno) {
		// Returns null when no previous row exists or on error. Otherwise the stored message is
		// returned and logged again under its original menu type.
		try {
			logger.info(cellno
					+ "getting prevoius Menu");
			Map<String, Object> prevoiusRow = IntroMeDao
					.getPrevoiusMenu(cellno);
			logger.debug(cellno
					+ "Previous Menu Row" + prevoiusRow);
			if (prevoiusRow == null) {
				return null;
			} else {
				String text = (String) prevoiusRow.get("msg");
				String menu = (String) prevoiusRow.get("menu_type");
				IntroMeDao.logHistory(cellno, menu, text);
				return text;
			}
		} catch (Exception e) {
			logger.info(cellno
					+ "Exception While getting sendPrevious", e);
			return null;
		}
	}

	void setGeneralStatus(String cellno, String choice) {

	}

	/**
	 * get the invalid message
	 * 
	 * @param cellno
	 * @return
	 */
	String getInvalidMsg(String cellno) {
		// The configured invalid-input text is followed by the last menu's text, so the user sees
		// their options again. If the last menu text cannot be read, only the configured text is
		// sent.
		try {
			return ConfigurationLoader.getProperty("INVALID_SMS")
					+ "\n"
					+ IntroMeDao.getlastMenutext(cellno);

		} catch (Exception e) {
			logger.error(
					cellno
							+ " Exception while validating options", e);
			return ConfigurationLoader.getProperty("INVALID_SMS");
		}
	}

	/**
	 * validate the choice with the previous menu options
	 * 
	 * @param cellno
	 * @param choice
	 * @return
	 */
	boolean validateOption(String cellno, String choice) {

		// Only the first word of the choice is checked, so "2 abc" is tested as "2". With options
		// "1|2|9" it matches. A single option without "|" must equal the choice exactly. Null
		// options reject the choice, and "any" accepts everything.
		try {
			logger.info(cellno
					+ " validating " + choice);
			String opt = IntroMeDao.getlastMenuOptions(cellno);
			logger.debug(cellno + "\tlast Menu options are\t" + opt);
			if (opt != null && opt.equals("any")) {
				return true;
			} else {
				if (choice.contains(" ")) {
					String[] temparr = choice.split(" ");
					choice = temparr[0];
				}
				logger.info(cellno
						+ " validating " + choice);
				if (opt != null && opt.equals("any")) {
					return true;
				} else if (opt != null && opt.contains("|")) {
					// The pipe is escaped because split takes a regular expression.
					String[] options = opt.split("\\|");
					boolean flag = false;

					for (String o : options) {
						logger.debug("checking " + choice + "=" + o);

						if (o.equals(choice)) {
							flag = true;
							logger.debug("matched ");
							break;
						}
					}
					logger.debug("returning " + flag);
					return flag;
				} else if (opt == null)
					return false;
				else {
					if (!opt.equals(choice))
						return false;
					else
						return true;
				}

			}

		} catch (Exception e) {

			logger.error(cellno + " Exception while validating options",
					e);
			return false;
		}
	}

	/**
	 * check command is direct command
	 * 
	 * @param command
	 * @return
	 */
	boolean checkIsDirectCommand(String command) {
		boolean flag = false;
		// These are prefix tests on the lowercased, trimmed text. Any word that begins with a
		// keyword also counts, so "settings" matches "set" and "delete" matches "del".
		if (command.startsWith("add") || command.startsWith("clear")
				|| command.startsWith("create group")
				|| command.startsWith("del") || command.startsWith("edit")
				|| command.startsWith("exclude") || command.startsWith("help")
				|| command.startsWith("list")
				|| command.startsWith("rename group")
				|| command.startsWith("resume") || command.startsWith("set")
				|| command.startsWith("view") || command.startsWith("stop")) {
			flag = true;
		}
		logger.debug("checking for direct command" + command + "\t"
				+ flag);
		return flag;
	}

	/**
	 * validate cell number formate
	 * 
	 * @param cellno
	 * @return
	 */
	boolean validateCellnoFormate(String cellno) {
		// Only the length and the "03" prefix are checked; the other characters are not tested for
		// digits. For example "03451234567" passes and "3451234567" fails.
		if (cellno != null && cellno.length() == 11 && cellno.startsWith("03"))
			return true;
		else
			return false;
	}
	/**
	 * Normalises to an international form without a plus sign. "+92345…" and "0092345…" become
	 * "92345…". "0345…" and "345…" gain a "92" prefix. Any other input is returned unchanged, and
	 * a null argument throws.
	 */
	public static String formatCellNumber(String cellNumber){
		if (cellNumber.startsWith("+92")){
			cellNumber=cellNumber.substring(1);
		}
		else if(cellNumber.startsWith("0092")){
			cellNumber=cellNumber.substring(2);
		}else if(cellNumber.startsWith("03")){
			cellNumber="92"+cellNumber.substring(1);
		} else if(cellNumber.startsWith("3")){
			cellNumber="92"+cellNumber;
		}
		return cellNumber;
	}
	/**
	 * Both the status and each filter word are lowercased, and the test is a plain substring
	 * match. For example, a filter word "abc" rejects "xABCx". The loop stops at the first match,
	 * with the flag true. If the word list cannot be read, the flag stays true, so the status is
	 * rejected.
	 */
	static boolean filter(String status){
		boolean flag=true;
		status=status.toLowerCase();
		try
		{
			
			List<Map<String,Object>> words =IntroMeDao.getFilterWords();
			for(Map<String,Object> wordRow:words){
				 String word=(String) wordRow.get("filter_text");
				 word=word.toLowerCase();
				 if(status.contains(word)){
					 flag=true;
					 break;
				 }
				 else
					 flag=false;
			}
		}
		catch (Exception e) {
		e.printStackTrace();
		logger.error("filter",e);
		flag=true;
		}
		return flag;
	}

}
