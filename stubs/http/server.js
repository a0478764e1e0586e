// Stand-in for the IP-location service (http://ip-api.com/json, reached through the JVM's HTTP proxy
// setting, so requests come in proxy form) and for the firmware host (GET or POST /fw/<name>).
// Settings from ../standins.properties: HTTP_PORT, the LOCATION_* table of address ranges, FIRMWARE_DIR.
// /json answers with the location of the range that holds the asking address, or the service's failure answer.
const fs = require('fs');
const http = require('http');
const path = require('path');

const settingsFile = process.env.STANDINS_PROPERTIES || path.join(__dirname, '..', 'standins.properties');
const s = {};
for (const line of fs.readFileSync(settingsFile, 'utf8').split('\n')) {
  const m = line.match(/^\s*([A-Za-z0-9_]+)=(.*)$/);
  if (m) s[m[1]] = m[2].trim();
}
const fwDir = process.env.FIRMWARE_DIR || s.FIRMWARE_DIR || path.join(__dirname, 'files');
fs.mkdirSync(fwDir, { recursive: true });
const number = (address) => address.split('.').reduce((n, part) => n * 256 + Number(part), 0);
const table = Object.keys(s).filter((key) => key.startsWith('LOCATION_')).map((key) => s[key].split(','));

function locate(address) {
  const n = number(address);
  const row = table.find(([range]) => {
    const [first, last] = range.split('-').map(number);
    return first <= n && n <= last;
  });
  return row ? { status: 'success', country: row[1], region: row[2], city: row[3], query: address }
    : { status: 'fail', message: 'reserved range', query: address };
}

http.createServer((req, res) => {
  req.resume();
  req.on('end', () => {
    const url = new URL(req.url, `http://${req.headers.host || '127.0.0.1'}`);
    if (url.pathname === '/json') {
      res.writeHead(200, { 'Content-Type': 'application/json' });
      res.end(JSON.stringify(locate(req.socket.remoteAddress)));
    } else if (url.pathname.startsWith('/fw/')) {
      fs.readFile(path.join(fwDir, path.basename(decodeURIComponent(url.pathname))), (err, data) => {
        if (err) { res.writeHead(404); res.end(); return; }
        res.writeHead(200, { 'Content-Type': 'application/octet-stream', 'Content-Length': data.length });
        res.end(data);
      });
    } else {
      res.writeHead(404);
      res.end();
    }
  });
}).listen(Number(s.HTTP_PORT), '127.0.0.1', () => console.log(`http stand-in on 127.0.0.1:${s.HTTP_PORT}, firmware from ${fwDir}`));
