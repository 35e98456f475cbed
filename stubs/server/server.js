/*
 * Stand-in for the intercom app's backend, which can't be had here. It serves the HTTP routes the
 * Android client calls (api/ApiClient.kt) and the Socket.IO events that link a visitor's page to
 * the homeowner's app, on 127.0.0.1 only. Everything lives in memory and is lost on exit: users
 * (scrypt password hash, permanent code, gradient), session tokens, each user's activity list with
 * the audio of voice notes and call recordings, and the live call sessions with their time limits.
 *
 * Start: PORT=3917 CALL_LIMIT_MS=120000 node stubs/server/server.js (defaults 3000 and 120000).
 * A homeowner's socket names its user in the handshake (auth {userId}) and joins that user's room;
 * a visitor's socket connects with the query homeowner=<permanentId>. Call signalling is passed through
 * unchanged: the visitor's to the homeowner's room, the homeowner's to the session's visitor.
 */
'use strict';

const http = require('http');
const crypto = require('crypto');
const { Server } = require('socket.io');

const PORT = Number(process.env.PORT) || 3000;
const CALL_LIMIT_MS = Number(process.env.CALL_LIMIT_MS) || 120000;

/** Users by id; byEmail (lower-cased) and byCode (permanentId) point into it. */
const users = new Map();
const byEmail = new Map();
const byCode = new Map();
/** Session token -> user id. */
const tokens = new Map();
/** User id -> activity entries, newest first; audio entries keep their bytes in `audio`. */
const activity = new Map();
/** Call session id -> { sessionId, userId, visitor (socket), timer }. */
const calls = new Map();

// ── Users, tokens, activity ─────────────────────────────────

function newCode() {
  const chars = 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789';
  let code;
  do {
    code = Array.from({ length: 6 }, () => chars[crypto.randomInt(chars.length)]).join('');
  } while (byCode.has(code));
  return code;
}

function scrypt(password, salt) {
  return new Promise((resolve, reject) =>
    crypto.scrypt(password, salt, 64, (err, key) => (err ? reject(err) : resolve(key))));
}

/** Stored as "salt:hash" in hex. */
async function hashPassword(password) {
  const salt = crypto.randomBytes(16);
  return `${salt.toString('hex')}:${(await scrypt(password, salt)).toString('hex')}`;
}

async function checkPassword(password, stored) {
  if (!stored) return false; // users made by Google sign-in have no password
  const [salt, hash] = stored.split(':');
  const key = await scrypt(password, Buffer.from(salt, 'hex'));
  return crypto.timingSafeEqual(key, Buffer.from(hash, 'hex'));
}

function createUser(name, email, passwordHash) {
  const user = {
    id: crypto.randomUUID(), name, email, passwordHash, permanentId: newCode(), gradient: null,
  };
  users.set(user.id, user);
  byEmail.set(email.toLowerCase(), user);
  byCode.set(user.permanentId, user);
  activity.set(user.id, []);
  return user;
}

/** The sign-in answer shared by signup, login and Google: a fresh token and the public user. */
function signIn(user) {
  const sessionToken = crypto.randomBytes(32).toString('hex');
  tokens.set(sessionToken, user.id);
  return { success: true, sessionToken, user: { id: user.id, name: user.name, email: user.email } };
}

/** Adds an entry at the top of the user's list; audioData (base64) makes it playable. */
function addActivity(userId, type, { text = null, duration = 0, audioData, mimeType } = {}) {
  const entry = {
    noteId: crypto.randomUUID(), type, text,
    duration: Math.max(0, Math.round(Number(duration) || 0)),
    createdAt: new Date().toISOString(),
    hasAudio: Boolean(audioData),
  };
  if (audioData) {
    entry.audio = Buffer.from(audioData, 'base64');
    entry.mimeType = typeof mimeType === 'string' && mimeType ? mimeType : 'audio/webm';
  }
  activity.get(userId).unshift(entry);
  return entry;
}

function activityJson(e) {
  const out = { noteId: e.noteId, duration: e.duration, text: e.text, type: e.type,
    createdAt: e.createdAt, hasAudio: e.hasAudio };
  if (e.audio) {
    out.audioData = e.audio.toString('base64');
    out.audioMimeType = e.mimeType;
  }
  return out;
}

// ── HTTP ────────────────────────────────────────────────────

/** Thrown by handlers to answer {success:false, error} with the given status. */
class HttpError extends Error {
  constructor(status, message) { super(message); this.status = status; }
}

