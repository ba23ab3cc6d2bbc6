#!/bin/bash
# Serves the folder DIR/share on this machine as the SMB share "share" (samba: SMB1 for smb://,
# SMB2/3 for smb2://; user root, password secret) and as the NFS v3 export "/share" (nfs-ganesha
# in user space, with rpcbind). Run as root; the servers' files go to DIR.
#   shares.sh start DIR   |   shares.sh stop DIR
# Debian packages: samba, nfs-ganesha, nfs-ganesha-vfs, rpcbind.
set -e
dir=$(realpath "$2")
if [ "$1" = stop ]; then
	for pid in "$dir"/samba/smbd.pid "$dir"/ganesha.pid; do
		[ -f "$pid" ] && kill "$(cat "$pid")" 2>/dev/null || true
	done
	# The RPC helpers smbd started on demand for this configuration
	for pid in $(pgrep -f -- "--configfile=$dir/smb.conf"); do
		kill "$pid" 2>/dev/null || true
	done
	exit 0
fi
mkdir -p "$dir/share" "$dir/samba/private" "$dir/samba/lock" "$dir/samba/state" "$dir/samba/cache"
cat > "$dir/smb.conf" <<CONF
[global]
	server min protocol = NT1
	ntlm auth = yes
	interfaces = lo
	bind interfaces only = yes
	private dir = $dir/samba/private
	lock directory = $dir/samba/lock
	state directory = $dir/samba/state
	cache directory = $dir/samba/cache
	pid directory = $dir/samba
	ncalrpc dir = $dir/samba/ncalrpc
	log file = $dir/samba/log
	passdb backend = tdbsam:$dir/samba/passdb.tdb
	load printers = no
	printcap name = /dev/null
	disable spoolss = yes
[share]
	path = $dir/share
	read only = no
CONF
printf 'secret\nsecret\n' | smbpasswd -c "$dir/smb.conf" -s -a root >/dev/null
smbd -D -s "$dir/smb.conf"
cat > "$dir/ganesha.conf" <<CONF
NFS_CORE_PARAM { Protocols = 3; Mount_Path_Pseudo = true; }
NFSV4 { Graceless = true; }
EXPORT {
	Export_Id = 1; Path = $dir/share; Pseudo = /share; Tag = share;
	Access_Type = RW; Squash = No_Root_Squash; Protocols = 3; Transports = TCP; SecType = sys;
	FSAL { Name = VFS; }
}
CONF
pgrep -x rpcbind >/dev/null || rpcbind -w
ganesha.nfsd -f "$dir/ganesha.conf" -L "$dir/ganesha.log" -p "$dir/ganesha.pid" -N NIV_WARN
# Ready once both answer
for i in $(seq 1 60); do
	if (exec 3<>/dev/tcp/127.0.0.1/445) 2>/dev/null && rpcinfo -p localhost 2>/dev/null | grep -q mountd; then exit 0; fi
	sleep 0.5
done
echo "shares did not start, see $dir/samba/log and $dir/ganesha.log" >&2
exit 1
