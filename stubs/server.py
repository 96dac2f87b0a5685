#!/usr/bin/env python3
"""Stand-in for the app's outside servers: the podcast/file host and the live SHOUTcast (v1) radio
server. Not the real servers; a small local replacement for development and tests.

    python3 stubs/server.py PORT

Listens on localhost only and serves:
  /<name>   the files of stubs/files/ (with Content-Length), 404 for anything else;
  /feed.xml the podcast's RSS feed: stubs/feed.xml with {base} replaced by this server's base URL;
  /stream   a live MP3 stream: the file STREAM_FILE looped endlessly, paced at its bitrate;
  /7.html   the SHOUTcast v1 status page:
            CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE
            computed from the clients connected to /stream and the looped file.
The app reaches it through the server base in src/main/res/values/tracks.xml (&server;).
"""
import os
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

FILES = os.path.join(os.path.dirname(os.path.abspath(__file__)), "files")
STREAM_FILE = "radio.mp3"
MAX_LISTENERS = 32

lock = threading.Lock()
listeners = {}  # client address -> number of its open /stream connections
peak = 0


def mp3_info(data):
    """(bitrate in kbit/s, ID3v2 title, offset of the first audio frame) of an MP3 file's bytes."""
    title, start = "", 0
    if data[:3] == b"ID3":
        size = (data[6] << 21) | (data[7] << 14) | (data[8] << 7) | data[9]
        start = 10 + size
        pos = 10
        while pos + 10 <= start and data[pos:pos + 4] != b"\0\0\0\0":
            fid, flen = data[pos:pos + 4], int.from_bytes(data[pos + 4:pos + 8], "big")
            if data[3] == 4:  # v2.4 frame sizes are syncsafe
                flen = (flen & 0x7F) | ((flen >> 8) & 0x7F) << 7 | ((flen >> 16) & 0x7F) << 14 | ((flen >> 24) & 0x7F) << 21
            if fid == b"TIT2":
                body = data[pos + 10:pos + 10 + flen]
                codec = {0: "latin-1", 1: "utf-16", 2: "utf-16-be", 3: "utf-8"}[body[0]]
                title = body[1:].decode(codec).rstrip("\0")
            pos += 10 + flen
    while not (data[start] == 0xFF and data[start + 1] & 0xE0 == 0xE0):
        start += 1
    version, index = (data[start + 1] >> 3) & 3, data[start + 2] >> 4
    table = [0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320] if version == 3 \
        else [0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160]
    return table[index], title, start


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.0"

    def do_GET(self):
        path = self.path.split("?")[0]
        if path == "/stream":
            self.stream()
        elif path == "/7.html":
            self.status_page()
        elif path == "/feed.xml":
            self.feed()
        else:
            self.send_file(path.lstrip("/"))

    def send_file(self, name):
        file = os.path.join(FILES, name)
        if not name or "/" in name or name.startswith(".") or not os.path.isfile(file):
            self.send_error(404)
            return
        with open(file, "rb") as f:
            data = f.read()
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg" if name.endswith(".mp3") else "application/octet-stream")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def feed(self):
        with open(os.path.join(os.path.dirname(FILES), "feed.xml"), encoding="utf-8") as f:
            data = f.read().replace("{base}", "http://" + self.headers["Host"]).encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "application/rss+xml")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def stream(self):
        global peak
        with open(os.path.join(FILES, STREAM_FILE), "rb") as f:
            data = f.read()
        bitrate, title, start = mp3_info(data)
        data = data[start:]  # the frames alone, so that the loop repeats no tag
        self.send_response(200)
        self.send_header("Content-Type", "audio/mpeg")
        self.send_header("icy-name", title)
        self.send_header("icy-br", str(bitrate))
        self.end_headers()
        address = self.client_address[0]
        with lock:
            listeners[address] = listeners.get(address, 0) + 1
            peak = max(peak, sum(listeners.values()))
        chunk, pos = bitrate * 1000 // 8 // 4, 0  # a quarter of a second of audio
        try:
            while True:
                part = data[pos:pos + chunk]
                pos += chunk
                if pos >= len(data):
                    pos = 0
                self.wfile.write(part)
                self.wfile.flush()
                time.sleep(0.25 * len(part) / chunk)
        except OSError:  # the client went away
            pass
        finally:
            with lock:
                listeners[address] -= 1
                if listeners[address] == 0:
                    del listeners[address]

    def status_page(self):
        with open(os.path.join(FILES, STREAM_FILE), "rb") as f:
            bitrate, title, _ = mp3_info(f.read())
        with lock:
            current, unique = sum(listeners.values()), len(listeners)
        body = "<html><body>%d,%d,%d,%d,%d,%d,%s</body></html>" % (
            current, 1, peak, MAX_LISTENERS, unique, bitrate, title)
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", "text/html")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("localhost", int(sys.argv[1])), Handler)
    server.daemon_threads = True
    print("stub server on http://localhost:%s" % sys.argv[1], flush=True)
    server.serve_forever()
