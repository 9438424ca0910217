/**
 * @name 薄音内置源
 * @description 向各平台的 /{平台}/url 接口取播放地址（与内置直连兜底同一路径）
 * @version 1.0.0
 * @author 薄音
 */
const { EVENT_NAMES, request, on, send } = globalThis.lx

const HOSTS = {
  kw: 'https://www.kuwo.cn',
  kg: 'https://www.kugou.com',
  tx: 'https://y.qq.com',
  wy: 'https://music.163.com',
  mg: 'https://music.migu.cn',
}
const qualitys = ['128k', '320k', 'flac', 'flac24bit']
const sources = {}
Object.keys(HOSTS).forEach(key => {
  sources[key] = { name: key, type: 'music', actions: ['musicUrl'], qualitys: qualitys }
})

on(EVENT_NAMES.request, ({ source, action, info }) => new Promise((resolve, reject) => {
  if (action !== 'musicUrl') return reject(new Error('不支持的操作：' + action))
  const url = HOSTS[source] + '/' + source + '/url?songmid=' + encodeURIComponent(info.musicInfo.songmid) + '&quality=' + info.type
  request(url, { method: 'GET' }, (err, resp) => {
    if (err) return reject(err)
    if (resp.statusCode !== 200 || !resp.body || !resp.body.url) return reject(new Error('未返回播放地址 ' + resp.statusCode))
    resolve(resp.body.url)
  })
}))

send(EVENT_NAMES.inited, { sources })
