#!/usr/bin/python3
"""Stand-in for the Author.Today book service: the JSON API at https://api.author.today/v1/ that
AuthorApi calls, the public author pages https://author.today/u/<user>/works that AuthorCatalog
reads, and the images under https://author.today/content/. It reads stubs/bookservice/data/ at
start, keeps tokens, trusted codes and reading progress in memory, and serves HTTPS on
127.0.0.2:443 with stubs/tls/server.crt (stubs/hosts points both host names there)."""
import json, mimetypes, os, re, secrets, ssl, threading
from array import array
from datetime import datetime, timedelta, timezone
from html import escape, unescape
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA, TLS = os.path.join(HERE, 'data'), os.path.join(HERE, '..', 'tls')
PAGE = 20  # works per library page and per public author page
LOCK = threading.Lock()


class Fail(Exception):
    def __init__(self, status, code, message):
        super().__init__(message); self.status, self.code, self.message = status, code, message


def load(name):
    with open(os.path.join(DATA, name), encoding='utf-8') as f: return json.load(f)


def stamp(moment): return moment.isoformat(timespec='seconds').replace('+00:00', 'Z')


def now(): return datetime.now(timezone.utc)


users = {u['id']: u for u in load('users.json')['users']}
catalog = load('works.json')
genres = catalog['genres']
works = {w['id']: w for w in catalog['works']}
rule = catalog['generated']
for n in range(1, rule['count'] + 1):
    work = json.loads(json.dumps(rule['work']).replace('{n}', str(n)))
    work['id'] = rule['firstId'] + n - 1
    work['chapters'] = [{'id': work['id'] * 100 + c, 'title': title,
                         'text': rule['text'].replace('{n}', str(n)).replace('{title}', title)}
                        for c, title in enumerate(rule['chapterTitles'], 1)]
    works[work['id']] = work
chapters = {wid: work.pop('chapters') for wid, work in works.items()}
for wid, work in works.items():
    author = users[work['authorId']]
    work.update(authorFIO=author['fio'], authorUserName=author['userName'])
    for order, c in enumerate(chapters[wid], 1):
        c.update(sortOrder=order, textLength=len(unescape(re.sub(r'<[^>]+>', '', c['text']))))
        c.setdefault('lastModificationTime', work.get('lastUpdateTime'))
    work['textLength'] = sum(c['textLength'] for c in chapters[wid])
    if 'linkedWorkId' in work:
        linked = work.pop('linkedWorkId'); work['linkedWork'] = {'id': linked, 'title': works[linked]['title']}
for series in catalog['series']:
    ids = series['workIds']
    for order, wid in enumerate(ids, 1):
        works[wid].update(seriesId=series['id'], seriesTitle=series['title'], seriesOrder=order, seriesWorkIds=ids,
                          seriesNextWorkId=ids[order] if order < len(ids) else None)

# Per reader: work id -> the reader's keys of the work JSON (shelf state, purchase, progress).
library = {}
for user in users.values():
    shelf = library[user['id']] = {e['workId']: {k: v for k, v in e.items() if k != 'workId'} for e in user.get('library', [])}
    if 'libraryRange' in user:
        keys = dict(user['libraryRange']); first, last = keys.pop('from'), keys.pop('to')
        shelf.update({wid: dict(keys) for wid in range(first, last + 1) if wid in works})
tokens = {}  # token -> (user id, expiry)
trusted = {uid: set() for uid in users}  # trusted codes given after a right two-factor code


def entry(uid, wid):
    return library[uid].setdefault(wid, {})


def work_json(uid, wid):
    j = dict(works[wid], isPurchased=False, inLibraryState='None', lastChapterId=None, lastChapterProgress=0.0,
             lastReadTime=None, addedToLibraryTime=None)
    j.update(library[uid].get(wid, {}))
    return j


def chapter_json(uid, wid, c):
    readable = not c.get('paid') or library[uid].get(wid, {}).get('isPurchased', False)
    return {'id': c['id'], 'workId': wid, 'title': c['title'], 'sortOrder': c['sortOrder'], 'isDraft': False,
            'isAvailable': readable, 'textLength': c['textLength'], 'lastModificationTime': c['lastModificationTime']}


