package dev.a17.bridavex.link

/**
 * Página del visor de cámara en vivo (HTML+JS): muestra el stream de
 * /v1/eyes/stream y ofrece botones para cambiar de cámara, linterna,
 * rotar la imagen y tomar una foto.
 */
val EYES_PAGE = """<!doctype html>
<html lang="en"><head>
<meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1,viewport-fit=cover">
<meta name="apple-mobile-web-app-capable" content="yes">
<meta name="apple-mobile-web-app-status-bar-style" content="black-translucent">
<meta name="apple-mobile-web-app-title" content="Defender Eyes">
<meta name="theme-color" content="#0e0f11">
<title>Defender Eyes</title>
<style>
  :root { --bg:#0e0f11; --surface:#16181b; --line:#2b2f34; --text:#ece8e1; --muted:#8b9096; --red:#e5332a; --ok:#4ade80; --amber:#ffc21a; }
  * { box-sizing:border-box; -webkit-tap-highlight-color:transparent; }
  html,body { margin:0; height:100%; background:var(--bg); color:var(--text); font-family:-apple-system,system-ui,sans-serif; }
  main { min-height:100%; display:flex; flex-direction:column; padding:calc(env(safe-area-inset-top) + 20px) 16px calc(env(safe-area-inset-bottom) + 20px); gap:14px; }
  .eyebrow { font:600 11px ui-monospace,"SF Mono",Menlo,monospace; letter-spacing:.14em; text-transform:uppercase; color:var(--red); }
  h1 { font:800 46px/0.95 -apple-system,system-ui; text-transform:uppercase; margin:4px 0 0; letter-spacing:-.02em; }
  .stage { position:relative; flex:1; min-height:52vh; border-radius:8px; overflow:hidden; background:#000; border:1px solid var(--line); display:flex; align-items:center; justify-content:center; }
  .stage img { max-width:100%; max-height:100%; transition:transform .25s; }
  .stage.r90 img, .stage.r270 img { max-width:72vh; max-height:100vw; }
  .badge { position:absolute; top:10px; left:10px; font:600 11px ui-monospace,Menlo,monospace; letter-spacing:.12em; padding:6px 9px; border-radius:4px; background:rgba(0,0,0,.55); }
  .badge i { display:inline-block; width:7px; height:7px; border-radius:50%; background:var(--muted); margin-right:7px; vertical-align:0; }
  .badge.live i { background:var(--red); box-shadow:0 0 0 4px rgba(229,51,42,.25); }
  .msg { position:absolute; inset:0; display:flex; align-items:center; justify-content:center; text-align:center; padding:24px; color:var(--muted); font-size:15px; line-height:1.45; }
  .controls { display:grid; grid-template-columns:repeat(4,1fr); gap:8px; }
  button { height:58px; border-radius:6px; border:1px solid var(--line); background:var(--surface); color:var(--text);
    font:600 11px ui-monospace,"SF Mono",Menlo,monospace; letter-spacing:.12em; text-transform:uppercase; display:flex; flex-direction:column; align-items:center; justify-content:center; gap:5px; }
  button svg { width:20px; height:20px; }
  button.on { background:var(--red); border-color:var(--red); color:#fff; }
  .note { color:var(--muted); font-size:12px; line-height:1.4; margin:0; }
</style></head>
<body><main>
  <div><div class="eyebrow">Escolta · Defender</div><h1>Eyes</h1></div>
  <div class="stage" id="stage">
    <img id="cam" alt="">
    <div class="badge" id="badge"><i></i><span id="bt">Connecting</span></div>
    <div class="msg" id="msg">Starting Defender's camera…</div>
  </div>
  <div class="controls">
    <button id="flip"><svg viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="1.7" stroke-linecap="round" stroke-linejoin="round"><path d="M4 8h3l2-3h6l2 3h3v11H4z"/><path d="M9 13a3 3 0 0 0 5.2 2M15 13a3 3 0 0 0-5.2-2"/></svg><span id="ft">Back</span></button>
    <button id="torch"><svg viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="1.7" stroke-linecap="round" stroke-linejoin="round"><path d="M8 3h8l-1 6H9z"/><path d="M9 9h6v12H9z"/><path d="M12 13v3"/></svg>Light</button>
    <button id="rot"><svg viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="1.7" stroke-linecap="round" stroke-linejoin="round"><path d="M20 12a8 8 0 1 1-2.3-5.7"/><path d="M20 4v5h-5"/></svg>Rotate</button>
    <button id="snap"><svg viewBox="0 0 24 24" fill="none" stroke="currentColor" stroke-width="1.7" stroke-linecap="round" stroke-linejoin="round"><rect x="3" y="7" width="18" height="13" rx="2"/><circle cx="12" cy="13.5" r="3.5"/><path d="M8 7l1.5-3h5L16 7"/></svg>Photo</button>
  </div>
  <p class="note">Defender shows a green camera dot while you watch. The camera turns off a few seconds after you close this page.</p>
</main>
<script>
(function () {
  var key = new URLSearchParams(location.search).get('key') || '';
  var front = false, light = false, rot = 0;
  try { rot = +(localStorage.getItem('eyesRot') || 0); } catch (e) {}
  var cam = document.getElementById('cam'), stage = document.getElementById('stage'), msg = document.getElementById('msg'),
      badge = document.getElementById('badge'), bt = document.getElementById('bt');
  function q(extra) { return '?key=' + encodeURIComponent(key) + '&cam=' + (front ? 'front' : 'back') + (extra || ''); }
  function applyRot() { cam.style.transform = 'rotate(' + rot + 'deg)'; stage.className = 'stage r' + rot; }
  function start() {
    msg.style.display = 'flex'; msg.textContent = 'Starting Defender’s camera…';
    badge.className = 'badge'; bt.textContent = 'Connecting';
    cam.src = '/v1/eyes/stream' + q('&t=' + Date.now());
  }
  cam.onload = function () { msg.style.display = 'none'; badge.className = 'badge live'; bt.textContent = 'Live'; };
  cam.onerror = function () {
    fetch('/v1/eyes/stream' + q('&probe=1')).then(function (r) { return r.text(); }).then(function (t) {
      msg.style.display = 'flex'; msg.textContent = t || 'Camera unavailable.'; badge.className = 'badge'; bt.textContent = 'Off';
    }).catch(function () { msg.textContent = 'Can’t reach Defender. Are you on your home Wi-Fi?'; });
  };
  document.getElementById('flip').onclick = function () { front = !front; document.getElementById('ft').textContent = front ? 'Front' : 'Back'; start(); };
  document.getElementById('torch').onclick = function () {
    light = !light; this.classList.toggle('on', light);
    fetch('/v1/eyes/torch' + q('&on=' + (light ? 1 : 0)), { method: 'POST' });
  };
  document.getElementById('rot').onclick = function () { rot = (rot + 90) % 360; try { localStorage.setItem('eyesRot', rot); } catch (e) {} applyRot(); };
  document.getElementById('snap').onclick = function () { window.open('/v1/eyes/snapshot' + q(), '_blank'); };
  document.addEventListener('visibilitychange', function () { if (document.hidden) cam.src = ''; else start(); });
  applyRot(); start();
})();
</script>
</body></html>"""
