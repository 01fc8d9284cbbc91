/*
 * An ERROR_CODE event whose string form is url_code.
 */
package monitor

/**
 * 请求返回异常状态码，记录url和状态码
 */
class UrlCodeEvent(url: String, code: Int) :
    HttpEvent(HttpEvent.ERROR_CODE, url, code) {
    override fun toString(): String {
        return "${params["url"]}_${params["code"]}"
    }
}
