/*
 * Interprets one SMS-style text command from a subscriber, identified by cell number, and returns
 * the reply text to send back. handleCommand lowercases a copy for keyword matching and picks one
 * private handler by prefix. Those handlers split the command as typed on single spaces and read
 * or change the user_status, user_group, user_group_member, template and subscriber tables through
 * DBHelper, on connections from IntroMeDao. Statuses come in three kinds keyed by status_type: GEN
 * for the sender's general status, IND for one target number and GRP for a named group the sender
 * owns. Exceptions thrown inside the dispatch are caught in handleCommand and replaced by a fixed
 * apology message.
 */
package com.zalnevia.common;

import com.agiserver.helper.DBHelper;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DirectCommandHandler {

   private static Logger logger = Logger.getLogger(DirectCommandHandler.class);

   /**
    * Handles direct command inputted by user and returns the response
    * message
    *
    * @param command   command inputted by user
    * @param cellno    mobile number of user
    * @return          response message
    */
   public String handleCommand(String command,String cellno){
   
      logger.info(cellno+"\thandling Direct Command:<" + command+ "> for cellno:" +cellno);
      
      // Stays null when no keyword matches, so an unrecognised command returns null rather than an
      // error text.
      String returnMessage = null;
      
      // Matching uses this lowercased copy, but every handler receives the command as typed. This
      // line runs before the try, so a null command throws NullPointerException out of
      // handleCommand instead of producing the apology.
      String lowercaseCommand = command.toLowerCase();
      try{
		// These are prefix tests and the first match wins, so order matters. "view " with a
		// trailing space is tested before the exact "view", so "view 03001234567" goes to
		// handleView and bare "view" to handleViewGeneral.
		if (lowercaseCommand.startsWith("set"))
		{
			returnMessage=handleSet(command,cellno);
		}
		else if (lowercaseCommand.startsWith("del"))
		{
			returnMessage=handleDel (command,cellno);
		}
		else if (lowercaseCommand.startsWith("list"))
		{
			returnMessage=handleList (command,cellno);
		}
		else if (lowercaseCommand.startsWith("exclude"))
		{
			// The keyword, in any case, is rewritten into del syntax so that exclusion reuses the
			// delete paths in handleDel.
			command = "del" + command.substring("exclude".length());
			returnMessage=handleDel(command,cellno);
		}
		else if (lowercaseCommand.startsWith("clear"))
		{
			returnMessage=handleClear(command,cellno);
		}
		else if (lowercaseCommand.startsWith("add")) {
			returnMessage=handleAdd(command,cellno);
		}
		else if (lowercaseCommand.startsWith("view ")) {
			returnMessage=handleView(command,cellno);
		}
		else if (lowercaseCommand.startsWith("create group ")) {
			returnMessage=handleCreateGroup(command,cellno);
		}
		else if (lowercaseCommand.startsWith("rename group ")) {
			returnMessage=handleRenameGroup(command,cellno);
		}
		else if (lowercaseCommand.startsWith("stop")) {
			returnMessage=handleStop(command,cellno);
		}
		else if (lowercaseCommand.startsWith("resume")) {
			returnMessage=handleResume(command,cellno);
		}
		else if (lowercaseCommand.equals("view")) {
			returnMessage=handleViewGeneral(cellno);
		}
		else if(lowercaseCommand.equals("help")){
			// Only the exact word "help", in any case, gets this fixed text; "help me" matches
			// nothing and returns null.
			returnMessage = "Status set karnay ke liye SET aur main menu pe Janay ke liye MENU likh ke bhejen. Intro Me message ke sath call karnay ke liye number se pehle 73 lagain.";
		}
         }catch (Exception e) {
				logger.error(cellno +"\t Exception in nhandling direct Command",e);
				// Any handler failure, including SQL errors, ends here with the same apology text;
				// the cause is only in the log.
				returnMessage = "Mauf Kijiye ga iss wagt app ki darkhawast par amaal nahin kiya ja sakta";
			}

      return returnMessage;
	 }

   /**
    * Accepts "set general <text>", "set <03 and 9 digits> <text>" and "set <group> <text>". Any other
    * shape returns an empty string.
    */
   private String handleSet(String command,String cellno) throws Exception{
         	
         String smsText = "";
         Connection connection = null;
         // One connection is fetched here and reused for every statement in this call, while the
         // other handlers call IntroMeDao.connection() for each statement.
         connection = IntroMeDao.connection();
            // Splitting on a single space means doubled spaces yield empty tokens that shift
            // positions. For example, "set  general x" gives ["set", "", "general", "x"], so
            // params[1] is not "general".
            String params[] = command.split(" ");
            if (params.length >= 2 && params[1].equals("general"))
            {
                  // -1 stands for no existing row; the id > 0 test below chooses between updating
                  // that row and inserting a new one.
                  Integer id = -1;
                  String previousQuery = "select id from user_status where cellno=? and status_type='GEN'";
                  Map<String, Object> existing = DBHelper.getInstance().firstRow(previousQuery, connection, new Object[]{ cellno });
                  if (existing !=null) {
                     id = (Integer)existing.get("id");
                  }

                  // The general text is every token from params[2] on, rejoined with single
                  // spaces. For example, "set general in a meeting" stores "in a meeting".
                  String status = params[2];
                  for(int i=3; i<params.length; i++){
                     status=status+" "+params[i];
                  }
                  logger.info("parsing for SET GENERAL");
                  if (id > 0) {
                     String updateQuery = "update user_status set status=? where id=?";
                     DBHelper.getInstance().executeDml(updateQuery,connection, new Object[]{status, id});
                  } else {
                     String updateQuery = "insert into user_status (id,cellno,dt,status,status_type) values (null,?,now(),?,'GEN')";
                     DBHelper.getInstance().executeDml(updateQuery,connection, new Object[]{cellno, status});
                  }
                  // The reply is built from the row read back, so it shows what is stored rather
                  // than echoing the input.
                  String statusquery = "select * from user_status where cellno=? and status_type='GEN'";
                  Map<String, Object> statusResult = DBHelper.getInstance().firstRow(statusquery, connection, new Object[]{cellno});
                  if (statusResult != null)
                     smsText = "App ka General status yeh hai:"+statusResult.get("status");
            }
            
            else if(params.length >= 3 && params[1].matches("^[0-9]{11}$"))
            {
               // This branch takes a second token of exactly 11 digits, and only those starting
               // "03" are accepted below. "set 03001234567 busy" saves "busy" for that number,
               // while "set 12345678901 busy" gets the wrong-input reply. Only params[2], the
               // first word after the number, is stored.
               logger.info("parsing for SET <MSISDN> <Status>");
               Integer id=-1;
               if(params[1].length()==11 && params[1].startsWith("03"))
               {
                  String previousQuery = "select id from user_status where cellno=? and status_type='IND' and ind_cellno=?";
                  Map<String, Object> existing = DBHelper.getInstance().firstRow(previousQuery, connection, new Object[]{ cellno, params[1] });
                  if(existing!=null)
                     id=(Integer)existing.get("id");
                  
                  if( id> 0){
                          String updateQuery = "update user_status set status=? where id=?";
                          DBHelper.getInstance().executeDml(updateQuery,connection, new Object[]{params[2], id});
                  }
                  else{
                          String updateQuery = "insert into user_status (id,cellno,dt,status,status_type,ind_cellno) values (null,?,now(),?,'IND',?)";
                          // The value executeDml returns is kept as id and used as the new row's
                          // key in the read-back query below.
                          id = DBHelper.getInstance().executeDml(updateQuery,connection, new Object[]{cellno, params[2], params[1]});
                  }
                  
                  String statusquery = "select status,ind_cellno from user_status where id=?";
                  Map<String, Object> statusResult = DBHelper.getInstance().firstRow(statusquery, connection, new Object[]{id});
                  if (statusResult != null)
                      smsText = "<"+statusResult.get("ind_cellno").toString()+"> kay liye status: <"+statusResult.get("status").toString()+"> set kar diya gaya hai.";
               }
               else
               {
                  smsText = "App nay ghalat inderaj kiya hai";
               }
            }
            
            else if(params.length >= 3 && !params[1].matches("^[0-9]{11}$"))
            {
                    // Reached for any second token that is not 11 digits, which is taken as a
                    // group name. As with numbers, only params[2], the first word after it,
                    // becomes the status.
                    logger.info("parsing for SET GROUP <Status>");
                    Integer id=-1;
                    // Finds the sender's existing non-null status on a group with this name
                    // through the user_group join, so a repeat "set" on the same group updates
                    // instead of inserting.
                    String previousQuery = "select us.id from user_status us join user_group ug on us.group_id=ug.id where us.status is not null and us.cellno=? and ug.group_name=?";
                    Map<String, Object> existing = DBHelper.getInstance().firstRow(previousQuery, connection,new Object[]{ cellno, params[1] });
                    if(existing!=null)
                           id=(Integer)existing.get("id");
                    
                    // Group names beginning with "03" are refused here, keeping number-like tokens
                    // out of group names.
                    if(params.length<3 || params[1].startsWith("03"))
                    {
                       smsText = "App nay ghalat inderaj kiya hai";
                    }
                    else
                    {
                        if( id > 0){
                            String updateQuery = "update user_status set status=? where id=?";
                            DBHelper.getInstance().executeDml(updateQuery,connection, new Object[]{params[2], id});
                        }
                        else{
                            // When no status row exists for this name, the new GRP status goes to
                            // the sender's group of that name; only when there is none is a group
                            // row inserted, and the id it returns is bound as group_id.
                            Map<String, Object> group = DBHelper.getInstance().firstRow("select id from user_group where group_name=? and cellno=?", connection, new Object[]{params[1],cellno});
                            // The insert binds values by column position: generated id, group
                            // name, owner cell number, then creation time.
                            String groupAddQuery="insert into user_group values ( null,?,?,now()) ";
                            int groupid=group!=null ? (Integer)group.get("id") : DBHelper.getInstance().executeDml(groupAddQuery, connection,new Object[]{params[1],cellno} );
                            String updateQuery = "insert into user_status (id,cellno,dt,status,status_type,group_id) values (null,?,now(),?,'GRP',?)";
                            id = DBHelper.getInstance().executeDml(updateQuery,connection, new Object[]{cellno, params[2], groupid});
                        }
                     
                        // Reads the row back joined to its group, so the reply shows the stored
                        // group name and status.
                        String statusquery = "select us.status status,ug.group_name from user_status us join user_group ug on us.group_id=ug.id where us.id=?";
                        Map<String, Object> statusResult = DBHelper.getInstance().firstRow(statusquery, connection, new Object[]{id});
                        if (statusResult != null)
                            smsText = "Group <"+statusResult.get("group_name").toString()+"> ka status: <"+statusResult.get("status").toString()+" set kar diya gaya hai.";
                    }
            }
         // Stays empty when no branch applied, for example "set" alone or a two-token "set
         // friends".
         return smsText;
	}

   /**
    * Handles three shapes: bare "del" in any case, "del <group> <number>" and "del <number>",
    * where a number is 0, 3 and nine more digits. Anything else, including extra tokens or spaces,
    * gets the wrong-input reply. Commands starting "exclude" arrive here rewritten to "del".
    */
   private String handleDel(String command,String cellno) throws Exception{
			
		String smsText = null;

                // case del: delete general status
                if(command.equalsIgnoreCase("del"))
                {
				logger.info("Parsing for delete general status");
				String updateQuery = "delete from user_status where cellno=? and status_type='GEN'";
				// Removes every GEN row of the sender; the confirmation is sent even when there
				// was none.
				DBHelper.getInstance().executeDml(updateQuery,IntroMeDao.connection(), new Object[]{cellno});
				smsText = "App ka general status hata diya giya hai";
                }
                
                else{
                
                   String params[] = command.split(" ");
                   
                   //case del group <phone number>: delete user from group
                   if(params.length == 3 && (params[2].matches("^[0][3][0-9]{9}$")))
                   {
                           logger.info("Parsing for delete msisdn from group");
                           // The subquery matches the group name without checking its owner. The
                           // cellno condition on the member row limits deletion to entries the
                           // sender added.
                           String query="delete from user_group_member where group_id in (select id from user_group where group_name=?)"
                                   + " and cellno=? and  member_cellno=?";
                           DBHelper.getInstance().executeDml(query, IntroMeDao.connection(), new Object[]{params[1],cellno,params[2]});
                           smsText =params[2]+" ko group " + params[1] + " say nikal diya giya hai";
                   }
                   
                   //case del msisdn
                   else if(params.length == 2 && (params[1].matches("^[0][3][0-9]{9}$")))
                   {
                           logger.info("Parsing for delete individual status");
                           String query="delete from user_status where cellno=? and  ind_cellno=?";
                           // Deletes the sender's status for that one target number; the
                           // confirmation does not depend on whether a row existed.
                           DBHelper.getInstance().executeDml(query, IntroMeDao.connection(), new Object[]{cellno,params[1]});
                           smsText = params[1]+" kay liye indevidual status hata diya giya hai";
                   }
                   
                   // case wrong input
                   else{
                           smsText="App nay ghalat inderaj kiya hai";
                   }
                
                }
		
		return smsText;
			

	}

   /**
    * Accepts "list templates", in any case and with exactly one space, and "list members <group>".
    * A group name containing spaces makes more than three tokens and falls to the wrong-input
    * reply.
    */
   private String handleList(String command,String cellno) throws Exception{
			
		String smsText = null;
                
                // Case list templates
		if (command.equalsIgnoreCase("list templates")) {
			logger.info("parsing for list templates");
			String templateQuery = "select * from template";
			List<Map<String, Object>> rows = DBHelper.getInstance().query(templateQuery, IntroMeDao.connection(), new Object[]{});
			
			if (rows != null && rows.size() > 0) {
				smsText = "Template List:\n";
				for (Map<String, Object> row : rows) {
					// Each template becomes one line of "id: text". For example, rows (1, "Busy")
					// and (2, "Driving") give "Template List:\n1: Busy\n2: Driving\n".
					smsText = smsText + row.get("id") + ": " +row.get("template_text") + "\n";
				}
				return smsText;
			} 
			
                        else {
				logger.info("NO TEMPLATES FOUND");
				return "NO TEMPLATES FOUND";
			}
		}
                
                else
                {
                
                   String params[] = command.split(" ");
                   
                   // case list members of a group
                   if (params.length == 3 && params[1].equalsIgnoreCase("members"))
                   {
				// The sender is matched twice: the group must belong to them and each member row
				// must carry their cellno.
				String query = "select member_cellno from user_group_member where group_id in (select id from user_group where group_name=? and cellno=?) and cellno=?";
				List<Map<String, Object>> rows = DBHelper.getInstance().query(query, IntroMeDao.connection(), new Object[]{params[2],cellno,cellno});
				
                                // group has members
				if (rows != null && rows.size() > 0)
                                {
					smsText =  "Group "+params[2]+" mein yeh memebers hein:\n";
					for (Map<String, Object> row : rows)
						smsText =  smsText + row.get("member_cellno") + "\n";
				}
                                
                                // group has no members
                                else
                                {
                                   // An empty member list can mean either no such group or an
                                   // empty group. A second lookup tells them apart: the no-group
                                   // text is the default and is replaced when the group is found.
                                   logger.info("group not found");
                                   query = "select id from user_group where group_name=? and cellno=?";
                                   Map<String, Object> group = DBHelper.getInstance().firstRow(query, IntroMeDao.connection(), new Object[]{params[2],cellno});
                                   smsText = params[2] + "kay naam say app ka koi group nahin hai";
                                   if(group!=null)
                                      smsText = params[2] + " group mein koi number added nahin hai.";
                                }
                   }
                   // case wrong list command
                   else
                   {
                      smsText = "App nay ghalat inderaj kiya hai";
                   }
                }
		
    	return smsText;
	}

	/**
	 * Two tokens mean "clear <group>", whose reply comes from IntroMeDao.deleteGroupStatus. Three
	 * tokens with "all" as the second mean remove every member of that group. So "clear all" on
	 * its own clears the status of a group named "all".
	 */
	private String handleClear(String command, String cellno) throws Exception {
            
            String smsText = null;
            String params[]=command.split(" ");

            // Case clear Group
            if(params.length == 2)
            {
        		logger.info("parsing for CLEAR <Group Name>");
        		String query = "delete from user_status where group_id in (select group_id from user_group where group_name=?) and cellno=?";
        		return IntroMeDao.deleteGroupStatus(cellno, params[1]);
            } 
            
            // Case clear all Group Name
            else if(params.length == 3 && params[1].equalsIgnoreCase("all"))
            {	
        		logger.info("parsing for CLEAR ALL <Group Name>");
        		// The reply is fixed text built before the delete runs; a failing delete throws,
        		// and handleCommand returns the apology instead.
        		smsText  ="Group:"+params[2]+" mein say tamaam number nikaal diye gay hein";
        		IntroMeDao.deleteAllGroupMember(cellno, params[2]);
                	return smsText;
            } 
            
            // Case wrong clear command
            else 
            {
            	smsText  ="App nay ghalat inderaj kiya hai";	
                return smsText;
            }
	}

	/**
	 * Expects "add <group> <number>". The number must be 0, 3 and nine more digits, and the group
	 * must already exist for the sender before a member row is inserted.
	 */
	private String handleAdd(String command, String cellno) throws Exception {
        	
		String params[]=command.split(" ");
		// example: add <group name> <msisdn>
		if (params[2].matches("^[0][3][0-9]{9}$")) {
			String query = "select id from user_group where group_name=? and cellno=?";
			Map<String, Object> group = DBHelper.getInstance().firstRow(query, IntroMeDao.connection(), new Object[]{params[1],cellno});
			if(group==null){
				String smsText  =params[1]+"kay naam say app ka koi group nahin hai";
				return smsText;
			}
			// The insert binds values by column position: generated id, owner cell number, member
			// number, then group id.
			query = "insert into user_group_member values (null,?,?,?)";
			DBHelper.getInstance().executeDml(query,IntroMeDao.connection(),new Object[]{ cellno, params[2],group.get("id")});
			String smsText = "'"+params[2] +"' ko '"+params[1]+"' mein add kar diya giya hai";
			 return smsText;
		}
		
		String smsText = "App nay ghalat inderaj kiya hai";
		
    	return smsText;
	}
	
	/**
	 * Reached only through the "view " prefix. Exactly two tokens select a number or a group
	 * lookup, and any other count shows the general status. For example, "view " splits to
	 * ["view"] because trailing empty strings are dropped, so it falls to the general branch.
	 */
	private String handleView(String command, String cellno) throws Exception {
		
		String params[]=command.split(" ");
		if(params.length==2){
			//case view msisdn
			if(params[1].matches("^[0][3][0-9]{9}$")){
				
				  String query="select status from user_status where cellno=? and  ind_cellno=?";
		          Map<String,Object> indStatus = DBHelper.getInstance().firstRow(query, IntroMeDao.connection(),new Object[]{cellno,params[1]});
		          String smsText="";
		          
		          if (indStatus!=null) 
		        	  smsText=params[1]+" ka status hai "+indStatus.get("status");
		          else
		        	  smsText=params[1]+" ka koi status set nahin hai";
		          
		          return smsText;
		          
			}
			//case view group
			else{
				String query = "select id from user_group where group_name=? and cellno=?";
				Map<String, Object> group = DBHelper.getInstance().firstRow(query, IntroMeDao.connection(), new Object[]{params[1],cellno});
				if(group==null){
					String smsText  =params[1]+"kay naam say app ka koi group nahin hai";
					return smsText;
				}
				// The group's status is found by group_id and sender cellno, not by status_type.
				query="select status from user_status where cellno=? and  group_id=?";
				 Map<String,Object> groupStatus = DBHelper.getInstance().firstRow(query, IntroMeDao.connection(),new Object[]{cellno,group.get("id")});
		          String smsText="";
		          
		          if (groupStatus!=null) 
		        	  smsText=params[1]+" pay status hai "+groupStatus.get("status");
		          else
		        	  smsText=params[1]+" pay koi status set nahin hai";
				  return smsText;
			}
			
		}
		//case view general
		else{
			// Same query and replies as handleViewGeneral, so a change to one should be matched in
			// the other.
			String query="select status from user_status where cellno=? and status_type='GEN'";
			Map<String,Object> genStatus = DBHelper.getInstance().firstRow(query, IntroMeDao.connection(),new Object[]{cellno});
	          String smsText="";
	          
	          if (genStatus!=null) 
	        	  smsText="App ka general status"+genStatus.get("status");
	          else
	        	  smsText="App ka koi general status set nahin";
			  return smsText;
				
	
		}
        
       	
	}
	/**
	 * Serves the bare "view" command and gives the same result as the general branch of
	 * handleView.
	 */
	private String handleViewGeneral(String cellno) throws Exception {
		
			String query="select status from user_status where cellno=? and status_type='GEN'";
			Map<String,Object> genStatus = DBHelper.getInstance().firstRow(query, IntroMeDao.connection(),new Object[]{cellno});
	          String smsText="";
	          
	          if (genStatus!=null) 
	        	  smsText="App ka general status"+genStatus.get("status");
	          else
	        	  smsText="App ka koi general status set nahin";
			  return smsText;
				
	
		}

	private String handleCreateGroup(String command, String cellno) throws Exception {
        	
		// example: create group <group name>
		String groupName =command.substring(13);
		return IntroMeDao.createUserGroup(cellno, groupName);
	}
	
	private String handleRenameGroup(String command, String cellno) throws Exception {
        	
		// example: rename group oldGName newGName
		String params[] = command.split(" ");
		// Needs exactly four tokens, so neither name may contain a space. The confirmation is
		// built here, not taken from renameGroup's result.
		if(params.length==4)
		{
			IntroMeDao.renameGroup(cellno, params[2],params[3]);
			return "Group '"+params[2]+"' ka naam '"+params[3]+"' say change kar diya giya hai.";
		} 
		else
			return "App ney ghalat Inderaj kiya hai";
	}
	
	
	private String handleStop(String command, String cellno) throws Exception {
		
		// Sets allow_send to false on the sender's subscriber row; handleResume sets it back to
		// true. Neither reply depends on whether a row was changed.
		DBHelper.getInstance().executeDml("update subscriber set allow_send=false where cellno=?",
				IntroMeDao.connection(), new Object[]{cellno});
		
		return "App k tamam status rok diye gay hein. Status bhejnay k amal ko bahal karnay k liye RESUME likh kar reply karein";
		
	}
	
	private String handleResume(String command, String cellno) throws Exception {
		
		DBHelper.getInstance().executeDml("update subscriber set allow_send=true where cellno=?",
				IntroMeDao.connection(), new Object[]{cellno});
		return "App k tamam status bahal diye gay hein.";
	}

}
