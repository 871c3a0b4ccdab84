'use strict';
/*
 * Stand-in for the line chat's server (the legacy Firebase realtime database and its
 * authentication server, not available here). firebase-server speaks the legacy client's
 * protocol on the websocket; on the same port this answers the client's sign-in request
 * (GET /v2/<namespace>/auth/<provider>/token?access_token=...) and reads of the data
 * (GET /<path>.json).
 *
 *   node stubs/chat/server.js [port] [data.json]
 *
 * Port 0 (the default) takes a free one. The data (chats.json beside this file when none is
 * given) is the database at the start. The first line printed is "Listening on 127.0.0.1:PORT",
 * the server's name too, so the client reconnects to the same address.
 */
const crypto = require('crypto');
const fs = require('fs');
const http = require('http');
const path = require('path');
const FirebaseServer = require('firebase-server');

const port = Number(process.argv[2] || 0);
const data = JSON.parse(fs.readFileSync(process.argv[3] || path.join(__dirname, 'chats.json'), 'utf8'));
const secret = crypto.randomBytes(16).toString('hex');
const web = http.createServer(answer);
let chat;

/** A token of the legacy Firebase format (a JWT signed with the server's secret) for the auth data. */
function firebaseToken(auth) {
    const now = Math.floor(Date.now() / 1000);
    const part = (value) => Buffer.from(JSON.stringify(value)).toString('base64url');
    const signed = part({typ: 'JWT', alg: 'HS256'}) + '.' + part({v: 0, iat: now, exp: now + 86400, d: auth});
    return signed + '.' + crypto.createHmac('sha256', secret).update(signed).digest('base64url');
}

/**
 * The provider's access token names its rider ({"id", "name"} in base64url JSON, as the sign-in
 * stand-ins make it): the answer is a Firebase token for the uid "<provider>:<id>" and the
 * provider's data on the rider.
 */
function signIn(provider, accessToken, host) {
    let rider;
    try {
        rider = JSON.parse(Buffer.from(accessToken || '', 'base64url').toString('utf8'));
    } catch (e) {
        rider = {};
    }
    if (!rider.id || !rider.name)
        return {error: {code: 'INVALID_CREDENTIALS', message: 'The ' + provider + ' access token names no rider.'}};
    const uid = provider + ':' + rider.id;
    const [first, ...rest] = rider.name.split(' ');
    const profile = provider === 'facebook'
        ? {id: rider.id, name: rider.name, first_name: first, last_name: rest.join(' ')}
        : {id: rider.id, name: rider.name, given_name: first, family_name: rest.join(' ')};
    return {
        token: firebaseToken({uid, provider}),
        uid,
        provider,
        [provider]: {
            id: rider.id, accessToken, displayName: rider.name, cachedUserProfile: profile,
            profileImageURL: 'http://' + host + '/avatars/' + uid,
        },
    };
}

function answer(request, response) {
    const url = new URL(request.url, 'http://' + request.headers.host);
    const send = (status, body) => {
        response.writeHead(status, {'Content-Type': 'application/json'});
        response.end(JSON.stringify(body));
    };
    const auth = /^\/v2\/[^/]+\/auth\/([^/]+)\/token$/.exec(url.pathname);
    if (request.method === 'GET' && auth) {
        send(200, signIn(auth[1], url.searchParams.get('access_token'), request.headers.host));
    } else if (request.method === 'GET' && url.pathname.endsWith('.json')) {
        const where = url.pathname.slice(1, -'.json'.length);
        chat.getValue(where ? chat.baseRef.child(where) : chat.baseRef).then((value) => send(200, value));
    } else {
        send(404, {error: 'No such path: ' + url.pathname});
    }
}

web.listen(port, '127.0.0.1', () => {
    const name = '127.0.0.1:' + web.address().port;
    chat = new FirebaseServer({server: web}, name, data);
    chat.setAuthSecret(secret);
    console.log('Listening on ' + name);
});
process.on('SIGTERM', () => process.exit());
process.on('SIGINT', () => process.exit());
