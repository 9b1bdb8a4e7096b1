/*
 * Data access for an SMS menu service, all run through the one JDBC connection handed out by
 * connection(). Menu navigation reads the menu and menu_engine tables, and each reply is logged to
 * sms_history so the next incoming message can be matched against the last menu and its allowed
 * options. Statuses live in user_status under three status_type values: GEN for a general status,
 * GRP per group_id and IND per ind_cellno. Multi-step menus carry a choice between messages
 * through last_selected_group, last_ind_number and last_selected_template, so the matching log or
 * select method must run before the methods that read those rows back.
 */
package com.zalnevia.common;

import com.agiserver.helper.DBHelper;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

public class IntroMeDao {
	/**
	 * Only connection() assigns this field, and it does so while holding the class lock; every
	 * query method calls connection() instead of reading the field directly.
	 */
	private static Connection connection;

	/**
	 * The one connection the menu and command queries share (DirectCommandHandler too), replaced
	 * when it is no longer valid. Each query used to take a new connection from the pool and never
	 * hand it back, which used up the database's connections within a few messages.
	 */
	static synchronized Connection connection() throws Exception {
		// Null on the first call; isValid takes its timeout in seconds, so a dead link can stall
		// this check for up to five seconds before a fresh connection replaces it.
		if (connection == null || !connection.isValid(5)) {
			connection = DBConnectionManager.getInstance().getConnection();
		}
		return connection;
	}
	/**
	 * The number counts as a subscriber only when a row for it also has is_active true; firstRow
	 * yielding null is read as no such row.
	 */
	public static boolean checksubscriber(String cellno) throws Exception{
		String query="select * from subscriber where cellno=? and is_active=true";
		Map<String,Object> subrow=DBHelper.getInstance().firstRow(query, connection(), cellno);

		if(subrow!=null){
			return true;
		}else{
			return false;
		}
	}
	/**
	 * Unlike checksubscriber there is no active flag, so any row for the number makes it postpaid.
	 */
	public static boolean checkIsPostPaid(String cellno) throws Exception{
		String query="select * from postpaid_numbers where cellno=? ";
		Map<String,Object> subrow=DBHelper.getInstance().firstRow(query, connection(), cellno);
		if(subrow!=null){
			return true;
		}else{
			return false;
		}
	}


	/**
	 * Returns the msg column of the menu row keyed by menu_type, or null when no such menu exists.
	 */
	public static String getMenuText(String menu) throws Exception	{
		String query="select msg from menu where menu_type=?";
		Map<String,Object> subrow=DBHelper.getInstance().firstRow(query, connection(), menu);

		if(subrow!=null){
			String text=(String)subrow.get("msg");
			return text;
		}else{
			return null;			
		}

	}
	/**
	 * The menu name is bound twice, once as menu_type and once inside the subquery that copies
	 * that menu's option into the history row; if the menu has no row, the scalar subquery yields
	 * NULL for option.
	 */
	public static void logHistory(String cellno,String menu,String text) throws Exception{
		String query="insert into sms_history "+
	     	" (cellno,menu_type,`option`,dt,msg) "+
			"values (?,?,(select `option` from menu where menu_type=? ),now(),?)";
		DBHelper.getInstance().executeDml(query, connection(),cellno,menu,menu,text);
	}
	/**
	 * Copies an existing history row, keeping its original dt. The copy gets a new, higher id, so
	 * getlastMenuOptions (ordered by id) sees it as latest, while getlastMenu and getlastMenutext
	 * order by dt.
	 */
	public static void logHistory(int previousId) throws Exception{
		String query="insert into sms_history "+
	     	" (cellno,menu_type,`option`,dt,msg) "+
			"select cellno,menu_type,`option`,dt,msg from sms_history where id=?";
		DBHelper.getInstance().executeDml(query, connection(),previousId);
	}
	/**
	 * Caller supplies the option string directly, which is how dynamically built lists log their
	 * allowed replies, for example "1|2|3" from getUserGroups.
	 */
	public static void logHistory(String cellno,String menu,String text,String option) throws Exception{
		String query="insert into sms_history "+
		" (cellno,menu_type,`option`,dt,msg) "+
				"values (?,?,?,now(),?)";
		DBHelper.getInstance().executeDml(query, connection(),cellno,menu,option,text);
	}

