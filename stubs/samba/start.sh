#!/bin/bash
# Starts the stand-in SMB server for the enterprise source location: Debian's samba (smbd) with
# stubs/samba/smb.conf, its folders under /tmp/etb-smb, on 127.0.0.1 port 445. Needs root and the
# samba package. Makes the samba user etb (test password etbpass) for the share etextbooks-auth;
# the share etextbooks is open to guests. Idempotent: an smbd already running from this config is
# left as it is. Put bundles in /tmp/etb-smb/public (or /tmp/etb-smb/auth): <code>.zip and
# Automatic/<code>.zip. Stop: kill "$(cat /tmp/etb-smb/run/smbd.pid)" (the samba-dcerpcd it starts
# for share listings exits by itself when idle).
set -e
CONF="$(cd "$(dirname "$0")" && pwd)/smb.conf"
ROOT=/tmp/etb-smb

mkdir -p "$ROOT"/public "$ROOT"/auth "$ROOT"/private "$ROOT"/run "$ROOT"/lock "$ROOT"/state \
    "$ROOT"/cache "$ROOT"/ncalrpc "$ROOT"/log
chmod 755 "$ROOT" "$ROOT"/public "$ROOT"/auth
chmod 700 "$ROOT"/private

port_open() {
    (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null
}

PIDFILE="$ROOT"/run/smbd.pid
if [ -f "$PIDFILE" ] && kill -0 "$(cat "$PIDFILE")" 2>/dev/null && port_open; then
    echo "smbd already running (pid $(cat "$PIDFILE"))"
    exit 0
fi
if port_open; then
    echo "port 445 on 127.0.0.1 is taken by another server" >&2
    exit 1
fi

# samba users need a Unix account
id etb >/dev/null 2>&1 || useradd -M -N -s /usr/sbin/nologin etb
printf 'etbpass\netbpass\n' | smbpasswd -c "$CONF" -a -s etb >/dev/null

smbd -D -s "$CONF"
for i in $(seq 1 100); do
    if port_open; then
        echo "smbd listening on 127.0.0.1:445 (shares etextbooks, etextbooks-auth)"
        exit 0
    fi
    sleep 0.2
done
echo "smbd did not start; see $ROOT/log/smbd.log" >&2
exit 1
