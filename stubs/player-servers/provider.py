"""Stand-in for an IPTV provider (Xtream-style panel), for runs and tests on this machine.

Not a real provider: serve.py dispatches to handle(), which answers the player's requests from
the data folder, read again on each request:

- accounts.txt: one account a line, "username password expiry" (expiry YYYY-MM-DD, or - for
  none); any other username or password is refused with HTTP 401.
- playlist.m3u: the catalogue. Each #EXTINF line (tvg-id, tvg-name, tvg-logo, group-title and,
  for live channels with an archive, catchup-days) is followed by KIND/FILE: KIND is live, movie
  or series, FILE a media file of the folder. Series entries are named "Show S01 E02". Stream ids
  are the entries' positions (from 1), series and category ids their order of first appearance.
- guide.xml: the XMLTV guide, its channels matched by tvg-id. A time may be written @HOUR+N@ (or
  @HOUR-N@): the current hour plus N hours, UTC, so a sample guide stays current.

Answers: player_api.php (account, categories, streams, get_series_info, get_simple_data_table),
get.php (the catalogue as M3U), xmltv.php, and the media of /live, /movie, /series and
/timeshift/USER/PASS/MINUTES/YYYY-MM-DD:HH-MM/ID.ts (local time, within the channel's archive).
"""
import base64
import json
import re
import time
import xml.etree.ElementTree as ElementTree
from datetime import datetime, timezone
from urllib.parse import parse_qs, unquote, urlsplit

KINDS = ("live", "movie", "series")
CATEGORY_ACTIONS = {"get_live_categories": "live", "get_vod_categories": "movie", "get_series_categories": "series"}
EPISODE = re.compile(r"^(.*?)\s+S(\d+)\s*E(\d+)\b", re.IGNORECASE)
ATTRIBUTE = re.compile(r'([\w-]+)="([^"]*)"')


def handle(request):
    """Answers a provider request and returns True, or returns False when the path is not one."""
    url = urlsplit(request.path)
    query = {key: values[0] for key, values in parse_qs(url.query).items()}
    segments = [unquote(part) for part in url.path.split("/") if part]
    data = request.data
    if segments in (["player_api.php"], ["get.php"], ["xmltv.php"]):
        if account(data, query.get("username"), query.get("password")) is None:
            request.reply(401, b"", "text/plain")
        elif segments[0] == "get.php":
            request.reply(200, playlist(data, request, query).encode(), "audio/x-mpegurl")
        elif segments[0] == "xmltv.php":
            request.reply(200, guide_text(data).encode(), "application/xml")
        else:
            request.reply(200, json.dumps(player_api(data, query)).encode())
        return True
    if len(segments) >= 4 and segments[0] in KINDS + ("timeshift",):
        if account(data, segments[1], segments[2]) is None:
            request.reply(401, b"", "text/plain")
            return True
        entry = media_entry(data, segments)
        if entry is None:
            request.reply(404, b"not found", "text/plain")
        else:
            send_media(request, (data / entry["file"]).read_bytes(), entry["file"])
        return True
    return False


def send_media(request, body, name):
    """The media file, or the byte range asked for (the player seeks with ranges)."""
    content_type = "video/mp2t" if name.endswith(".ts") else "video/mp4"
    asked = re.match(r"bytes=(\d+)-(\d*)$", request.headers.get("Range", ""))
    if asked is None:
        request.send_response(200)
    else:
        start = min(int(asked.group(1)), len(body))
        end = min(int(asked.group(2)) if asked.group(2) else len(body) - 1, len(body) - 1)
        request.send_response(206)
        request.send_header("Content-Range", "bytes %d-%d/%d" % (start, end, len(body)))
        body = body[start:end + 1]
    request.send_header("Accept-Ranges", "bytes")
    request.send_header("Content-Type", content_type)
    request.send_header("Content-Length", str(len(body)))
    request.end_headers()
    if request.command != "HEAD":
        request.wfile.write(body)


def account(data, username, password):
    """The account's expiry (epoch seconds, or None for none) as a list, or None when refused."""
    for line in (data / "accounts.txt").read_text().splitlines():
        fields = line.split()
        if len(fields) == 3 and fields[:2] == [username, password]:
            if fields[2] == "-":
                return [None]
            expiry = datetime.strptime(fields[2], "%Y-%m-%d").replace(tzinfo=timezone.utc)
            return [int(expiry.timestamp())]
    return None


def catalogue(data):
    """The entries of playlist.m3u with their stream, series and category ids."""
    entries, attributes, name = [], {}, ""
    series_ids, category_ids = {}, {}
    for line in (data / "playlist.m3u").read_text().splitlines():
        line = line.strip()
        if line.startswith("#EXTINF"):
            head, _, name = line.partition(",")
            attributes = dict(ATTRIBUTE.findall(head))
        elif line and not line.startswith("#"):
            kind, _, file = line.partition("/")
            group = attributes.get("group-title", "")
            entry = {"id": str(len(entries) + 1), "kind": kind, "file": file, "name": name.strip(),
                     "attributes": attributes, "group": group,
                     "category_id": category_ids.setdefault((kind, group), str(len(category_ids) + 1))}
            if kind == "series":
                match = EPISODE.match(entry["name"])
                show, season, number = (match.group(1), int(match.group(2)), int(match.group(3))) if match else (entry["name"], 1, 1)
                entry.update(show=show, season=season, episode=number,
                             series_id=series_ids.setdefault(show, str(len(series_ids) + 1)))
            entries.append(entry)
            attributes, name = {}, ""
    return entries


