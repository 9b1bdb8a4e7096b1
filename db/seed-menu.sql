-- Settings data of the SMS menus and statuses (MessageProcessor, IntroMeDao, DirectCommandHandler),
-- in its plainest working form. Loaded by bin/db-setup after db/schema.sql; idempotent (fixed ids).
--
-- menu: one row per menu; `option` is what a reply to it may be ('1|2', or 'any' for free text).
-- menu_engine: (menu_type, option) leads to next_menu, or else to next_action (processAction).
--   Free-text menus have one row (option NULL) whose action takes the text.
--   grp_1, ind_2 and template_grp_1 are the lists the code builds and logs itself (groups,
--   individual statuses), so they get a row for each pick 1-8 (0 and 9 are main and back).
--   Rows with option NULL and a next_menu are never chosen: they tell "9" (IntroMeDao.getPrevoiusMenu)
--   which menu comes before a list or confirmation that an action built.
USE telenor_agri;

INSERT IGNORE INTO menu (id, menu_type, `option`, msg) VALUES
(1, 'menu', '1|2|3|4', 'Intro Me Menu:\n1. General Status\n2. Group Status\n3. Individual Status\n4. Templates'),
(2, 'gen_menu', '1|2|3', 'General Status:\n1. Naya status likhein\n2. Template se status\n3. Status hatayein\n9. Pichla Menu\n0. Main Menu'),
(3, 'gen_text', 'any', 'Apna status likh kar reply karein.\n9. Pichla Menu\n0. Main Menu'),
(4, 'gen_template', '1', 'Template chunein:\n1. Main abhi masroof hoon\n9. Pichla Menu\n0. Main Menu'),
(5, 'grp_menu', '1|2', 'Group Status:\n1. Apne groups\n2. Naya group banayein\n9. Pichla Menu\n0. Main Menu'),
(6, 'grp_create', 'any', 'Naye group ka naam likh kar reply karein.\n9. Pichla Menu\n0. Main Menu'),
(7, 'grp_1', '1|2|3|4|5|6|7|8', 'Group ka number likh kar reply karein.\n9. Pichla Menu\n0. Main Menu'),
(8, 'grp_2', '1|2|3|4', 'Group #groupName#:\n1. Status likhein\n2. Template se status\n3. Status hatayein\n4. Number add karein\n9. Pichla Menu\n0. Main Menu'),
(9, 'grp_text', 'any', 'Group #groupName# ka status likh kar reply karein.\n9. Pichla Menu\n0. Main Menu'),
(10, 'grp_template', '1', 'Template chunein:\n1. Hum kheton mein kaam kar rahe hain\n9. Pichla Menu\n0. Main Menu'),
(11, 'grp_add', 'any', 'Group #groupName# mein number likh kar bhejein, maslan 03451234567.\n9. Pichla Menu\n0. Main Menu'),
(12, 'ind_menu', '1|2', 'Individual Status:\n1. Naya number: 1 aur number likhein, maslan 1 03451234567\n2. Pehle se set status\n9. Pichla Menu\n0. Main Menu'),
(13, 'ind_3', '1|2|3', 'Number #indNumber#:\n1. Status likhein\n2. Template se status\n3. Status hatayein\n9. Pichla Menu\n0. Main Menu'),
(14, 'ind_text', 'any', '#indNumber# ke liye status likh kar reply karein.\n9. Pichla Menu\n0. Main Menu'),
(15, 'ind_template', '1', 'Template chunein:\n1. Main abhi masroof hoon\n9. Pichla Menu\n0. Main Menu'),
(16, 'template_menu', '1', 'Templates:\n1. Main abhi masroof hoon\n9. Pichla Menu\n0. Main Menu'),
(17, 'template_sub_menu', '1|2|3', 'Yeh template:\n1. General status banayein\n2. Group ka status banayein\n3. Number ka status banayein\n9. Pichla Menu\n0. Main Menu'),
(18, 'template_ind', 'any', 'Number likh kar bhejein, maslan 03451234567.\n9. Pichla Menu\n0. Main Menu');

