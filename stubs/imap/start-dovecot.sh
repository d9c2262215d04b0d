#!/usr/bin/env bash
# Stand-in for a BlueMind server's IMAP side, so the host's IMAP engine can run here: writes a
# configuration of Debian's dovecot (ACL plugin, a shared namespace) for the users of the BlueMind
# stand-in server into a folder of its own, and starts dovecot on a loopback port. Each user logs
# in with its e-mail address and password and finds the same folders as on the stand-in server.
#
# Usage: stubs/imap/start-dovecot.sh [port [users file [folder]]]
#   port        1143 unless given
#   users file  the stand-in server's stubs/bluemind-server/src/main/resources/bluemind-users.json
#   folder      stubs/imap/target/dovecot (configuration, mailboxes, log)
# Stop it with: dovecot -c <folder>/dovecot.conf stop
set -euo pipefail

here=$(cd "$(dirname "$0")" && pwd)
port=${1:-1143}
users=$(realpath "${2:-$here/../bluemind-server/src/main/resources/bluemind-users.json}")
dir=${3:-$here/target/dovecot}
folders=(Sent Drafts Trash Junk Projects)

if ! command -v dovecot > /dev/null || ! command -v jq > /dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq dovecot-imapd jq > /dev/null
fi

# A dovecot already started on this folder is stopped first.
if [ -f "$dir/dovecot.conf" ]; then
  dovecot -c "$dir/dovecot.conf" stop 2> /dev/null || true
  sleep 1
fi
# Each start begins with the seeded folders only, as the stand-in server does.
rm -rf "$dir/run" "$dir/home"
mkdir -p "$dir/run" "$dir/home"
dir=$(realpath "$dir")

# Mail is kept by the mail user under root, by the caller otherwise.
if [ "$(id -u)" = 0 ]; then
  mail_user=mail internal_user=dovecot login_user=dovenull
else
  mail_user=$(id -un) internal_user=$(id -un) login_user=$(id -un)
fi
mail_uid=$(id -u "$mail_user")
mail_gid=$(id -g "$mail_user")

# passwd-file lines: user:{PLAIN}password:uid:gid::home
jq -r --arg uid "$mail_uid" --arg gid "$mail_gid" --arg home "$dir/home" \
  '.[] | "\(.email):{PLAIN}\(.password):\($uid):\($gid)::\($home)/\(.email)"' "$users" > "$dir/users"

{
  cat <<EOF
# Written by stubs/imap/start-dovecot.sh for the users of $users
instance_name = bluemind-stub-$port
base_dir = $dir/run
state_dir = $dir/run
log_path = $dir/dovecot.log
protocols = imap
listen = 127.0.0.1
ssl = no
disable_plaintext_auth = no
auth_mechanisms = plain login
default_internal_user = $internal_user
default_login_user = $login_user
first_valid_uid = $mail_uid
first_valid_gid = $mail_gid

passdb {
  driver = passwd-file
  args = $dir/users
}
userdb {
  driver = passwd-file
  args = $dir/users
}

mail_location = maildir:~/Maildir:LAYOUT=fs
mail_plugins = acl

namespace inbox {
  inbox = yes
  separator = /
  prefix =
EOF
  for folder in "${folders[@]}"; do
    echo "  mailbox $folder {"
    echo "    auto = subscribe"
    case $folder in
      Sent | Drafts | Trash | Junk) echo "    special_use = \\$folder" ;;
    esac
    echo "  }"
  done
  cat <<EOF
}
namespace shared {
  type = shared
  separator = /
  # Another user's mailbox is shared/<its login>/, the login being its address without the domain.
  prefix = shared/%%n/
  location = maildir:%%h/Maildir:LAYOUT=fs:INDEXPVT=~/Maildir/shared/%%u
  subscriptions = no
  list = children
}

protocol imap {
  mail_plugins = \$mail_plugins imap_acl
}
plugin {
  acl = vfile
  acl_shared_dict = file:$dir/home/shared-mailboxes.db
}

service imap-login {
  inet_listener imap {
    address = 127.0.0.1
    port = $port
  }
  inet_listener imaps {
    port = 0
  }
}
EOF
} > "$dir/dovecot.conf"

chown -R "$mail_uid:$mail_gid" "$dir/home"
dovecot -c "$dir/dovecot.conf"
echo "dovecot listening on 127.0.0.1:$port for $(wc -l < "$dir/users") users (configuration in $dir)"