def extension(entry):
    return entry["file"].rsplit(".", 1)[-1]


def player_api(data, query):
    action = query.get("action", "")
    entries = catalogue(data)
    if not action:
        return {"user_info": {"exp_date": account(data, query["username"], query["password"])[0]}}
    if action in CATEGORY_ACTIONS:
        kind = CATEGORY_ACTIONS[action]
        seen = {}
        for entry in entries:
            if entry["kind"] == kind:
                seen.setdefault(entry["category_id"], entry["group"])
        return [{"category_id": key, "category_name": value} for key, value in seen.items()]
    if action == "get_live_streams":
        return [{"stream_id": e["id"], "name": e["name"], "stream_icon": e["attributes"].get("tvg-logo", ""),
                 "category_id": e["category_id"], "epg_channel_id": e["attributes"].get("tvg-id", "")}
                for e in entries if e["kind"] == "live"]
    if action == "get_vod_streams":
        return [{"stream_id": e["id"], "name": e["name"], "stream_icon": e["attributes"].get("tvg-logo", ""),
                 "category_id": e["category_id"], "container_extension": extension(e)}
                for e in entries if e["kind"] == "movie"]
    if action == "get_series":
        shows = {}
        for e in entries:
            if e["kind"] == "series":
                shows.setdefault(e["series_id"], {"series_id": e["series_id"], "name": e["show"],
                                                  "cover": e["attributes"].get("tvg-logo", ""),
                                                  "category_id": e["category_id"]})
        return list(shows.values())
    if action == "get_series_info":
        seasons = {}
        for e in entries:
            if e["kind"] == "series" and e["series_id"] == query.get("series_id"):
                seasons.setdefault(str(e["season"]), []).append(
                    {"id": e["id"], "episode_num": e["episode"], "title": e["name"], "container_extension": extension(e)})
        return {"episodes": seasons}
    if action == "get_simple_data_table":
        return {"epg_listings": listings(data, entries, query.get("stream_id"))}
    return []


def listings(data, entries, stream_id):
    """The channel's programmes as the panel lists them: base64 texts, local and epoch times."""
    channel = next((e for e in entries if e["kind"] == "live" and e["id"] == stream_id), None)
    if channel is None:
        return []
    now = time.time()
    archive_from = now - archive_days(channel) * 86400
    result = []
    for programme in guide(data):
        if programme["channel"] != channel["attributes"].get("tvg-id"):
            continue
        start, stop = programme["start"], programme["stop"]
        result.append({
            "title": base64.b64encode(programme["title"].encode()).decode(),
            "description": base64.b64encode(programme["desc"].encode()).decode(),
            "start": time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(start)),
            "end": time.strftime("%Y-%m-%d %H:%M:%S", time.localtime(stop)),
            "start_timestamp": str(start),
            "stop_timestamp": str(stop),
            "has_archive": 1 if archive_from <= start and stop <= now else 0,
        })
    return result


def archive_days(entry):
    value = entry["attributes"].get("catchup-days", "0")
    return int(value) if value.isdigit() else 0


def guide_text(data):
    hour = int(time.time()) // 3600 * 3600

    def expand(match):
        return time.strftime("%Y%m%d%H%M%S", time.gmtime(hour + int(match.group(1)) * 3600))

    return re.sub(r"@HOUR([+-]\d+)@", expand, (data / "guide.xml").read_text())


def guide(data):
    programmes = []
    for element in ElementTree.fromstring(guide_text(data)).iter("programme"):
        programmes.append({
            "channel": element.get("channel"),
            "start": int(datetime.strptime(element.get("start"), "%Y%m%d%H%M%S %z").timestamp()),
            "stop": int(datetime.strptime(element.get("stop"), "%Y%m%d%H%M%S %z").timestamp()),
            "title": element.findtext("title", ""),
            "desc": element.findtext("desc", ""),
        })
    return programmes


def playlist(data, request, query):
    """The catalogue as the panel's get.php gives it, each entry at its stream address."""
    base = "http://%s" % request.headers.get("Host")
    credentials = "%s/%s" % (query["username"], query["password"])
    lines = ["#EXTM3U"]
    for e in catalogue(data):
        ext = (query.get("output") or "ts") if e["kind"] == "live" else extension(e)
        attributes = " ".join('%s="%s"' % item for item in e["attributes"].items())
        lines.append("#EXTINF:-1 %s,%s" % (attributes, e["name"]))
        lines.append("%s/%s/%s/%s.%s" % (base, e["kind"], credentials, e["id"], ext))
    return "\n".join(lines) + "\n"


def media_entry(data, segments):
    """The entry a stream or timeshift path names, or None (unknown, or outside the archive)."""
    stream_id = segments[-1].split(".")[0]
    if segments[0] != "timeshift":
        return next((e for e in catalogue(data) if e["kind"] == segments[0] and e["id"] == stream_id), None)
    if len(segments) != 6 or not segments[3].isdigit():
        return None
    try:
        start = time.mktime(time.strptime(segments[4], "%Y-%m-%d:%H-%M"))
    except ValueError:
        return None
    channel = next((e for e in catalogue(data) if e["kind"] == "live" and e["id"] == stream_id), None)
    if channel is None or not time.time() - archive_days(channel) * 86400 <= start:
        return None
    return channel if start + int(segments[3]) * 60 <= time.time() else None