	/**
	 * Steps back one level: takes the latest logged menu for the number, finds a menu_engine row
	 * whose next_menu is that menu, then loads the full menu row of that parent. The second query
	 * has no ordering, so if several menus lead to the same next_menu, the database decides which
	 * parent is used.
	 */
	public static Map<String, Object> getPrevoiusMenu(String cellno) throws Exception{
		String lastMenu=getlastMenu(cellno);
		String query="select menu_type from menu_engine where next_menu=? ";
		String prevoiusMenu=(String) DBHelper.getInstance().singleResult(query, connection(),lastMenu);
		query="select * from menu where menu_type=? ";
		Map<String,Object> prevoiusMenuRow=DBHelper.getInstance().firstRow(query, connection(),prevoiusMenu);
		return  prevoiusMenuRow;
	}
	public static String getlastMenuOptions(String cellno) throws Exception{
		// Orders by id, so a row re-logged by logHistory(int) counts as the latest here.
		String query="select `option` from  sms_history uh where uh.cellno=? order by uh.id desc limit 1";
		String prevoiusMenuRow=(String) DBHelper.getInstance().singleResult(query, connection(),cellno);
		return  prevoiusMenuRow;
	}
	public static String getlastMenutext(String cellno) throws Exception{
		// Orders by dt rather than id, so two rows logged within the same now() value tie.
		String query="select msg from sms_history where cellno=? order by dt desc limit 1";
		String prevoiusMenuRow=(String) DBHelper.getInstance().singleResult(query, connection(),cellno);
		return  prevoiusMenuRow;
	}
	public static String getlastMenu(String cellno) throws Exception{
		String query="select menu_type from sms_history where cellno=? order by dt desc limit 1";
		String prevoiusMenuRow=(String) DBHelper.getInstance().singleResult(query, connection(),cellno);
		return  prevoiusMenuRow;
	}
	/**
	 * Returns the next_menu key, not message text; passing it to getMenuText gives the text of the
	 * menu reached by that option.
	 */
	public static String getNextMenuText(String menu,String choice) throws Exception{
		String query="select next_menu from menu_engine where menu_type=? and `option`=?";
		String prevoiusMenuRow=(String) DBHelper.getInstance().singleResult(query, connection(),menu,choice);
		return  prevoiusMenuRow;
	}
	/**
	 * Looks up by menu only, for menus whose action does not depend on which option was chosen.
	 */
	public static String getNextAction(String menu) throws Exception{
		String query="select next_action from menu_engine where menu_type=?";
		String prevoiusMenuRow=(String) DBHelper.getInstance().singleResult(query, connection(),menu);
		return  prevoiusMenuRow;
	}
	public static String getNextAction(String menu,String choice) throws Exception{
		String query="select next_action from menu_engine where menu_type=? and `option`=?";
		String prevoiusMenuRow=(String) DBHelper.getInstance().singleResult(query, connection(),menu,choice);
		return  prevoiusMenuRow;
	}
// select templates
	public static String getGeneralTemplates() throws	Exception {
		String query="select * from template where template_type=?";
		List<Map<String, Object>> templates=DBHelper.getInstance().query(query,connection(),"GEN");
		String templatesString="";
		String options="";
		for (Map<String, Object> map : templates) {
			templatesString=templatesString+map.get("id")+"."+map.get("template_text")+"\n";
			options=options+"|"+map.get("id");
		}
		options=options.isEmpty()?options:options.substring(1);
		return templatesString;

	}

