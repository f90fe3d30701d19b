#!/usr/bin/env python3
"""Stand-in for the dictionary app's download server, which cannot be had here.

It serves what the app fetches from the servers its catalogue names: the catalogue
(/appcat/<package>/appcat.xml, util.AppCat's format), the Chinese-English dictionary's download
(a zip holding the raw database that ui.DownloadInstaller configures and plugin/zhs reads) and the
word-lists download (a zip of .wls databases with the `list` table). Everything is built when the
server starts, from cedict.txt (CC-CEDICT-format lines) and lists/*.txt (one word a line) in this
folder. Anything else is answered with 404.

    python3 stubs/dictserver/dictserver.py PORT [CATALOGUE_FILE]

It listens on 127.0.0.1:PORT and also writes the catalogue to CATALOGUE_FILE (default: appcat.xml
beside this script), the file a user copies to the card's root as appcat.xml.
"""

import io
import os
import re
import shutil
import sqlite3
import sys
import tempfile
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.sax.saxutils import quoteattr

HERE = os.path.dirname(os.path.abspath(__file__))
PACKAGE = "com.lannora.hanping.app"
DICT_PATH = "/dicts/zh/cccedict_raw.zip"
LISTS_PATH = "/lists/zh/dra_zh_lists_1.zip"
LINE = re.compile(r"^(\S+) (\S+) \[([^\]]*)\] /(.*)/$")


def read_cedict(path):
    """The entries of a CC-CEDICT file: (traditional, simplified, padded pinyin, definition)."""
    entries = []
    with open(path, encoding="utf-8") as f:
        for number, line in enumerate(f, 1):
            line = line.strip()
            if not line or line.startswith("#"):
                continue
            m = LINE.match(line)
            if not m:
                raise ValueError("%s:%d: not a CC-CEDICT line: %s" % (path, number, line))
            # the app's pinyin keys: lower case, u: as v, one space around each syllable
            pinyin = " " + m.group(3).lower().replace("u:", "v") + " "
            entries.append((m.group(1), m.group(2), pinyin, "/" + m.group(4) + "/"))
    return entries


def write_raw_dictionary(path, entries):
    """The download's raw database: info, entries and description_index, without indexes."""
    db = sqlite3.connect(path)
    db.execute("CREATE TABLE info(_id INTEGER PRIMARY KEY, key TEXT NOT NULL, value TEXT)")
    db.executemany("INSERT INTO info(key, value) VALUES (?, ?)", [
        ("specType", "zhs"), ("uri", "dictroid:/zh/dict/cccedict"), ("versionCode", "1"),
        ("versionName", "1.0"), ("name", "Chinese-English (cccedict)"),
        ("description", "A small CC-CEDICT-format sample (%d entries)" % len(entries))])
    db.execute("CREATE TABLE entries(_id INTEGER PRIMARY KEY, key1 TEXT, key2 TEXT, key3 TEXT,"
               " description TEXT, priority INTEGER)")
    db.execute("CREATE TABLE description_index(entry_id INTEGER NOT NULL, item TEXT NOT NULL,"
               " sub_item TEXT)")
    for number, (trad, simp, pinyin, definition) in enumerate(entries, 1):
        # earlier lines are the more common words
        db.execute("INSERT INTO entries VALUES (?, ?, ?, ?, ?, ?)",
                   (number, trad, simp, pinyin, definition, len(entries) - number + 1))
        for sense in definition.strip("/").split("/"):
            if not sense.startswith("CL:"):
                db.execute("INSERT INTO description_index VALUES (?, ?, ?)",
                           (number, sense.lower(), pinyin))
    db.commit()
    db.close()


def installed_size(raw, workdir):
    """The dictionary's size once the app has configured it (plugin/zhs DictConfiguratorImpl)."""
    copy = os.path.join(workdir, "configured.db")
    shutil.copyfile(raw, copy)
    db = sqlite3.connect(copy)
    for sql in ("CREATE INDEX entries_idx1 ON entries (key1 ASC)",
                "CREATE INDEX entries_idx2 ON entries (key2 ASC)",
                "CREATE INDEX entries_idx3 ON entries (key3 ASC)",
                "CREATE INDEX description_index_idx1 ON description_index (item ASC)"):
        db.execute(sql)
    db.commit()
    db.close()
    return os.path.getsize(copy)


