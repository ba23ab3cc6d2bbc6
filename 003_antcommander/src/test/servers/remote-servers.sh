#!/usr/bin/env bash
# Starts, on 127.0.0.1, the remote servers the commander's pro file systems are tried against
# (Debian packages vsftpd, openssh-server, apache2, openssl), each serving a folder to the user
# actest (password actest): FTP and SFTP the user's folder $DIR/served, HTTP and WebDAV $DIR/web.
#   ftp://actest:actest@localhost:20021/   FTP, and FTPS with AUTH TLS on the same port (vsftpd;
#                                          passive mode only, data ports 20100-20199)
#   sftp://actest:actest@localhost:20022/  SFTP (openssh-server)
#   webdav://actest:actest@localhost:20080/, and http://localhost:20080/ to read without a login
#                                          (apache2 with dav)
# Usage: remote-servers.sh [start|stop]; DIR is $AC_SERVERS_DIR, else /tmp/antcommander-servers.
# "start" stops the servers it started before, empties the served folder and starts them again.
# The daemons log in as actest, so this runs as root (through sudo otherwise).
set -euo pipefail
if [ "$(id -u)" != 0 ]; then exec sudo -E bash "$0" "$@"; fi
DIR=${AC_SERVERS_DIR:-/tmp/antcommander-servers}
USER_NAME=actest

stop() {
	for pidfile in "$DIR"/*.pid; do
		[ -f "$pidfile" ] || continue
		pid=$(cat "$pidfile")
		kill "$pid" 2>/dev/null || true
		for _ in $(seq 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
		rm -f "$pidfile"
	done
}

wait_port() {
	for _ in $(seq 100); do
		(exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null && return 0
		sleep 0.1
	done
	echo "Nothing listens on port $1; see $DIR/*.log" >&2
	return 1
}

mkdir -p "$DIR"
stop
[ "${1:-start}" = stop ] && exit 0

# The user and the served folders, empty
id "$USER_NAME" >/dev/null 2>&1 || useradd -M -d "$DIR/served" -s /bin/bash "$USER_NAME"
[ "$(getent passwd "$USER_NAME" | cut -d: -f6)" = "$DIR/served" ] || usermod -d "$DIR/served" "$USER_NAME"
echo "$USER_NAME:$USER_NAME" | chpasswd
rm -rf "$DIR/served" "$DIR/web" "$DIR/dav"
mkdir -p "$DIR/served" "$DIR/web" "$DIR/dav" "$DIR/empty" /run/sshd
chown "$USER_NAME:" "$DIR/served" "$DIR/web" "$DIR/dav"
chmod 755 "$DIR" "$DIR/served" "$DIR/web"

# A self-signed key for FTPS and a host key for SSH, made once
[ -f "$DIR/server.pem" ] || openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=localhost \
	-keyout "$DIR/server.key" -out "$DIR/server.pem" 2>/dev/null
[ -f "$DIR/ssh_host_ed25519_key" ] || ssh-keygen -q -t ed25519 -N '' -f "$DIR/ssh_host_ed25519_key"

# FTP and FTPS (explicit, TLS optional): vsftpd in the foreground, put in the background here
cat >"$DIR/vsftpd.conf" <<EOF
listen=YES
listen_address=127.0.0.1
listen_port=20021
anonymous_enable=NO
local_enable=YES
write_enable=YES
local_umask=022
port_enable=NO
pasv_min_port=20100
pasv_max_port=20199
secure_chroot_dir=$DIR/empty
pam_service_name=vsftpd
seccomp_sandbox=NO
vsftpd_log_file=$DIR/vsftpd.log
ssl_enable=YES
rsa_cert_file=$DIR/server.pem
rsa_private_key_file=$DIR/server.key
force_local_logins_ssl=NO
force_local_data_ssl=NO
require_ssl_reuse=NO
ssl_ciphers=HIGH
EOF
setsid /usr/sbin/vsftpd "$DIR/vsftpd.conf" </dev/null >>"$DIR/vsftpd.log" 2>&1 &
echo $! >"$DIR/vsftpd.pid"

# SFTP: sshd with a configuration of its own
cat >"$DIR/sshd_config" <<EOF
ListenAddress 127.0.0.1
Port 20022
HostKey $DIR/ssh_host_ed25519_key
PidFile $DIR/sshd.pid
PasswordAuthentication yes
KbdInteractiveAuthentication no
UsePAM yes
AllowUsers $USER_NAME
Subsystem sftp internal-sftp
EOF
/usr/sbin/sshd -f "$DIR/sshd_config" -E "$DIR/sshd.log"

# HTTP and WebDAV: apache2 with a configuration of its own
htpasswd -bcB "$DIR/htpasswd" "$USER_NAME" "$USER_NAME" 2>/dev/null
MODULES=/usr/lib/apache2/modules
cat >"$DIR/apache2.conf" <<EOF
ServerName localhost
Listen 127.0.0.1:20080
PidFile $DIR/apache2.pid
DefaultRuntimeDir $DIR
ErrorLog $DIR/apache2.log
User $USER_NAME
Group $USER_NAME
LoadModule mpm_event_module $MODULES/mod_mpm_event.so
LoadModule authz_core_module $MODULES/mod_authz_core.so
LoadModule authz_user_module $MODULES/mod_authz_user.so
LoadModule authn_core_module $MODULES/mod_authn_core.so
LoadModule authn_file_module $MODULES/mod_authn_file.so
LoadModule auth_basic_module $MODULES/mod_auth_basic.so
LoadModule dav_module $MODULES/mod_dav.so
LoadModule dav_fs_module $MODULES/mod_dav_fs.so
DAVLockDB $DIR/dav/lock
DocumentRoot $DIR/web
<Directory $DIR/web>
	Dav On
	AuthType Basic
	AuthName served
	AuthUserFile $DIR/htpasswd
	<LimitExcept GET HEAD OPTIONS>
		Require valid-user
	</LimitExcept>
</Directory>
EOF
/usr/sbin/apache2 -f "$DIR/apache2.conf" -k start

for port in 20021 20022 20080; do wait_port $port; done