	/**
	 * Returns the id and status of the number's GEN row, or null when none exists.
	 */
	public static Map<String, Object> getGeneralStatus(String cellno) throws	Exception {
		String query="select id,status from user_status where cellno=? and status_type='GEN'";
		return DBHelper.getInstance().firstRow(query,connection(),cellno);
	}
	/**
	 * Upsert done in two steps: read the GEN row, then update it by its id or insert a new GEN row
	 * with the current time.
	 */
	public static void setGeneralStatus(String cellno,String text) throws	Exception {
		Map<String,Object> row=getGeneralStatus(cellno);
		if(row!=null){
			String query="update user_status set status=? where cellno=? and id=?";
			DBHelper.getInstance().executeDml(query,connection(),text,cellno,row.get("id"));		
		}else{
			String query="insert into user_status (cellno,dt,status,status_type) values "+
					" (?,now(),?,'GEN') ";
			DBHelper.getInstance().executeDml(query, connection(),cellno,text);
		}
	}
	/**
	 * Same upsert as setGeneralStatus, but the status text comes from the template table; an
	 * unknown template id stores NULL as the status.
	 */
	public static void setGeneralStatusFromTemplate(String cellno,String template_id) throws	Exception {
		Map<String,Object> row=getGeneralStatus(cellno);
		if(row!=null){
			String query="update user_status set status=(select template_text from template where id=? ) where cellno=? and id=?";
			DBHelper.getInstance().executeDml(query,connection(),template_id,cellno,row.get("id"));		
		}else{
			String query="insert into user_status (cellno,dt,status,status_type) values "+
					" (?,now(),(select template_text from template where id=? ),'GEN')";
			DBHelper.getInstance().executeDml(query, connection(),cellno,template_id);
		}
	}
	public static void delteGeneralStatus(String cellno) throws	Exception {
		// Removes every GEN row for the number, not only the one getGeneralStatus would return.
		String query ="delete  from user_status where cellno=? and status_type='GEN'";
		DBHelper.getInstance().executeDml(query, connection(),cellno);
	}
	//group related methods
	public static String getUserGroups(String cellno,String menu) throws Exception {
		String query="select * from user_group where cellno=? order by id";
		List<Map<String, Object>> userGroups=DBHelper.getInstance().query(query,connection(),cellno);
		String groupsString="";
		String options="";
		int i=1;
		for (Map<String, Object> map : userGroups) {
			groupsString=groupsString+i+"."+map.get("group_name")+"\n";
			options=options+"|"+i;
			i++;
		}
		if(groupsString.equals("")){
			return "App ney abhi taak koi group nahin banaya:\n"+
					"9. Pichla Menu\n"+
					"0. Main Menu";	
		}
		// Drops the leading '|'; the list cannot be empty here because the empty case returned
		// above.
		options=options.substring(1);
		groupsString="Aap k groups yeh hain:\n"+groupsString;			
		logHistory(cellno, menu, groupsString,options);
		return groupsString;
	}
	public static String createUserGroup(String cellno,String choice) throws Exception {
		// A group name is rejected if this number already has a group of that name; other numbers
		// may reuse it.
		Map<String, Object> row=DBHelper.getInstance().firstRow("select * from user_group where cellno=? and group_name=?",connection(),cellno,choice);
		if(row!=null){
			String reply="App ney <"+choice+"> group pehlay sya banaya hua hai:\n"+
					"9. Pichla Menu\n"+
					"0. Main Menu";	
			return reply;
		}else{
			String query="insert into user_group (group_name,cellno,dt) values " +
					" (?,?,now())";
			DBHelper.getInstance().executeDml(query, connection(),choice,cellno);
			String reply="<"+choice+"> group bana diya giya hai:\n"+
					"9. Pichla Menu\n"+
					"0. Main Menu";
			return reply;
		}
	}
	/**
	 * Maps a position from the getUserGroups list back to a group using the same id order: choice
	 * "3" becomes "limit 2,1", the third group. A non-numeric choice throws NumberFormatException;
	 * a position past the list finds no row and stores nothing.
	 */
	public static void logSelectedGroup(String cellno,String choice) throws Exception {
		int choiceInt=Integer.valueOf(choice);
		Map<String, Object> row=DBHelper.getInstance().firstRow("select id,cellno,group_name from user_group where cellno=? order by id limit "+(choiceInt-1)+",1",connection(),cellno);	
		if(row!=null){
			int groupId=(Integer)row.get("id");
			String group_name=(String)row.get("group_name");
			// On a duplicate key the stored group_id and group_name are overwritten, which is why
			// both values are bound twice.
			String query=" insert into last_selected_group(cellno,group_id,group_name)"+
		    " values  (?,?,?) on duplicate key update group_id=?,group_name=?";
			DBHelper.getInstance().executeDml(query, connection(), cellno,groupId,group_name,groupId,group_name);
	    }
	}
	/**
	 * Returns null when no group was ever selected; the group-status and add-member methods below
	 * read group_id from it without checking.
	 */
	public static Map<String, Object> getLastSelectedGroup(String cellno) throws Exception {
		String query="select * from last_selected_group where cellno=? ";
		Map<String, Object> groupRow=DBHelper.getInstance().firstRow(query, connection(),cellno);
		return groupRow;
	}
	/**
	 * Reads the same column and table as getSelectedIndNumber.
	 */
	public static String getLastINDNumber(String cellno) throws Exception {
		String query="select ind_cellno from last_ind_number where cellno=? ";
		String indCell=(String)DBHelper.getInstance().singleResult(query, connection(),cellno);
		return indCell;
	}
	//user_status for group
	public static void setGroupStatusFromTemplate(String cellno,String template_id, int groupid) throws	Exception {
		Map<String,Object> row=getGroupStatus(cellno,groupid);
		if(row!=null){
			String query="update user_status set status=(select template_text from group_template where id=? ) where cellno=? and id=?";
			DBHelper.getInstance().executeDml(query,connection(),template_id,cellno,row.get("id"));		
		}else{
			String query="insert into user_status (cellno,dt,status,status_type,group_id) values "+
			" (?,now(),(select template_text from group_template where id=?),'GRP',?)";
			DBHelper.getInstance().executeDml(query, connection(),cellno,template_id,groupid);
		}
	}
	/**
	 * Upsert keyed on cellno plus group_id: updates the existing GRP row by id or inserts one
	 * tagged with the group.
	 */
	public static void setGroupStatus(String cellno, String choice,int groupid) throws Exception {
		Map<String,Object> row=getGroupStatus(cellno,groupid);
		if(row!=null){
			String query="update user_status set status=? where cellno=? and id=?";
			DBHelper.getInstance().executeDml(query,connection(),choice,cellno,row.get("id"));		
		}else{
			String query="insert into user_status (cellno,dt,status,status_type,group_id) values "+
					" (?,now(),?,'GRP',?)";
			DBHelper.getInstance().executeDml(query, connection(),cellno,choice,groupid);
		}
	}

