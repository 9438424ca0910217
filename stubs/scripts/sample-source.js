/**
 * @name 示例音源
 * @description 试用与测试用的 lx 自定义源脚本：经 lx.request 向替身服务器的 /lxapi/* 取播放地址和歌词
 * @version 1.0.0
 * @author Veil Music
 *
 * Stands in for a user's lx custom source script (tries and tests only, not part of the app).
 * API below is the placeholder '__STANDIN__': replace it with the stand-in server's base URL
 * (StandInServer.baseUrl, "http://127.0.0.1:<port>") before importing, as the tests and the
 * README start command do, e.g. sed "s#__STANDIN__#$BASE#" stubs/scripts/sample-source.js.
 */
const API = '__STANDIN__'

const { EVENT_NAMES, request, on, send } = globalThis.lx

const sources = {
  kw: { name: '酷我音乐', type: 'music', actions: ['musicUrl', 'lyric'], qualitys: ['128k', '320k', 'flac'] },
  tx: { name: 'QQ音乐', type: 'music', actions: ['musicUrl', 'lyric'], qualitys: ['128k', '320k'] },
  wy: { name: '网易云音乐', type: 'music', actions: ['musicUrl', 'lyric'], qualitys: ['128k', '320k', 'flac', 'flac24bit'] },
}

// GETs API + path and gives the parsed body when its code is 0.
const get = (path) => new Promise((resolve, reject) => {
  request(API + path, { method: 'GET', timeout: 10000 }, (err, resp) => {
    if (err) return reject(err)
    if (resp.statusCode !== 200 || !resp.body || resp.body.code !== 0) return reject(new Error('接口返回错误 ' + resp.statusCode))
    resolve(resp.body)
  })
})

on(EVENT_NAMES.request, ({ source, action, info }) => {
  const songmid = encodeURIComponent(info.musicInfo.songmid)
  switch (action) {
    case 'musicUrl':
      return get('/lxapi/url?source=' + source + '&songmid=' + songmid + '&quality=' + info.type).then(body => body.url)
    case 'lyric':
      return get('/lxapi/lyric?source=' + source + '&songmid=' + songmid).then(body => ({ lyric: body.lyric, tlyric: body.tlyric || '' }))
    default:
      return Promise.reject(new Error('不支持的操作：' + action))
  }
})

send(EVENT_NAMES.inited, { sources })
