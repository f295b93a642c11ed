#!/usr/bin/env python3
"""Stand-in for the phone client's content server, which can't be had here.

Serves the pages the client asks for, on this machine, from the records in records.tsv beside it
(id, subject, category, title, text; tab-separated) and the pictures in pictures/. A reply is
key=value lines: the values the request carried, then the page's own. Mail sent through mail.mobi
is appended to outbox.txt beside it.

    python3 stubs/content_server.py [port] [--delay seconds]
"""
import os
import re
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qsl, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PAGE_KEYS = ("pageTitle", "data", "links", "results", "recordId", "nextRecordId", "errorMessage")
HELP = ("Up and down choose an entry, fire opens it. Left and right turn the command bar, fire runs "
        "its command. The left soft key goes back, the right one opens the next record. "
        "The entries below set the text colour.")
ABOUT = "A viewer for the records of the content server, read on the phone."


def load_records():
    with open(os.path.join(HERE, "records.tsv"), encoding="utf-8") as f:
        rows = [line.rstrip("\n").split("\t") for line in f if line.strip() and not line.startswith("#")]
    return [dict(zip(("id", "subject", "category", "title", "text"), row)) for row in rows]


RECORDS = load_records()
SUBJECTS = list(dict.fromkeys(r["subject"] for r in RECORDS))


def record_page(q):
    if q.get("recordId"):
        found = [r for r in RECORDS if r["id"] == q["recordId"]]
    elif q.get("subjectId"):
        found = [r for r in RECORDS if str(SUBJECTS.index(r["subject"]) + 1) == q["subjectId"]]
    else:
        found = [r for r in RECORDS if r["category"] == q.get("categoryId")]
    if not found:
        return {"pageTitle": "Not found", "data": "There is no such record.", "errorMessage": "no record"}
    rec = found[0]
    same = [r for r in RECORDS if r["subject"] == rec["subject"]]
    page = {"pageTitle": rec["title"], "data": rec["text"], "recordId": rec["id"], "splitId": "1",
            "subjectId": str(SUBJECTS.index(rec["subject"]) + 1), "categoryId": rec["category"]}
    after = same.index(rec) + 1
    if after < len(same):
        page["nextRecordId"] = same[after]["id"]
    if os.path.exists(os.path.join(HERE, "pictures", rec["id"] + ".png")):
        page["links"] = "Picture>pictures/%s.png" % rec["id"]
    return page


def mail_page(q):
    address = q.get("address", "").strip()
    if not re.fullmatch(r"[^@\s]+@[^@\s]+\.[^@\s]+", address):
        return {"pageTitle": "Email", "data": "Not sent.", "errorMessage": "bad address " + address}
    texts = [r["text"] for r in RECORDS if r["title"] == q.get("subject")]
    with open(os.path.join(HERE, "outbox.txt"), "a", encoding="utf-8") as out:
        out.write("To: %s\nSubject: %s\n\n%s\n\n" % (address, q.get("subject", ""), "\n".join(texts)))
    return {"pageTitle": "Email", "data": "Sent to " + address + "."}


def search_page(q):
    words = q.get("search", "").strip().lower()
    found = [r for r in RECORDS if words in r["title"].lower()]
    return {"pageTitle": "Search: " + q.get("search", ""), "data": "%d records found." % len(found),
            "results": "|".join("%s>%s" % (r["id"], r["title"]) for r in found)}


PAGES = {
    "record.mobi": record_page,
    "mail.mobi": mail_page,
    "searchDataResults.mobi": search_page,
    "mainPage1.mobi": lambda q: {"pageTitle": "Main", "data": "Choose a subject, or read the help.",
                                 "links": "Subjects>subjects.mobi|Help>6|About>7"},
    "subjects.mobi": lambda q: {"pageTitle": "Subjects", "data": "Choose a subject.",
                                "links": "|".join("%s>4?subjectId=%d" % (s, i + 1) for i, s in enumerate(SUBJECTS))},
    "help.mobi": lambda q: {"pageTitle": "Help", "data": HELP,
                            "links": "White text>#ffffff|Yellow text>#ffff00|Green text>#00ff00"},
    "about.mobi": lambda q: {"pageTitle": "About", "data": ABOUT},
    "editor.mobi": lambda q: {"pageTitle": "Edited: " + q.get("title", ""), "data": q.get("data", ""),
                              "recordId": q.get("recordId", "")},
    "bookmark.mobi": lambda q: {"pageTitle": "Bookmark", "data": "%s (record %s)" % (q.get("title", ""), q.get("recordId", ""))},
}


class Handler(BaseHTTPRequestHandler):
    delay = 0

    def do_GET(self):
        time.sleep(self.delay)
        url = urlsplit(self.path)
        name = url.path.lstrip("/")
        q = dict(parse_qsl(url.query, keep_blank_values=True))
        if name.startswith("pictures/") and name.endswith(".png") and "/" not in name[9:]:
            path = os.path.join(HERE, name)
            if os.path.exists(path):
                return self.reply(open(path, "rb").read(), "image/png")
        if name not in PAGES:
            return self.send_error(404)
        values = {k: v for k, v in q.items() if k not in PAGE_KEYS}
        iteration = q.get("iteration", "")
        values["iteration"] = str(int(iteration) + 1 if iteration.lstrip("-").isdigit() else 1)
        values.update(PAGES[name](q))
        body = "".join("%s=%s\n" % (k, str(v).replace("\n", " ")) for k, v in values.items())
        self.reply(body.encode("utf-8"), "text/plain; charset=utf-8")

    def reply(self, body, kind):
        self.send_response(200)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    args = sys.argv[1:]
    if "--delay" in args:
        Handler.delay = float(args.pop(args.index("--delay") + 1))
        args.remove("--delay")
    port = int(args[0]) if args else 8917
    print("content server stand-in on 127.0.0.1:%d" % port, flush=True)
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