	public static Map<String, Object> getGroupStatus(String cellno,int groupid) throws Exception{
		String query="select id,status from user_status where cellno=? and status_type='GRP' and group_id=?";
		return DBHelper.getInstance().firstRow(query, connection(), cellno,groupid);
	}
	/**
	 * Finds the status through the group name by joining user_group to user_status on group id;
	 * only the status row's cellno is matched.
	 */
	public static Map<String, Object> getGroupStatus(String cellno,String groupName) throws Exception{
		String query="select us.* from user_group ug join user_status us on ug.id=us.group_id where us.cellno=? and ug.group_name=?";
		return DBHelper.getInstance().firstRow(query, connection(), cellno,groupName);
	}

	/**
	 * Needs logSelectedGroup to have run first. When a status exists, the question is logged under
	 * send_remove_grp_conf with option "1" so only "1" is accepted as the next reply; the
	 * no-status reply is not logged.
	 */
	public static String getGroupStatusRemoveConfirm(String cellno) throws Exception	{ 
		String groupName=(String)getLastSelectedGroup(cellno).get("group_name");
		int groupid=(Integer)getLastSelectedGroup(cellno).get("group_id");
		String query="Select status from user_status where cellno=? and group_id=?";
		String status=(String)DBHelper.getInstance().singleResult(query, connection(), cellno,groupid);
		String reply="";
		if(status!=null){
			reply="<" + groupName+ "> pe yeh status set hai: \""
					+ status	+ "\". Kya aap yeh status khatam karna chahte hain?\n"
					+ "1. Haan\n" + "9. Pichla Menu\n" + "0. Main Menu";
			logHistory(cellno, "send_remove_grp_conf", reply,"1");
			return reply;
		}
		reply="<"+groupName+"> pe Koi status set nahin\n"+
		     "9. Pichla Menu\n"+
		     "0. Main Menu";
		return reply;
	}
	public static String deleteGroupStatus(String cellno) throws Exception{
		int groupid=(Integer)getLastSelectedGroup(cellno).get("group_id");
		String groupName=(String)getLastSelectedGroup(cellno).get("group_name");
		// Deletes the GRP rows for the last selected group; the confirmation text is returned
		// whether or not any row was removed.
		String query ="delete  from user_status where cellno=? and status_type='GRP' and group_id=?";
		DBHelper.getInstance().executeDml(query, connection(),cellno,groupid);	
		String reply="<"+groupName+"> par sey status hata diya giya hai";
		return reply;
	}
	/**
	 * Resolves the group by name through getGroupStatus and deletes using the group_id from that
	 * joined row; with no status row nothing is deleted.
	 */
	public static String deleteGroupStatus(String cellno,String groupname) throws Exception{
		Map<String,Object> row=getGroupStatus(cellno,groupname);
		String reply=null;
		if(row!=null){
			String query ="delete  from user_status where cellno=? and status_type='GRP' and group_id=?";
			DBHelper.getInstance().executeDml(query, connection(),cellno,row.get("group_id"));
			reply="<"+groupname+"> par sey status hata diya giya hai";
		}else{
			reply="<"+groupname+"> par koi status set nahin";
		}		
		return reply;
	}
	//add number in group 
	public static String addNumberGroup(String cellno,String choice) throws Exception{
		int groupid=(Integer)getLastSelectedGroup(cellno).get("group_id");
		String groupName=(String)getLastSelectedGroup(cellno).get("group_name");
		String query="insert into user_group_member (cellno,member_cellno,group_id)" +
				" values (?,?,?)";
		DBHelper.getInstance().executeDml(query, connection(), cellno,choice,groupid);
		String reply=choice+" ko <"+groupName+"> mein add kar diya giya hai"+"\n 0.Main Menu";
		return reply;
	}
	//individual status
	public static void logSelectedIndNumberNew(String cellno,String indNumber) throws Exception{
		String query=" insert into last_ind_number(cellno,ind_cellno)" +
				" values  (?,?) on duplicate key update ind_cellno=?";
		DBHelper.getInstance().executeDml(query, connection(), cellno, indNumber,indNumber);
	}
	/**
	 * Maps a position from the getAllIndividualStatus list to its ind_cellno using the same id
	 * order: choice "2" gives "limit 1,1", the second IND row. A position past the list stores
	 * nothing.
	 */
	public static void logSelectedIndNumberExisting(String cellno,String choice) throws Exception{
		int choiceInt=Integer.valueOf(choice);
		Map<String, Object> row=DBHelper.getInstance().firstRow("select ind_cellno from user_status where cellno=? and status_type='IND' order by id limit "+(choiceInt-1)+",1",connection(),cellno);	
		if(row!=null){
			String indNumber=(String)row.get("ind_cellno");
			String query=" insert into last_ind_number(cellno,ind_cellno)" +
					" values  (?,?) on duplicate key update ind_cellno=?";
			DBHelper.getInstance().executeDml(query, connection(), cellno,indNumber,indNumber);
		}
	}
	/**
	 * Lists IND statuses as "1.<number> Status \"<text>\"", logs them under menu ind_2 with
	 * options like "1|2", and returns a fixed reply without logging when none exist.
	 */
	public static String getAllIndividualStatus(String cellno) throws Exception {
		String query="select * from user_status where cellno=? and status_type='IND' order by id";
		List<Map<String, Object>> userIndStatus=DBHelper.getInstance().query(query,connection(),cellno);
		String indStatusString="";
		String options="";
		int i=1;
		for (Map<String, Object> map : userIndStatus) {
			indStatusString=indStatusString+i+"."+map.get("ind_cellno")+" Status \""+map.get("status")+"\" "+"\n";
			options=options+"|"+i;
			i++;
		}
		if(indStatusString.equals("")){
			return "App ney abhi taak koi Individual Status set nahin kiya:\n"+
					"9. Pichla Menu\n"+
					"0. Main Menu";	
		}
		options=options.substring(1);
		indStatusString="Status tabdeel karne keliye number reply karain:\n"+indStatusString;			
		logHistory(cellno, "ind_2", indStatusString,options);
		return indStatusString;
	}
	/**
	 * Returns the target stored by either logSelectedIndNumber method, or null if none was stored.
	 */
	public static String getSelectedIndNumber(String cellno) throws Exception {
		String query="select ind_cellno from last_ind_number where cellno=? ";
		String indCell=(String)DBHelper.getInstance().singleResult(query, connection(),cellno);
		return indCell;
	}
	public static Map<String,Object> getIndividualStatus(String cellno,String indNummber) throws Exception{
		String query="select id,status from user_status where cellno=? and status_type='IND' and ind_cellno=?";
		return DBHelper.getInstance().firstRow(query, connection(), cellno,indNummber);
	}
	/**
	 * Upsert keyed on cellno plus ind_cellno, the same pattern as the GEN and GRP setters.
	 */
	public static void setIndividualStatus(String cellno,String choice,String indNumber) throws Exception {
		Map<String,Object> row=getIndividualStatus(cellno,indNumber);
		if(row!=null){
			String query="update user_status set status=? where cellno=? and id=?";
			DBHelper.getInstance().executeDml(query,connection(),choice,cellno,row.get("id"));		
		}else{
			String query="insert into user_status (cellno,dt,status,status_type,ind_cellno) values "+
					" (?,now(),?,'IND',?)";
			DBHelper.getInstance().executeDml(query, connection(),cellno,choice,indNumber);
		}
	}
	/**
	 * Template text comes from the template table; an unknown template id stores NULL as the
	 * status.
	 */
	public static void setIndividualStatusFromTemplate(String cellno,String template_id,String indNumber) throws Exception {
		Map<String,Object> row=getIndividualStatus(cellno,indNumber);
		if(row!=null){
			String query="update user_status set status=(select template_text from template where id=? ) where cellno=? and id=?";
			DBHelper.getInstance().executeDml(query,connection(),template_id,cellno,row.get("id"));		
		}else{
			String query="insert into user_status (cellno,dt,status,status_type,ind_cellno) values "+
			" (?,now(),(select template_text from template where id=?),'IND',?)";
			DBHelper.getInstance().executeDml(query, connection(),cellno,template_id,indNumber);
		}
	}
	/**
	 * Uses the stored target number; a found status is logged under send_remove_ind_conf with
	 * option "1", so the next reply must be "1" to reach deleteIndividualStatus.
	 */
	public static String getIndividualStatusRemoveConfirm(String cellno) throws Exception{ 
		String lastNumber=getSelectedIndNumber(cellno);
		String query="Select status from user_status where cellno=? and ind_cellno=? and status_type='IND'";
		String status=(String)DBHelper.getInstance().singleResult(query, connection(), cellno,lastNumber);
		String reply="";
		if(status!=null){
			reply="<" + lastNumber+ "> ke liye yeh status set hai: \""
					+ status	+ "\". Kya aap yeh status khatam karna chahte hain?\n"
					+ "1. Haan\n" + "9. Pichla Menu\n" + "0. Main Menu";
			logHistory(cellno, "send_remove_ind_conf", reply,"1");
			return reply;
		}
		reply="<"+lastNumber+"> ke liye koi status set nahin\n"+
		     "9. Pichla Menu\n"+
		     "0. Main Menu";
		return reply;
	}	
	/**
	 * Removes the IND rows for the stored target and returns the confirmation text without
	 * checking how many rows were deleted.
	 */
	public static String deleteIndividualStatus(String cellno) throws Exception{
		String lastNumber=getSelectedIndNumber(cellno);
		String query ="delete  from user_status where cellno=? and status_type='IND' and ind_cellno=?";
		DBHelper.getInstance().executeDml(query, connection(),cellno,lastNumber);	
		String reply="<"+lastNumber+"> par sey status hata diya giya hai"; 
		return reply;
	}

