-- Stand-in for what the app's own chat server answers and prosody lacks (installed by .ci/xmpp-server.sh on the
-- host "sip"). The app's group list, namespace sf:group, sent to the user's own address: each user's list of
-- groups (rooms) is kept here, with each group's card as its creator registers it (GroupVCardIQ); the get
-- (BookmarkRequestIQ) answers the list as BookmarkStorageIQProvider reads it; a set adds to it (AddBookmarkIQ,
-- and a card, for its sender and its added_members), removes from it (RemoveBookmarksIQ, a card's removed_members,
-- and GroupMembersIq's affiliation none, which also leaves the user unaffiliated in the room, as ChatSession.leaveChat
-- then expects to see), or sets a group's priority, which the app keeps itself (PriorityIq). And the missed-call notice of
-- ChatSession.sendMediaMessage, which waits for a chat message with its id: the server's service answers it
-- (service.sip, whose messages IMService's listener takes only as scheduling replies, so the answer adds nothing
-- to the sender's chats or history), and the notice goes on to its recipient.
local st = require "util.stanza";

local lists = module:open_store("sf_groups"); -- user -> { [room jid] = true }
local cards = module:open_store("sf_group_cards"); -- (host) -> { [room jid] = { field = value } }
local card_fields = { "JABBERID", "created_time", "creator", "members", "group_name", "status" };

local function update_list(username, room, add)
	local list = lists:get(username) or {};
	list[room] = add or nil;
	lists:set(username, list);
end

local function room_of(room_jid)
	local muc = prosody.hosts["conference."..module.host];
	return muc and muc.modules.muc and muc.modules.muc.get_room_from_jid(room_jid);
end

module:hook("iq-get/self/sf:group:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local all = cards:get(nil) or {};
	local reply = st.reply(stanza):tag("query", { xmlns = "sf:group" }):tag("storage", { xmlns = "storage:bookmarks" });
	for room in pairs(lists:get(origin.username) or {}) do
		reply:tag("conference", { jid = room, autojoin = "true" });
		if all[room] then
			reply:tag("vcard");
			for _, field in ipairs(card_fields) do
				if all[room][field] then reply:text_tag(field, all[room][field]); end
			end
			reply:up();
		end
		reply:up();
	end
	origin.send(reply);
	return true;
end);

module:hook("iq-set/self/sf:group:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local query = stanza.tags[1];
	local storage = query:get_child("storage");
	for conference in (storage and storage:childtags("conference") or function() end) do
		if storage.attr.action ~= "priority" then
			update_list(origin.username, conference.attr.jid, storage.attr.action ~= "delete");
		end
	end
	for item in query:childtags("item") do
		if item.attr.affiliation == "none" and item.attr.jid then
			update_list(origin.username, item.attr.jid, false);
			local room = room_of(item.attr.jid);
			if room then room:set_affiliation(true, origin.username.."@"..origin.host, "none"); end
		end
	end
	origin.send(st.reply(stanza));
	return true;
end);

module:hook("iq-set/self/sf:group:vCard", function(event)
	local origin, stanza = event.origin, event.stanza;
	local vcard, all = stanza.tags[1], cards:get(nil) or {};
	local room, card = vcard.attr.jid, {};
	for _, field in ipairs(card_fields) do card[field] = vcard:get_child_text(field); end
	all[room] = card;
	cards:set(nil, all);
	update_list(origin.username, room, true); -- the card's sender (its creator) keeps the group too
	for member in (vcard:get_child_text("added_members") or ""):gmatch("[^,]+") do
		update_list(member:match("^[^@/]+"), room, true);
	end
	for member in (vcard:get_child_text("removed_members") or ""):gmatch("[^,]+") do
		update_list(member:match("^[^@/]+"), room, false);
	end
	origin.send(st.reply(stanza));
	return true;
end);

module:hook("pre-message/bare", function(event)
	local origin, stanza = event.origin, event.stanza;
	local command = stanza:get_child("x", "jabber:x:sf:command");
	if stanza.attr.type == "chat" and command and command:find("direct_notify/action#") == "notify_missed_call" then
		origin.send(st.message({ from = "service."..module.host, to = origin.full_jid, type = "chat", id = stanza.attr.id }));
	end
end);