def find_chapter(wid, cid):
    c = next((c for c in chapters[wid] if c['id'] == cid), None)
    if c is None: raise Fail(404, 'NotFound', 'Глава не найдена')
    return c


def encode(text, key, uid):
    """XOR of each UTF-16 unit of the chapter HTML with the repeating key.reversed()+"@_@"+userId."""
    secret = key[::-1] + '@_@' + str(uid)
    units = array('H', text.encode('utf-16-le'))
    for i in range(len(units)): units[i] ^= ord(secret[i % len(secret)])
    return units.tobytes().decode('utf-16-le', 'surrogatepass')


def login(body):
    name = str(body.get('login') or '').strip().lower()
    user = next((u for u in users.values() if u.get('password') and u['login'].lower() == name), None)
    if user is None or body.get('password') != user['password']:
        raise Fail(400, 'InvalidCredentials', 'Неверный логин или пароль')
    reply = {'token': None, 'expires': None, 'twoFactorType': None, 'trustedCode': None}
    if user.get('twoFactorCode') and body.get('trustedCode') not in trusted[user['id']]:
        if not body.get('code'):
            reply['twoFactorType'] = 'Email'; return reply
        if str(body['code']).strip() != user['twoFactorCode']: raise Fail(400, 'InvalidCode', 'Неверный код подтверждения')
        reply['trustedCode'] = secrets.token_hex(16); trusted[user['id']].add(reply['trustedCode'])
    expires = now() + timedelta(seconds=user.get('tokenSeconds', 30 * 86400))
    reply['token'] = secrets.token_hex(32); reply['expires'] = stamp(expires)
    tokens[reply['token']] = (user['id'], expires)
    return reply


def signed_in(header):
    token = header[7:].strip() if (header or '').startswith('Bearer ') else ''
    if token not in tokens: raise Fail(401, 'InvalidToken', 'Требуется вход в аккаунт')
    uid, expires = tokens[token]
    if expires <= now(): raise Fail(401, 'ExpiredToken', 'Срок действия входа истёк, войдите снова')
    return uid


def api(method, path, query, body, header):
    if (method, path) == ('POST', 'account/login-by-password'): return login(body)
    uid = signed_in(header)
    if (method, path) == ('GET', 'account/current-user'):
        return {'id': uid, 'userName': users[uid]['userName'], 'fio': users[uid]['fio']}
    if (method, path) == ('GET', 'catalog/genres'): return genres
    if (method, path) == ('GET', 'work/meta-info'):
        ids = [int(i) for i in query.get('ids', [''])[0].split(',') if i.strip().isdigit()]
        return [work_json(uid, i) for i in ids if i in works]
    if (method, path) == ('GET', 'account/user-library'):
        page = max(int(query.get('page', ['1'])[0]), 1)
        shelf = sorted((wid for wid, e in library[uid].items() if e.get('inLibraryState', 'None') != 'None'),
                       key=lambda wid: (library[uid][wid].get('addedToLibraryTime') or '', wid), reverse=True)
        return {'worksInLibrary': [work_json(uid, wid) for wid in shelf[(page - 1) * PAGE:page * PAGE]], 'totalCount': len(shelf)}
    m = re.fullmatch(r'work/(\d+)/(details|content|chapter/(\d+)/text|reader-start|progress)', path)
    if m is None: raise Fail(404, 'NotFound', 'Метод не найден')
    wid, action = int(m[1]), m[2]
    if wid not in works: raise Fail(404, 'NotFound', 'Произведение не найдено')
    if (method, action) == ('GET', 'details'): return work_json(uid, wid)
    if (method, action) == ('GET', 'content'): return [chapter_json(uid, wid, c) for c in chapters[wid]]
    if method == 'GET' and m[3]:
        c = find_chapter(wid, int(m[3]))
        if not chapter_json(uid, wid, c)['isAvailable']: raise Fail(403, 'Forbidden', 'Глава недоступна: произведение не куплено')
        key = secrets.token_hex(10)
        return {'id': c['id'], 'text': encode(c['text'], key, uid), 'key': key}
    if (method, action) == ('GET', 'reader-start'):
        e = entry(uid, wid)
        if query.get('chapterId'):
            # Opening a chapter is the reader's new place; its progress is kept only for the same chapter.
            cid = find_chapter(wid, int(query['chapterId'][0]))['id']
            if e.get('lastChapterId') != cid: e.update(lastChapterId=cid, lastChapterProgress=0.0)
            e['lastReadTime'] = stamp(now())
        return {'chapterId': e.get('lastChapterId'), 'chapterProgress': e.get('lastChapterProgress', 0.0),
                'chapters': [chapter_json(uid, wid, c) for c in chapters[wid]], 'enableTTS': works[wid].get('enableTTS')}
    if (method, action) == ('POST', 'progress'):
        cid = find_chapter(wid, int(body.get('chapterId') or 0))['id']
        entry(uid, wid).update(lastChapterId=cid, lastChapterProgress=float(body.get('chapterProgress') or 0),
                               lastReadTime=stamp(now()))
        return {}
    raise Fail(405, 'MethodNotAllowed', 'Метод не поддерживается')


