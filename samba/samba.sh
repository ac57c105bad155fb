#!/usr/bin/env bash
# Real Samba from Debian, on loopback only, for the app's SMB jobs.
#   bash samba/samba.sh start|stop [main|strict]
# main:   smbd + nmbd answering on 127.0.0.1 (and 127.1.1.1, which nmbd needs); admits guests.
#         Shares: public (guests; a folder, videos and a text file), private (only $SMB_USER),
#         hidden$ (a share whose name ends in $).
# strict: smbd alone on 127.0.0.3; refuses guests, $SMB_USER may read public.
# Every Samba file (config, data, private, lock, state, cache, pid, log) lives in target/samba/NAME.
set -eu
SMB_USER=${SMB_USER:-hwuser}
SMB_PASS=${SMB_PASS:-hwpass1}
action=$1
name=${2:-main}
top=$(cd "$(dirname "$0")/.." && pwd)
run=$top/target/samba/$name
conf=$run/smb.conf

stop() {
    for pid in "$run"/pid/*.pid; do
        [ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null || true
    done
    for i in $(seq 50); do
        pgrep -f -- "--configfile=$conf" >/dev/null || return 0
        sleep 0.1
    done
    pkill -9 -f -- "--configfile=$conf" || true
}

if [ "$action" = stop ]; then
    stop
    exit 0
fi

stop
mkdir -p "$run"/{private,lock,state,cache,pid,ncalrpc,log} "$run/share/public/movies" "$run/share/private"
head -c 2048 /dev/urandom > "$run/share/public/clip.mp4"
head -c 1024 /dev/urandom > "$run/share/public/film.avi"
head -c 1024 /dev/urandom > "$run/share/public/movies/series.mkv"
echo "not a video" > "$run/share/public/notes.txt"
head -c 1024 /dev/urandom > "$run/share/private/secret.mp4"
chmod -R a+rX "$run/share"

if [ "$name" = main ]; then
    net="interfaces = 127.0.0.1/8 127.1.1.1/8
    map to guest = Bad User"
    shares="[public]
    path = $run/share/public
    guest ok = yes
[private]
    path = $run/share/private
    valid users = $SMB_USER
[hidden\$]
    path = $run/share/public
    guest ok = yes"
else
    net="interfaces = 127.0.0.3/8
    map to guest = Never
    restrict anonymous = 2"
    shares="[public]
    path = $run/share/public
    valid users = $SMB_USER"
fi

cat > "$conf" <<CONF
[global]
    netbios name = HWSHARE-$name
    workgroup = WORKGROUP
    server role = standalone server
    server min protocol = NT1
    bind interfaces only = yes
    $net
    private dir = $run/private
    lock directory = $run/lock
    state directory = $run/state
    cache directory = $run/cache
    pid directory = $run/pid
    ncalrpc dir = $run/ncalrpc
    log file = $run/log/%m.log
    load printers = no
    printcap name = /dev/null
    disable spoolss = yes
    read only = yes
$shares
CONF

id "$SMB_USER" >/dev/null 2>&1 || useradd -M -s /usr/sbin/nologin "$SMB_USER"
printf '%s\n%s\n' "$SMB_PASS" "$SMB_PASS" | smbpasswd -c "$conf" -s -a "$SMB_USER" >/dev/null

smbd --foreground --configfile="$conf" </dev/null >>"$run/log/smbd.out" 2>&1 &
if [ "$name" = main ]; then
    nmbd --foreground --configfile="$conf" </dev/null >>"$run/log/nmbd.out" 2>&1 &
fi
ip=127.0.0.1; [ "$name" = main ] || ip=127.0.0.3
for i in $(seq 100); do
    if (exec 3<>/dev/tcp/$ip/445) 2>/dev/null; then
        exit 0
    fi
    sleep 0.1
done
echo "smbd did not come up on $ip:445, see $run/log" >&2
exit 1
