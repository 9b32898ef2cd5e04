/*
 * Shared page script: fetch wrapper sending X-User / X-Tenant from localStorage (set by /login),
 * JSON helpers, plain tables and a JSON text-area editor over a CRUD API.
 */
(function () {
  var App = window.App = {};

  App.user = function () { return localStorage.getItem('can.user') || ''; };
  App.tenant = function () { return localStorage.getItem('can.tenant') || ''; };
  App.$ = function (id) { return document.getElementById(id); };

  App.api = async function (method, url, body) {
    var headers = {};
    if (App.user()) headers['X-User'] = App.user();
    if (App.tenant()) headers['X-Tenant'] = App.tenant();
    var opts = { method: method, headers: headers };
    if (body !== undefined) {
      headers['Content-Type'] = 'application/json';
      opts.body = typeof body === 'string' ? body : JSON.stringify(body);
    }
    try {
      var res = await fetch(url, opts);
      var text = await res.text();
      try { return JSON.parse(text); } catch (e) {
        return { success: false, message: 'HTTP ' + res.status + ': ' + text.slice(0, 300) };
      }
    } catch (e) {
      return { success: false, message: String(e) };
    }
  };
  App.get = function (url) { return App.api('GET', url); };
  App.post = function (url, body) { return App.api('POST', url, body); };
  App.put = function (url, body) { return App.api('PUT', url, body); };
  App.del = function (url) { return App.api('DELETE', url); };

  /** Query string from an object; null and '' values are left out. */
  App.qs = function (params) {
    var parts = [];
    Object.keys(params).forEach(function (k) {
      var v = params[k];
      if (v !== null && v !== undefined && v !== '') parts.push(encodeURIComponent(k) + '=' + encodeURIComponent(v));
    });
    return parts.length ? '?' + parts.join('&') : '';
  };

  App.json = function (v) { return JSON.stringify(v, null, 2); };
  /** Parses a text area; shows the error and returns undefined when the text is not JSON. */
  App.parse = function (text) {
    try { return text.trim() === '' ? null : JSON.parse(text); } catch (e) { App.say('JSON 格式错误: ' + e.message, false); return undefined; }
  };

  /** Status line: the element #msg of the page. */
  App.say = function (text, ok) {
    var el = App.$('msg');
    if (!el) { if (!ok) alert(text); return; }
    el.textContent = text;
    el.className = ok === false ? 'err' : 'ok';
  };
  /** Reports a {success, message} reply on the status line; returns success. */
  App.report = function (resp, okText) {
    if (resp && resp.success) App.say(resp.message || okText || '操作成功', true);
    else App.say('失败: ' + ((resp && (resp.message || resp.error)) || '未知错误'), false);
    return !!(resp && resp.success);
  };

  App.text = function (v) {
    if (v === null || v === undefined) return '';
    return typeof v === 'object' ? JSON.stringify(v) : String(v);
  };
  App.el = function (tag, text) { var e = document.createElement(tag); if (text !== undefined) e.textContent = text; return e; };
  App.button = function (label, fn) { var b = App.el('button', label); b.type = 'button'; b.onclick = fn; return b; };
  App.pre = function (v) { return App.el('pre', typeof v === 'string' ? v : App.json(v)); };
  App.show = function (target, node) {
    var el = typeof target === 'string' ? App.$(target) : target;
    el.innerHTML = '';
    if (node !== undefined && node !== null) el.appendChild(typeof node === 'string' ? document.createTextNode(node) : node);
  };

  /**
   * Table of rows. cols: list of keys or [key, label] (default: every key of the rows);
   * actions(row): list of [label, fn] shown as buttons in a last column.
   */
  App.table = function (rows, cols, actions) {
    rows = rows || [];
    if (!cols) {
      cols = [];
      rows.forEach(function (r) { Object.keys(r || {}).forEach(function (k) { if (cols.indexOf(k) < 0) cols.push(k); }); });
    }
    cols = cols.map(function (c) { return Array.isArray(c) ? c : [c, c]; });
    var t = App.el('table'), head = t.insertRow();
    cols.forEach(function (c) { head.appendChild(App.el('th', c[1])); });
    if (actions) head.appendChild(App.el('th', '操作'));
    if (!rows.length) { var c0 = t.insertRow().insertCell(); c0.colSpan = cols.length + 1; c0.textContent = '无数据'; }
    rows.forEach(function (r) {
      var tr = t.insertRow();
      cols.forEach(function (c) {
        var v = typeof c[0] === 'function' ? c[0](r) : (r == null ? r : r[c[0]]);
        if (v instanceof Node) tr.insertCell().appendChild(v); else tr.insertCell().textContent = App.text(v);
      });
      if (actions) {
        var td = tr.insertCell();
        actions(r).forEach(function (a) { td.appendChild(App.button(a[0], function () { a[1](r); })); });
      }
    });
    return t;
  };

  /** One input per key of obj (checkbox for booleans); App.formValue reads them back. */
  App.form = function (el, obj) {
    el.innerHTML = '';
    Object.keys(obj || {}).forEach(function (k) {
      var v = obj[k], lab = el.appendChild(App.el('p')).appendChild(App.el('label', k + ' '));
      var inp = App.el('input');
      inp.name = k;
      inp.dataset.kind = typeof v;
      if (typeof v === 'boolean') { inp.type = 'checkbox'; inp.checked = v; }
      else {
        inp.value = v === null || v === undefined ? '' : v;
        if (typeof v === 'number') inp.type = 'number';
        if (k === 'password') { inp.type = 'password'; inp.placeholder = '留空则保留原密码'; }
        inp.size = 40;
      }
      lab.appendChild(inp);
    });
  };
  App.formValue = function (el) {
    var out = {};
    el.querySelectorAll('input[name]').forEach(function (i) {
      if (i.type === 'checkbox') out[i.name] = i.checked;
      else if (i.value === '') out[i.name] = null;
      else if (i.dataset.kind === 'number') out[i.name] = Number(i.value);
      else out[i.name] = i.value;
    });
    return out;
  };

  /** Prometheus result {resultType, series:[{metric, value, values}]} as a table; other data as JSON. */
  App.promTable = function (data) {
    if (data && Array.isArray(data.series)) {
      var rows = [];
      data.series.forEach(function (s) {
        if (s.values && s.values.length) {
          s.values.forEach(function (p) { rows.push({ metric: s.metric, time: App.time(p.timestamp), value: p.value }); });
        } else {
          rows.push({ metric: s.metric, time: App.time(s.timestamp), value: s.value });
        }
      });
      var box = App.el('div');
      box.appendChild(App.el('p', 'status=' + App.text(data.status) + ' resultType=' + App.text(data.resultType)));
      box.appendChild(App.table(rows, ['metric', 'time', 'value']));
      return box;
    }
    if (Array.isArray(data) && data.length && data[0] && data[0].result) {
      var all = App.el('div');
      data.forEach(function (q) {
        all.appendChild(App.el('h4', App.text(q.name) + ' ' + App.text(q.query)));
        all.appendChild(App.promTable(q.result));
      });
      return all;
    }
    return App.pre(data);
  };
  App.time = function (sec) {
    return typeof sec === 'number' ? new Date(sec * 1000).toLocaleString() : sec;
  };

  /**
   * Editor over a REST collection: GET url (list), POST url, PUT url/{key}, DELETE url/{key}.
   * o: {url, key ('id'), cols, sample (new record), omit (keys dropped when editing),
   *     actions(row) -> [[label, fn]], select (checkbox column)}.
   */
  App.crud = function (el, o) {
    var key = o.key || 'id';
    var omit = ['gmtCreate', 'gmtUpdate'].concat(o.omit || []);
    var s = { rows: [], editing: null };
    el.innerHTML = '';
    var list = el.appendChild(App.el('div'));
    var bar = el.appendChild(App.el('p'));
    var mode = App.el('span');
    var ta = App.el('textarea'); ta.rows = 10;
    s.edit = function (row) {
      s.editing = row ? row[key] : null;
      var copy = {};
      if (row) Object.keys(row).forEach(function (k) { if (omit.indexOf(k) < 0) copy[k] = row[k]; });
      ta.value = App.json(row ? copy : o.sample);
      mode.textContent = row ? ' 编辑 ' + key + '=' + s.editing : ' 新建';
    };
    s.reload = async function () {
      var r = await App.get(o.url);
      if (!r.success) { App.report(r); return; }
      s.rows = r.data || [];
      var actions = function (row) {
        return [['编辑', function () { s.edit(row); ta.focus(); }],
          ['删除', async function () {
            if (!confirm('删除 ' + row[key] + '?')) return;
            if (App.report(await App.del(o.url + '/' + encodeURIComponent(row[key])))) s.reload();
          }]].concat(o.actions ? o.actions(row) : []);
      };
      var cols = o.cols;
      if (o.select) {
        cols = [[function (row) { var c = App.el('input'); c.type = 'checkbox'; c.value = row[key]; c.className = 'sel'; return c; }, '选']].concat(cols);
      }
      App.show(list, App.table(s.rows, cols, actions));
    };
    s.body = function () { return App.parse(ta.value); };
    s.selected = function () {
      return Array.prototype.map.call(list.querySelectorAll('input.sel:checked'), function (c) { return Number(c.value); });
    };
    s.save = async function () {
      var body = s.body();
      if (body === undefined) return;
      var r = s.editing === null
        ? await App.post(o.url, body)
        : await App.put(o.url + '/' + encodeURIComponent(s.editing), body);
      if (App.report(r)) { if (r.data && r.data[key] !== undefined) s.edit(r.data); s.reload(); }
    };
    bar.appendChild(App.button('新建', function () { s.edit(null); }));
    bar.appendChild(App.button('刷新', function () { s.reload(); }));
    el.appendChild(ta);
    var bar2 = el.appendChild(App.el('p'));
    bar2.appendChild(App.button('保存', function () { s.save(); }));
    bar2.appendChild(mode);
    s.edit(null);
    s.reload();
    return s;
  };

  document.addEventListener('DOMContentLoaded', function () {
    var u = App.$('menu-user');
    if (u) u.textContent = (App.user() || 'admin(默认)') + (App.tenant() ? ' / ' + App.tenant() : '');
  });
})();
