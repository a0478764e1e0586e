// Stand-in for the app's Parse backend: the served parse-server on a local PostgreSQL,
// with app id, master key and the users generic_user / test1 from ../standins.properties.
const fs = require('fs');
const path = require('path');
process.env.PARSE_SERVER_LOGS_FOLDER = 'null'; // no ./logs files: the log is stdout
const express = require('express');
const { ParseServer } = require('parse-server');

const settingsFile = process.env.STANDINS_PROPERTIES || path.join(__dirname, '..', 'standins.properties');
const s = {};
for (const line of fs.readFileSync(settingsFile, 'utf8').split('\n')) {
  const m = line.match(/^\s*([A-Za-z0-9_]+)=(.*)$/);
  if (m) s[m[1]] = m[2].trim();
}
const port = Number(s.PARSE_PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/parse`;

async function ensureUser(username, password) {
  const call = (method, route, body, master) => fetch(serverURL + route, {
    method,
    headers: Object.assign({ 'X-Parse-Application-Id': s.PARSE_APP_ID, 'Content-Type': 'application/json' },
      master ? { 'X-Parse-Master-Key': s.PARSE_MASTER_KEY } : {}),
    body: body && JSON.stringify(body),
  });
  if ((await call('POST', '/login', { username, password, _method: 'GET' })).ok) return;
  const where = encodeURIComponent(JSON.stringify({ username }));
  const found = (await (await call('GET', `/classes/_User?where=${where}`, null, true)).json()).results;
  const r = found && found.length
    ? await call('PUT', `/users/${found[0].objectId}`, { password }, true)
    : await call('POST', '/users', { username, password }, true);
  if (!r.ok) throw new Error(`user ${username}: ${r.status} ${await r.text()}`);
  console.log(`user ${username} ready`);
}

async function main() {
  const server = new ParseServer({
    appId: s.PARSE_APP_ID,
    masterKey: s.PARSE_MASTER_KEY,
    databaseURI: `postgres://${s.PG_USER}:${s.PG_PASSWORD}@127.0.0.1:${s.PG_PORT}/${s.PG_DB}`,
    serverURL,
    allowClientClassCreation: true, // the app creates Events, disconnect, ... as a client (no client key configured: any, even empty, is accepted)
  });
  await server.start();
  const app = express();
  app.use('/parse', server.app);
  await new Promise((resolve) => app.listen(port, '127.0.0.1', resolve));
  console.log(`parse-server on ${serverURL}`);
  await ensureUser('generic_user', s.PARSE_PASSWORD_PROD);
  await ensureUser('test1', s.PARSE_PASSWORD_DEBUG);
}

main().catch((e) => { console.error(e); process.exit(1); });
