-- Stand-in for what the app's own chat server answers and prosody lacks (installed by .ci/xmpp-server.sh on the
-- rooms' host, conference.sip): a room's owner and admin lists (muc#admin) answered to the room's members, where
-- prosody answers them to its owners only. The app grants no affiliations, and it asks these lists of each room
-- it joins (IMService.getGroupCreator, collectMemberJids). A member is an occupant, an affiliated user, or a user
-- invited to the room and not made unaffiliated since (as leaving a group does, mod_sf_group).
local st = require "util.stanza";
local jid_bare = require "util.jid".bare;
local muc = module:depends("muc");

local function is_member(room, user)
	local invited = room._data.sf_invited;
	return room:get_occupant_jid(user) or room:get_affiliation(user) or (invited and invited[jid_bare(user)]);
end

module:hook("iq-get/bare/http://jabber.org/protocol/muc#admin:query", function(event)
	local origin, stanza = event.origin, event.stanza;
	local item = stanza.tags[1]:get_child("item");
	local affiliation = item and not item.attr.role and item.attr.affiliation;
	local room = muc.get_room_from_jid(jid_bare(stanza.attr.to));
	if (affiliation ~= "owner" and affiliation ~= "admin") or not room or not is_member(room, stanza.attr.from) then
		return; -- prosody answers
	end
	local reply = st.reply(stanza):query("http://jabber.org/protocol/muc#admin");
	for user in room:each_affiliation(affiliation) do
		reply:tag("item", { affiliation = affiliation, jid = user }):up();
	end
	origin.send(reply);
	return true;
end, 1);

module:hook("muc-invite", function(event)
	local room = event.room;
	room._data.sf_invited = room._data.sf_invited or {};
	room._data.sf_invited[jid_bare(event.stanza.attr.to)] = true;
	room:save(true);
end, 1);

module:hook("muc-pre-set-affiliation", function(event)
	local invited = event.room._data.sf_invited;
	if event.affiliation == "none" and invited then invited[event.jid] = nil; end
end);
