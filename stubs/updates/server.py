#!/usr/bin/env python3
"""Stands in for the publisher's update server (https://updates.example) and its release host
(https://apps.fenrira.example), which can't be had. Serves, on 127.0.0.3:443 (stubs/hosts, stubs/tls):
  GET /updates/fenrira/<channel>.json  the envelope {"payload": base64, "signature": base64} that
      UpdateManifest.verify reads: SHA256withRSA over the payload bytes, signed when served with
      release.pk8 (its public key ships as the app's assets/update-public.der);
  GET /releases/fenrira/<name>.apk     the release: an APK of ru.fenrira made by aapt from the app's
      manifest with the release's version, signed by apksigner (v2/v3: a targetSdk 34 package needs
      more than jarsigner's v1) with release.pk8 and release.crt (the certificate's SHA-256
      fingerprint ships as assets/update-certificates.txt).
Releases are the files <channel>.json of releases/ beside this file, read on each request:
versionCode, versionName, minSdk and notes; url, size and sha256 are computed.
Usage: python3 stubs/updates/server.py
"""
import base64, hashlib, http.server, json, os, re, ssl, subprocess, tempfile, threading

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(os.path.dirname(HERE))
RELEASES = os.path.join(HERE, 'releases')
KEY, CERT = os.path.join(HERE, 'release.pk8'), os.path.join(HERE, 'release.crt')
BUILT = tempfile.mkdtemp(prefix='update-releases-')
apks = {}  # (versionCode, versionName, minSdk) -> signed apk
lock = threading.Lock()


def releases():
    for file in sorted(os.listdir(RELEASES)):
        if file.endswith('.json'):
            with open(os.path.join(RELEASES, file), encoding='utf-8') as f:
                yield file[:-5], json.load(f)


def name(release):
    return 'release-' + release['versionName']


def apk(release):
    """The release's APK, made once per version."""
    version = (release['versionCode'], release['versionName'], release['minSdk'])
    with lock:
        if version not in apks:
            values = dict(zip(('versionCode', 'versionName', 'minSdkVersion'), map(str, version)))
            with open(os.path.join(ROOT, 'src/main/AndroidManifest.xml'), encoding='utf-8') as f:
                manifest = re.sub(r'(android:(versionCode|versionName|minSdkVersion))="[^"]*"',
                                  lambda m: '%s="%s"' % (m[1], values[m[2]]), f.read())
            base = os.path.join(BUILT, str(len(apks)))
            os.makedirs(base)
            with open(os.path.join(base, 'AndroidManifest.xml'), 'w', encoding='utf-8') as f:
                f.write(manifest)
            subprocess.run(['aapt', 'package', '-f', '-M', base + '/AndroidManifest.xml', '-F', base + '.unsigned', '-I',
                            '/usr/share/android-framework-res/framework-res.apk'], check=True)
            subprocess.run(['apksigner', 'sign', '--key', KEY, '--cert', CERT, '--v4-signing-enabled', 'false',
                            '--out', base + '.apk', base + '.unsigned'], check=True)
            apks[version] = base + '.apk'
    return apks[version]


def envelope(channel, release):
    with open(apk(release), 'rb') as f:
        data = f.read()
    payload = {'schema': 1, 'packageName': 'ru.fenrira', 'channel': channel,
               'url': 'https://apps.fenrira.example/releases/fenrira/%s.apk' % name(release),
               'size': len(data), 'sha256': hashlib.sha256(data).hexdigest()}
    payload.update(release)
    body = json.dumps(payload, ensure_ascii=False).encode()
    signature = subprocess.run(['openssl', 'dgst', '-sha256', '-keyform', 'DER', '-sign', KEY],
                               input=body, capture_output=True, check=True).stdout
    return json.dumps({'payload': base64.b64encode(body).decode(),
                       'signature': base64.b64encode(signature).decode()}).encode()


class Handler(http.server.BaseHTTPRequestHandler):
    def do_GET(self):
        host, path = self.headers.get('Host', '').split(':')[0], self.path.split('?')[0]
        found = dict(releases())
        match = re.fullmatch(r'/updates/fenrira/([^/]+)\.json', path)
        if host == 'updates.example' and match and match[1] in found:
            return self.reply(envelope(match[1], found[match[1]]), 'application/json')
        match = re.fullmatch(r'/releases/fenrira/([^/]+)\.apk', path)
        for release in found.values() if host == 'apps.fenrira.example' and match else ():
            if name(release) == match[1]:
                with open(apk(release), 'rb') as f:
                    return self.reply(f.read(), 'application/vnd.android.package-archive')
        self.reply(b'{"error":"NotFound"}', 'application/json', 404)

    def reply(self, body, kind, status=200):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.path.join(ROOT, 'stubs/tls/server.crt'), os.path.join(ROOT, 'stubs/tls/server.key'))
    server = http.server.ThreadingHTTPServer(('127.0.0.3', 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    # The releases' APKs are made while early connections wait in the listen queue.
    for _, release in releases():
        apk(release)
    print('update stand-in on https://127.0.0.3:443, releases in', RELEASES, flush=True)
    server.serve_forever()
