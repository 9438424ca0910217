/*
 * The lx custom source script API (lx-music v4 自定义源脚本), run in each script's context before
 * the script. Defines globalThis.lx: EVENT_NAMES, request, on, send, env, version,
 * currentScriptInfo and utils. SourceManager provides the natives __veil_info, __veil_request,
 * __veil_send, __veil_result and __veil_md5 (removed from the global object here) and calls back
 * __veil_response (an HTTP answer) and __veil_dispatch (a request event for the script's handler).
 */
(function () {
  const nativeRequest = globalThis.__veil_request
  const nativeSend = globalThis.__veil_send
  const nativeResult = globalThis.__veil_result
  const nativeMd5 = globalThis.__veil_md5
  const scriptInfo = JSON.parse(globalThis.__veil_info())
  delete globalThis.__veil_info
  delete globalThis.__veil_request
  delete globalThis.__veil_send
  delete globalThis.__veil_result
  delete globalThis.__veil_md5

  const EVENT_NAMES = { request: 'request', inited: 'inited', updateAlert: 'updateAlert' }
  const callbacks = {}
  let lastRequestId = 0
  let requestHandler = null

  // resp: {statusCode, statusMessage, headers, body} with the body as text; the script gets it parsed when it is JSON.
  globalThis.__veil_response = function (id, error, resp) {
    const callback = callbacks[id]
    delete callbacks[id]
    if (!callback) return
    if (error != null) return callback(new Error(error), null)
    const r = JSON.parse(resp)
    try { r.body = JSON.parse(r.body) } catch (e) {}
    callback(null, r)
  }

  // req: {source, action, info}; the handler's value (or Promise of it) goes back as text, objects as JSON.
  globalThis.__veil_dispatch = function (id, req) {
    new Promise(function (resolve) {
      if (!requestHandler) throw new Error('脚本没有注册 request 事件')
      resolve(requestHandler(JSON.parse(req)))
    }).then(function (value) {
      nativeResult(id, null, typeof value === 'string' ? value : JSON.stringify(value))
    }, function (e) {
      nativeResult(id, String((e && e.message) || e), null)
    })
  }

  globalThis.lx = {
    EVENT_NAMES: EVENT_NAMES,
    env: 'mobile',
    version: '2.0.0',
    currentScriptInfo: scriptInfo,
    /** options: {method, headers, body, form, timeout}; callback(err, resp). Returns a function that drops the callback. */
    request: function (url, options, callback) {
      const id = ++lastRequestId
      callbacks[id] = callback || function () {}
      nativeRequest(id, String(url), JSON.stringify(options || {}))
      return function () { delete callbacks[id] }
    },
    on: function (eventName, handler) {
      if (eventName !== EVENT_NAMES.request) return Promise.reject(new Error('不支持的事件：' + eventName))
      requestHandler = handler
      return Promise.resolve()
    },
    send: function (eventName, data) {
      nativeSend(String(eventName), JSON.stringify(data == null ? {} : data))
      return Promise.resolve()
    },
    utils: {
      crypto: {
        md5: function (str) { return nativeMd5(String(str)) },
      },
    },
  }
})()
