#!/usr/bin/env bash
# The chat test's XMPP server: Debian's prosody on 127.0.0.1:5222, domain "sip" (the domain IMService
# uses), rooms on conference.sip, TLS with a self-signed certificate (also kept in truststore.p12),
# the test accounts, and plugins of stubs/prosody for what the app's own server answers and prosody lacks.
# Idempotent and non-interactive; needs root; no systemd. Usage: bash .ci/xmpp-server.sh
set -euo pipefail
export DEBIAN_FRONTEND=noninteractive
dir=/var/lib/facepro-xmpp
cfg=$dir/prosody.cfg.lua
if ! command -v prosodyctl >/dev/null || ! command -v openssl >/dev/null; then
  apt-get update -qq
  apt-get install -y -qq prosody openssl >/dev/null
fi
mkdir -p $dir/data $dir/certs
# it names the domain and the host that the app connects to and checks (the login reply's 127.0.0.1)
if ! openssl x509 -in $dir/certs/sip.crt -noout -text 2>/dev/null | grep -q "IP Address:127.0.0.1"; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=sip \
    -addext "subjectAltName=DNS:sip,DNS:conference.sip,IP:127.0.0.1" \
    -keyout $dir/certs/sip.key -out $dir/certs/sip.crt 2>/dev/null
  rm -f $dir/truststore.p12
  newcert=1
fi
# a trust store holding the server's certificate, for a JVM client to trust it (the chat test)
if [ ! -f $dir/truststore.p12 ] && command -v keytool >/dev/null; then
  keytool -importcert -noprompt -alias sip -file $dir/certs/sip.crt -keystore $dir/truststore.p12 \
    -storetype PKCS12 -storepass changeit >/dev/null 2>&1
fi
# the app's chat server offers XEP-0045's muc#roomconfig_allowinvites in the room form (the group chat sets it);
# prosody names it roomconfig_allowmemberinvites: this plugin offers it under the standard name too
before=$( { cat $cfg $dir/plugins/*.lua 2>/dev/null || true; } | md5sum)
mkdir -p $dir/plugins
cat > $dir/plugins/mod_muc_allowinvites.lua <<'LUA'
module:hook("muc-config-form", function(event)
	table.insert(event.form, { name = "muc#roomconfig_allowinvites"; type = "boolean";
		label = "Allow occupants to invite others"; value = event.room._data.allow_member_invites ~= nil; });
end);
module:hook("muc-config-submitted/muc#roomconfig_allowinvites", function(event)
	event.room._data.allow_member_invites = event.value and true or nil;
end);
LUA
# what the app's own server answers and prosody lacks (its group list, sf:group, and the answer to a missed-call
# notice; a room's owner and admin lists to its members): plugins among the stand-ins
cp "$(dirname "$0")"/../stubs/prosody/mod_sf_*.lua $dir/plugins/
cat > $cfg <<EOF
pidfile = "$dir/prosody.pid"
plugin_paths = { "$dir/plugins" }
data_path = "$dir/data"
certificates = "$dir/certs"
daemonize = true
log = { info = "$dir/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
s2s_ports = { }
http_ports = { }
https_ports = { }
authentication = "internal_plain"
c2s_require_encryption = true
allow_registration = false
modules_enabled = { "roster", "saslauth", "tls", "disco", "private", "vcard", "ping", "offline", "version", "posix", "sf_group" }
modules_disabled = { "s2s" }
VirtualHost "sip"
  ssl = { certificate = "$dir/certs/sip.crt", key = "$dir/certs/sip.key" }
Component "conference.sip" "muc"
  modules_enabled = { "muc_allowinvites", "sf_muc_lists" }
EOF
chown -R prosody:prosody $dir
running() { [ -f $dir/prosody.pid ] && kill -0 "$(cat $dir/prosody.pid)" 2>/dev/null; }
# a server started with another configuration or certificate is restarted
if running && { [ -n "${newcert:-}" ] || [ "$before" != "$(cat $cfg $dir/plugins/*.lua | md5sum)" ]; }; then
  prosodyctl --config $cfg stop >/dev/null 2>&1 || true
  for i in $(seq 1 50); do running || break; sleep 0.2; done
fi
if ! { [ -f $dir/prosody.pid ] && kill -0 "$(cat $dir/prosody.pid)" 2>/dev/null; }; then
  prosodyctl --config $cfg start >/dev/null 2>&1 || true
  for i in $(seq 1 50); do
    (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && break
    sleep 0.2
  done
fi
# the accounts the chat test signs in with
for user in chatalice chatbob; do
  prosodyctl --config $cfg register $user sip "${user}-secret" >/dev/null
done
# the accounts of the app server's replacement (stubs/replacement/appserver/AppServer.java), which the app
# signs in to chat with: its user id with the leading zero, and its SIP password sip-<login>
for account in 01001:alice 01002:bob 01003:carol 01004:dave; do
  prosodyctl --config $cfg register "${account%%:*}" sip "sip-${account#*:}" >/dev/null
done