	/**
	 * Remembers the template the user picked so that a later message, which names the group or
	 * number, can apply it through the setTemplateAs methods.
	 */
	public static void logSelectedTemplateId(String cellno,String templateid) throws	Exception {
		String query="insert into last_selected_template (cellno,template_id) values " +
				        "(?,?) on duplicate key update  template_id=?";
		DBHelper.getInstance().executeDml(query,connection(),cellno,templateid,templateid);
	}
	/**
	 * Unboxes the result to int, so a null result throws NullPointerException;
	 * logSelectedTemplateId must have run for this number first.
	 */
	public static int getSelectedTemplateId(String cellno) throws Exception{
		String query="select template_id from  last_selected_template where cellno=? ";
		return (Integer)DBHelper.getInstance().singleResult(query, connection(), cellno);
	}

	/**
	 * Takes a group position like logSelectedGroup, applies the remembered template to that
	 * group's GRP status, then reads the status back for the reply. Returns null when the position
	 * matches no group.
	 */
	public static String setTemplateASGroupStatus(String cellno, String choice) throws Exception {
		int choiceInt=Integer.valueOf(choice);
		Map<String, Object>	row =DBHelper.getInstance().firstRow("select id,cellno,group_name from user_group where cellno=? order by id limit "+(choiceInt-1)+",1",connection(),cellno);	
		if(row!=null){
			int groupid=(Integer)row.get("id");
			String groupname=(String)row.get("group_name");
			Map<String,Object> row2=getGroupStatus(cellno, groupid);
			int templateID=getSelectedTemplateId(cellno);
			if(row2!=null){
				// The int template id is written into the SQL text instead of being bound, so only
				// cellno and the row id are parameters.
				String query="update user_status set status=(select template_text from template where id="+templateID+" ) where cellno=? and id=?";
				DBHelper.getInstance().executeDml(query,connection(),cellno,row2.get("id"));		
			}else{
				String query="insert into user_status (cellno,dt,status,status_type,group_id) values "+
				" (?,now(),(select template_text from template where id="+templateID+"),'GRP',?)";
				DBHelper.getInstance().executeDml(query, connection(),cellno,groupid);
			}
			// The read-back status is null when the remembered template id has no template row,
			// which selects the "no status set" reply.
			String status=(String)getGroupStatus(cellno, groupid).get("status");
			if(status==null){
				return "App kay Group <"+groupname+"> par koi status set nahin hai."+
						"\n 0 Main Menu";
			}else{
			return "App kay Group <"+groupname+"> par status yeh hai:"+
			"\n"+status;}
		}
	return null;
	}
	/**
	 * Same template upsert for an individual target; the number is passed in rather than read from
	 * last_ind_number.
	 */
	public static void setTemplateAsIndividualStatus(String cellno, String indNumber) throws Exception{
		Map<String,Object> row=getIndividualStatus(cellno,indNumber);
		int templateID=getSelectedTemplateId(cellno);
		if(row!=null){
			String query="update user_status set status=(select template_text from template where id="+templateID+" ) where cellno=? and id=?";
			DBHelper.getInstance().executeDml(query,connection(),cellno,row.get("id"));		
		}else{
			String query="insert into user_status (cellno,dt,status,status_type,ind_cellno) values "+
			" (?,now(),(select template_text from template where id="+templateID+"),'IND',?)";
			DBHelper.getInstance().executeDml(query, connection(),cellno,indNumber);
		}		
	}
	public static void deleteAllGroupMember(String cellno,String groupName) throws Exception {
		// The subquery matches the group name across every number's groups, and the cellno filter
		// on user_group_member limits deletion to this number's member rows.
		String query="delete from user_group_member where group_id in (select id from user_group where group_name=?) and cellno=?";
		DBHelper.getInstance().executeDml(query, connection(),groupName,cellno);
	}
	public static void renameGroup(String cellno,String oldGroupName,String newGroupName) throws Exception {
		// Renames only this number's group; no check is made that the new name is unused.
		String query="update user_group set group_name=? where cellno=? and group_name=? ";
		DBHelper.getInstance().executeDml(query,connection(),newGroupName,cellno,oldGroupName);		
	}
	
	/**
	 * Returns every row of the filter table, each map holding only filter_text.
	 */
	public static List<Map<String, Object>> getFilterWords() throws Exception {
		List<Map<String, Object>> words=DBHelper.getInstance().query("Select filter_text from filter", connection());
		return words;
	}
}