def write_word_list(path, words, entries):
    """A .wls database: the `list` table, each word with the keys of its dictionary entry."""
    db = sqlite3.connect(path)
    db.execute("CREATE TABLE list (_id INTEGER PRIMARY KEY AUTOINCREMENT, key1 TEXT, key2 TEXT,"
               " key3 TEXT, value TEXT, timestamp INTEGER NOT NULL)")
    for number, word in enumerate(words, 1):
        found = [e for e in entries if word in (e[0], e[1])]
        if not found:
            raise ValueError("%s: %s is not in the dictionary" % (path, word))
        db.execute("INSERT INTO list (key1, key2, key3, value, timestamp) VALUES (?, ?, ?, ?, ?)",
                   found[0] + (number,))
    db.commit()
    db.close()


def stored_zip(files):
    """A zip of the given files (name -> path), stored, so each entry's size heads it."""
    out = io.BytesIO()
    with zipfile.ZipFile(out, "w", zipfile.ZIP_STORED) as z:
        for name, path in files.items():
            z.write(path, name)
    return out.getvalue()


def build(server):
    """The answers: path -> (content type, bytes)."""
    entries = read_cedict(os.path.join(HERE, "cedict.txt"))
    work = tempfile.mkdtemp()
    try:
        raw = os.path.join(work, "cccedict_raw.db")
        write_raw_dictionary(raw, entries)
        dict_length = installed_size(raw, work)
        lists = {}
        lists_dir = os.path.join(HERE, "lists")
        for name in sorted(os.listdir(lists_dir)):
            if name.endswith(".txt"):
                with open(os.path.join(lists_dir, name), encoding="utf-8") as f:
                    words = [w.strip() for w in f if w.strip()]
                wls = os.path.join(work, name[:-4] + ".wls")
                write_word_list(wls, words, entries)
                lists[os.path.basename(wls)] = wls
        lists_length = sum(os.path.getsize(p) for p in lists.values())
        answers = {DICT_PATH: ("application/zip", stored_zip({"cccedict_raw.db": raw})),
                   LISTS_PATH: ("application/zip", stored_zip(lists))}
    finally:
        shutil.rmtree(work)
    catalogue = ('<?xml version="1.0" encoding="utf-8"?>\n<appcat servers=%s>\n'
                 '    <adf uri="dictroid:/zh/dict/cccedict" versionCode="1"'
                 ' name="Chinese-English (cccedict)" remotePath=%s fullLength="%d" />\n'
                 '    <adf uri="dictroid:/zh/lib/lists" versionCode="1" name="Word lists"'
                 ' remotePath=%s fullLength="%d" />\n</appcat>\n'
                 % (quoteattr(server), quoteattr(DICT_PATH), dict_length, quoteattr(LISTS_PATH),
                    lists_length))
    answers["/appcat/%s/appcat.xml" % PACKAGE] = ("text/xml", catalogue.encode("utf-8"))
    return answers, catalogue


class Handler(BaseHTTPRequestHandler):
    answers = {}

    def do_GET(self):
        self.answer(True)

    def do_HEAD(self):
        self.answer(False)

    def answer(self, with_body):
        found = self.answers.get(self.path.split("?")[0])
        if found is None:
            self.send_error(404)
            return
        self.send_response(200)
        self.send_header("Content-Type", found[0])
        self.send_header("Content-Length", str(len(found[1])))
        self.end_headers()
        if with_body:
            self.wfile.write(found[1])


def main(args):
    if len(args) not in (1, 2) or not args[0].isdigit():
        sys.exit("usage: dictserver.py PORT [CATALOGUE_FILE]")
    port = int(args[0])
    Handler.answers, catalogue = build("127.0.0.1:%d" % port)
    path = args[1] if len(args) > 1 else os.path.join(HERE, "appcat.xml")
    with open(path, "w", encoding="utf-8") as f:
        f.write(catalogue)
    httpd = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    print("Dictionary server on http://127.0.0.1:%d/ (catalogue written to %s)" % (port, path),
          flush=True)
    httpd.serve_forever()


if __name__ == "__main__":
    main(sys.argv[1:])
