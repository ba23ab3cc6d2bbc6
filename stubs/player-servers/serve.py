#!/usr/bin/env python3
"""Stand-in for the servers the media player talks to, for runs and tests on this machine.

Not a real provider or backend: a plain HTTP server (standard library only) whose handlers
compute their answers from the files of the data folder given with --data.

    python3 stubs/player-servers/serve.py --port 8790 --data stubs/player-servers/data

Each module in HANDLERS offers handle(request) -> bool; the first that takes the request answers
it, otherwise the answer is 404. With --port 0 a free port is taken; the first line printed is
"listening on http://127.0.0.1:PORT".
"""
import argparse
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import Path

sys.path.insert(0, str(Path(__file__).resolve().parent))
import backend  # noqa: E402
import provider  # noqa: E402

HANDLERS = [
    provider,
    backend,
]


class Request(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def do_GET(self):
        self.dispatch()

    def do_POST(self):
        self.dispatch()

    def dispatch(self):
        if not any(handler.handle(self) for handler in HANDLERS):
            self.reply(404, b"not found", "text/plain")

    def reply(self, status, body, content_type="application/json"):
        """Sends status and body (bytes) with its length, so the connection can be kept."""
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        if self.command != "HEAD":
            self.wfile.write(body)

    def log_message(self, format, *args):
        sys.stderr.write("%s %s\n" % (self.command, self.path.split("?")[0]))


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8790)
    parser.add_argument("--data", required=True, help="the data folder (see provider.py and backend.py)")
    args = parser.parse_args()
    Request.data = Path(args.data).resolve()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Request)
    server.daemon_threads = True
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
