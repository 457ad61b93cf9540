// Shared helpers of the self-diagnosis pages; every call goes to a route of the service.
function $(id) { return document.getElementById(id); }
function json(r) { if (!r.ok) throw new Error(r.status + ' ' + r.statusText); return r.json(); }
// GET route; p, if given, is sent as ?param=<json>
function get(url, p) {
  if (p !== undefined) url += '?param=' + encodeURIComponent(JSON.stringify(p));
  return fetch(url).then(json);
}
function post(url, body) {
  return fetch(url, { method: 'POST', headers: { 'content-type': 'application/json' },
    body: typeof body == 'string' ? body : JSON.stringify(body) }).then(json);
}
function show(id, v) { $(id).textContent = typeof v == 'string' ? v : JSON.stringify(v); }
function fail(e) { var o = $('out'); if (o) o.textContent = 'Error: ' + e.message; }
function act(p) { return p.then(function (v) { show('out', v); return v; }).catch(fail); }
// Fills ul with log rows; a row with an id is clickable and calls open(id)
function renderLog(ul, rows, open) {
  ul.textContent = '';
  (rows || []).forEach(function (r) {
    var li = document.createElement('li');
    li.textContent = '[' + r.type + '] ' + r.text;
    li.className = r.type;
    if (r.id !== undefined) {
      li.textContent += ' (' + (r.completed ? (r.result || 'done') : 'running') + ') \u25b8';
      li.className += ' sub';
      li.onclick = function () { open(r.id); };
    }
    ul.appendChild(li);
  });
}