function sendJson(res, status, body) {
  res.writeHead(status, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

/** Reads the body as a JSON object; an empty body counts as {}. */
async function readJson(req) {
  const chunks = [];
  for await (const chunk of req) chunks.push(chunk);
  const text = Buffer.concat(chunks).toString('utf8').trim();
  if (!text) return {};
  let body;
  try { body = JSON.parse(text); } catch { body = null; }
  if (!body || typeof body !== 'object' || Array.isArray(body)) throw new HttpError(400, 'Invalid JSON body');
  return body;
}

function userForToken(token) {
  const user = token && users.get(tokens.get(token));
  if (!user) throw new HttpError(401, 'Not authenticated');
  return user;
}

function bearerUser(req) {
  const match = /^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '');
  return userForToken(match && match[1]);
}

const isText = (v) => typeof v === 'string' && v.trim() !== '';

/** Google's check stood in for: the payload of an unsigned JWT, base64url JSON. */
function readGoogleCredential(credential) {
  const parts = typeof credential === 'string' ? credential.split('.') : [];
  let payload = null;
  if (parts.length >= 2) {
    try { payload = JSON.parse(Buffer.from(parts[1], 'base64url').toString('utf8')); } catch { payload = null; }
  }
  if (!payload || !isText(payload.email)) throw new HttpError(400, 'Invalid Google credential');
  return { email: payload.email.trim(), name: isText(payload.name) ? payload.name : payload.email.split('@')[0] };
}

/** Routes keyed by "METHOD /path"; each returns the JSON body of a 200 answer. */
const routes = {
  'GET /debug-ping': async () => ({ success: true }),

  'POST /api/auth/signup': async (req) => {
    const { name, email, password } = await readJson(req);
    if (!isText(name) || !isText(email) || !isText(password)) throw new HttpError(400, 'Name, email and password are required');
    if (byEmail.has(email.trim().toLowerCase())) throw new HttpError(409, 'Email already registered');
    return signIn(createUser(name.trim(), email.trim(), await hashPassword(password)));
  },

  'POST /api/auth/login': async (req) => {
    const { email, password } = await readJson(req);
    if (!isText(email) || !isText(password)) throw new HttpError(400, 'Email and password are required');
    const user = byEmail.get(email.trim().toLowerCase());
    if (!user || !(await checkPassword(password, user.passwordHash))) throw new HttpError(401, 'Incorrect email or password');
    return signIn(user);
  },

  'POST /api/auth/google': async (req) => {
    const { email, name } = readGoogleCredential((await readJson(req)).credential);
    return signIn(byEmail.get(email.toLowerCase()) || createUser(name, email, null));
  },

  'GET /api/auth/me': async (req) => {
    const user = bearerUser(req);
    return { success: true, user: { id: user.id, name: user.name, email: user.email } };
  },

  'GET /api/permanent-code': async (req) => {
    const user = bearerUser(req);
    const displayUrl = `${req.headers.host}/visitor.html?homeowner=${user.permanentId}`;
    return { success: true, permanentId: user.permanentId, qrUrl: `http://${displayUrl}`, displayUrl };
  },

  'POST /api/save-gradient': async (req) => {
    const user = bearerUser(req);
    const { colorStart, colorEnd } = await readJson(req);
    if (typeof colorStart !== 'string' || typeof colorEnd !== 'string') throw new HttpError(400, 'colorStart and colorEnd are required');
    user.gradient = { colorStart, colorEnd };
    return { success: true };
  },

  'GET /api/activity': async (req) => ({ success: true, activities: activity.get(bearerUser(req).id).map(activityJson) }),

  'DELETE /api/activity': async (req) => {
    activity.set(bearerUser(req).id, []);
    return { success: true };
  },
};

async function handle(req, res) {
  const url = new URL(req.url, 'http://localhost');
  const note = /^\/api\/voice-note\/([^/]+)$/.exec(url.pathname);
  if (req.method === 'GET' && note) {
    // Raw audio, authenticated by the token in the query (the app fetches it with no header).
    const user = userForToken(url.searchParams.get('token'));
    const entry = activity.get(user.id).find((e) => e.noteId === note[1] && e.audio);
    if (!entry) throw new HttpError(404, 'Voice note not found');
    res.writeHead(200, { 'Content-Type': entry.mimeType, 'Content-Length': entry.audio.length });
    res.end(entry.audio);
    return;
  }
  const route = routes[`${req.method} ${url.pathname}`];
  if (!route) throw new HttpError(404, 'Not found');
  sendJson(res, 200, await route(req));
}

const server = http.createServer((req, res) => {
  handle(req, res).catch((err) => {
    if (!(err instanceof HttpError)) console.error(err);
    sendJson(res, err.status || 500, { success: false, error: err.status ? err.message : 'Server error' });
  });
});

// ── Socket.IO ───────────────────────────────────────────────

// Voice notes and call recordings arrive as base64 in one message, so allow large ones.
const io = new Server(server, { maxHttpBufferSize: 50e6 });
const room = (userId) => `homeowner:${userId}`;

/** Registers a handler that always gets an object payload and a callable ack. */
function on(socket, event, handler) {
  socket.on(event, (data, ack) => {
    if (typeof data === 'function') [data, ack] = [{}, data];
    handler(data && typeof data === 'object' ? data : {}, typeof ack === 'function' ? ack : () => {});
  });
}

function endCall(sessionId) {
  const call = calls.get(sessionId);
  if (call) clearTimeout(call.timer);
  calls.delete(sessionId);
}

function visitorSocket(socket, homeowner) {
  const toHome = (event, payload) => io.to(room(homeowner.id)).emit(event, payload);
  /** The session, only when this socket is its visitor. */
  const ownCall = (data) => {
    const call = calls.get(data.sessionId);
    return call && call.visitor === socket ? call : null;
  };

  on(socket, 'ring', (data, ack) => {
    const sessionId = crypto.randomUUID();
    calls.set(sessionId, { sessionId, userId: homeowner.id, visitor: socket, timer: null });
    addActivity(homeowner.id, 'call');
    toHome('incoming-call', { sessionId });
    ack({ success: true, sessionId });
  });

  on(socket, 'voice-note', (data, ack) => {
    if (!isText(data.audioData)) return ack({ success: false, error: 'audioData is required' });
    const { audioData, mimeType, duration } = data;
    const entry = addActivity(homeowner.id, 'voice_note', { audioData, mimeType, duration });
    toHome('voice-note-received', { noteId: entry.noteId, duration: entry.duration });
    ack({ success: true, noteId: entry.noteId });
  });

  on(socket, 'drop-off', (data, ack) => {
    if (!isText(data.option)) return ack({ success: false, error: 'option is required' });
    addActivity(homeowner.id, 'message', { text: data.option });
    toHome('drop-off-selected', { option: data.option });
    ack({ success: true });
  });

  for (const event of ['webrtc-offer', 'webrtc-ice-candidate']) {
    on(socket, event, (data) => { if (ownCall(data)) toHome(event, data); });
  }

  on(socket, 'end-call', (data) => {
    if (!ownCall(data)) return;
    toHome('call-ended', { sessionId: data.sessionId });
    endCall(data.sessionId);
  });

  // Kept for the homeowner even when the call has already ended (the upload follows the stop).
  on(socket, 'call-recording', (data, ack) => {
    if (!isText(data.audioData)) return ack({ success: false, error: 'audioData is required' });
    const { audioData, mimeType, duration } = data;
    const entry = addActivity(homeowner.id, 'call_recording', { audioData, mimeType, duration });
    toHome('recording-saved', { sessionId: data.sessionId, noteId: entry.noteId });
    ack({ success: true, noteId: entry.noteId });
  });
}

function homeownerSocket(socket) {
  const userId = socket.handshake.auth && socket.handshake.auth.userId;
  if (!isText(userId)) return;
  socket.data.userId = userId;
  socket.join(room(userId));

  for (const event of ['accept-call', 'webrtc-answer', 'webrtc-ice-candidate', 'end-call', 'start-recording', 'stop-recording']) {
    on(socket, event, (data) => {
      const call = calls.get(data.sessionId);
      if (!call || call.userId !== socket.data.userId) return;
      call.visitor.emit(event, data);
      if (event === 'end-call') endCall(call.sessionId);
      if (event === 'accept-call' && !call.timer) {
        call.timer = setTimeout(() => {
          call.visitor.emit('force-disconnect', { sessionId: call.sessionId });
          io.to(room(call.userId)).emit('force-disconnect', { sessionId: call.sessionId });
          endCall(call.sessionId);
        }, CALL_LIMIT_MS);
      }
    });
  }
}

io.on('connection', (socket) => {
  const code = socket.handshake.query.homeowner;
  if (code === undefined) return homeownerSocket(socket);
  const homeowner = byCode.get(String(code));
  if (!homeowner) {
    socket.emit('visitor-error', { error: 'Unknown homeowner' });
    socket.disconnect(true);
    return;
  }
  visitorSocket(socket, homeowner);
});

server.listen(PORT, '127.0.0.1', () => {
  console.log(`stand-in server listening on http://127.0.0.1:${PORT}`);
});