def author_page(name, page):
    author = next((u for u in users.values() if u['userName'].lower() == name.lower()), None)
    if author is None: raise Fail(404, 'NotFound', 'Автор не найден')
    ids = sorted(wid for wid, w in works.items() if w['authorId'] == author['id'])
    rows = ''.join(f'<div class="book-row"><div class="book-title"><a href="/work/{wid}">{escape(works[wid]["title"])}</a></div>'
                   f'<div class="book-author">{escape(author["fio"])}</div></div>' for wid in ids[(page - 1) * PAGE:page * PAGE])
    count = (len(ids) + PAGE - 1) // PAGE
    active = {page: ' class="active"'}
    links = ''.join(f'<li{active.get(n, "")}><a href="/u/{author["userName"]}/works?view=list&amp;page={n}">{n}</a></li>'
                    for n in range(1, count + 1)) if count > 1 else ''
    return (f'<!DOCTYPE html><html><head><meta charset="utf-8"><title>{escape(author["fio"])}: произведения</title></head>'
            f'<body><div id="profile-work-search-results">{rows}<ul class="pagination">{links}</ul></div></body></html>')


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self): self.handle_request('GET')

    def do_POST(self): self.handle_request('POST')

    def handle_request(self, method):
        url, length = urlsplit(self.path), int(self.headers.get('Content-Length') or 0)
        raw, query = self.rfile.read(length) if length else b'', parse_qs(url.query)
        try:
            with LOCK:
                if url.path.startswith('/v1/'):
                    body = json.loads(raw or b'{}')
                    reply = api(method, url.path[4:], query, body, self.headers.get('Authorization'))
                    return self.send(200, 'application/json; charset=utf-8', json.dumps(reply).encode())
                m = re.fullmatch(r'/u/([^/]+)/works', url.path)
                if m and method == 'GET':
                    page = author_page(m[1], max(int(query.get('page', ['1'])[0]), 1))
                    return self.send(200, 'text/html; charset=utf-8', page.encode())
                root = os.path.join(DATA, 'content')
                file = os.path.normpath(os.path.join(root, url.path[len('/content/'):]))
                if url.path.startswith('/content/') and file.startswith(root + os.sep) and os.path.isfile(file):
                    with open(file, 'rb') as f:
                        return self.send(200, mimetypes.guess_type(file)[0] or 'application/octet-stream', f.read())
                raise Fail(404, 'NotFound', 'Страница не найдена')
        except Fail as fail:
            self.send(fail.status, 'application/json; charset=utf-8', json.dumps({'code': fail.code, 'message': fail.message}).encode())
        except (ValueError, KeyError, TypeError) as error:
            self.send(400, 'application/json; charset=utf-8', json.dumps({'code': 'BadRequest', 'message': str(error)}).encode())

    def send(self, status, kind, data):
        self.send_response(status)
        self.send_header('Content-Type', kind); self.send_header('Content-Length', str(len(data)))
        self.end_headers(); self.wfile.write(data)


if __name__ == '__main__':
    server = ThreadingHTTPServer(('127.0.0.2', 443), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(TLS, 'server.crt'), os.path.join(TLS, 'server.key'))
    # The handshake runs on first read in each connection's own thread, so a slow client can't block accept.
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    server.serve_forever()