INSERT IGNORE INTO menu_engine (id, menu_type, `option`, next_menu, next_action) VALUES
(1, 'menu', '1', 'gen_menu', NULL),
(2, 'menu', '2', 'grp_menu', NULL),
(3, 'menu', '3', 'ind_menu', NULL),
(4, 'menu', '4', 'template_menu', NULL),
(5, 'gen_menu', '1', 'gen_text', NULL),
(6, 'gen_menu', '2', 'gen_template', NULL),
(7, 'gen_menu', '3', NULL, 'delete_gen'),
(8, 'gen_text', NULL, NULL, 'set_gen'),
(9, 'gen_template', '1', NULL, 'set_gen_template_1'),
(10, 'grp_menu', '1', NULL, 'get_user_groups'),
(11, 'grp_menu', '2', 'grp_create', NULL),
(12, 'grp_menu', NULL, 'grp_1', NULL),
(13, 'grp_create', NULL, NULL, 'create_grp'),
(14, 'grp_1', '1', 'grp_2', NULL), (15, 'grp_1', '2', 'grp_2', NULL), (16, 'grp_1', '3', 'grp_2', NULL),
(17, 'grp_1', '4', 'grp_2', NULL), (18, 'grp_1', '5', 'grp_2', NULL), (19, 'grp_1', '6', 'grp_2', NULL),
(20, 'grp_1', '7', 'grp_2', NULL), (21, 'grp_1', '8', 'grp_2', NULL),
(22, 'grp_2', '1', 'grp_text', NULL),
(23, 'grp_2', '2', 'grp_template', NULL),
(24, 'grp_2', '3', NULL, 'send_remove_grp_conf'),
(25, 'grp_2', '4', 'grp_add', NULL),
(26, 'grp_2', NULL, 'send_remove_grp_conf', NULL),
(27, 'grp_text', NULL, NULL, 'set_grp'),
(28, 'grp_template', '1', NULL, 'set_grp_template_1'),
(29, 'grp_add', NULL, NULL, 'add_number_grp'),
(30, 'send_remove_grp_conf', '1', NULL, 'remove_grp'),
(31, 'ind_menu', '1', 'ind_3', NULL),
(32, 'ind_menu', '2', NULL, 'get_ind_status'),
(33, 'ind_menu', NULL, 'ind_2', NULL),
(34, 'ind_2', '1', 'ind_3', NULL), (35, 'ind_2', '2', 'ind_3', NULL), (36, 'ind_2', '3', 'ind_3', NULL),
(37, 'ind_2', '4', 'ind_3', NULL), (38, 'ind_2', '5', 'ind_3', NULL), (39, 'ind_2', '6', 'ind_3', NULL),
(40, 'ind_2', '7', 'ind_3', NULL), (41, 'ind_2', '8', 'ind_3', NULL),
(42, 'ind_3', '1', 'ind_text', NULL),
(43, 'ind_3', '2', 'ind_template', NULL),
(44, 'ind_3', '3', NULL, 'send_remove_ind_conf'),
(45, 'ind_3', NULL, 'send_remove_ind_conf', NULL),
(46, 'ind_text', NULL, NULL, 'set_ind_status'),
(47, 'ind_template', '1', NULL, 'set_ind_template_1'),
(48, 'send_remove_ind_conf', '1', NULL, 'remove_ind'),
(49, 'template_menu', '1', NULL, 'template_sub_menu_1'),
(50, 'template_menu', NULL, 'template_sub_menu', NULL),
(51, 'template_sub_menu', '1', NULL, 'set_gen_from_template'),
(52, 'template_sub_menu', '2', NULL, 'get_user_groups_for_template'),
(53, 'template_sub_menu', '3', 'template_ind', NULL),
(54, 'template_sub_menu', NULL, 'template_grp_1', NULL),
(55, 'template_ind', NULL, NULL, 'set_template_as_ind'),
(56, 'template_grp_1', '1', NULL, 'set_template_as_grp'), (57, 'template_grp_1', '2', NULL, 'set_template_as_grp'),
(58, 'template_grp_1', '3', NULL, 'set_template_as_grp'), (59, 'template_grp_1', '4', NULL, 'set_template_as_grp'),
(60, 'template_grp_1', '5', NULL, 'set_template_as_grp'), (61, 'template_grp_1', '6', NULL, 'set_template_as_grp'),
(62, 'template_grp_1', '7', NULL, 'set_template_as_grp'), (63, 'template_grp_1', '8', NULL, 'set_template_as_grp');

-- Status templates (general and individual statuses, and a template made a group's status) and the
-- group templates; the menus above list them by id.
INSERT IGNORE INTO template (id, template_type, template_text) VALUES (1, 'GEN', 'Main abhi masroof hoon');
INSERT IGNORE INTO group_template (id, template_text) VALUES (1, 'Hum kheton mein kaam kar rahe hain');

-- Words a status may not contain (MessageProcessor.filter; an empty list rejects every status).
INSERT IGNORE INTO filter (id, filter_text) VALUES (1, 'kutta');
