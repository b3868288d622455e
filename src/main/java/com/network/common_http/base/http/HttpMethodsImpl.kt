/*
 * Sends one HTTP request through the Retrofit service as an RxJava stream, logs its parameters,
 * headers and response JSON with XLog, and hands the caller either the serialized data or an error
 * code and message through two callbacks. init stores the Context weakly and configures XLog,
 * which every later logging call uses. Each request's Disposable joins one shared
 * CompositeDisposable and leaves it on error or completion, so cancelAll disposes only requests
 * still pending.
 */
package com.network.common_http.base.http

import android.content.Context
import com.elvishew.xlog.LogConfiguration
import com.elvishew.xlog.XLog
import com.example.networkRequest.base.http.ApiConstant
import com.example.networkRequest.base.http.BaseResponse
import com.example.networkRequest.base.http.HttpMethodsMainCenter
import com.example.networkRequest.base.http.RetrofitClient
import com.example.networkRequest.formatter.InterfaceJSONJsonFormatter
import com.network.common_http.util.CommonUtil
import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.lang.ref.WeakReference

class HttpMethodsImpl : HttpMethodsMainCenter() {

    /**
     * Held weakly so this object does not keep the Context from being collected; set in init.
     */
    private var weakReference: WeakReference<Context>? = null
    /**
     * Shared by all requests: filled in onSubscribe, emptied per request in onError or onComplete,
     * and cleared by cancelAll.
     */
    private val disposables = CompositeDisposable()

    /**
     * Separate XLog tags keep parameter, header and response logs apart.
     */
    private val httpInfo = "httpInfo"
    private val httpJson = "httpJson"
    private val httpHead = "httpHead"

    override fun init(context: Context) {
        weakReference = WeakReference(context)
        val builder = LogConfiguration.Builder()
            .enableThreadInfo() //打开线程信息
            .enableStackTrace(1) //设置显示堆栈信息的深度
            .enableBorder() //显示边框
        //关闭所有的日志打印
        builder.logLevel(Int.MAX_VALUE)
        XLog.init(builder.build())
    }


    /**
     * Function:网络请求
     * @param httpEnum 请求方式
     * @param interfaceName 接口名
     * @param data 参数
     */
    override fun httpsRequest(
        httpEnum: HttpEnum,
        interfaceName: String,
        data: Map<String, Any>,
        responseData: (data: String) -> Unit,
        errorMessage: (code: String, errorMessage: String) -> Unit
    ) {
        XLog.tag(httpInfo)
            .i("${ApiConstant.BASE_URL}${interfaceName}接口参数: ${CommonUtil.getGsonInstance().toJson(data)}")
        XLog.tag(httpHead)
            .i("${ApiConstant.BASE_URL}$interfaceName>>Header: ${CommonUtil.getGsonInstance().toJson(ApiConstant.commonHeads)}")

        val apiService = RetrofitClient.getInstance().apiService
        // Any HttpEnum other than POST is sent as a GET.
        val observable = if (httpEnum == HttpEnum.POST)
            apiService.postRxBody(interfaceName, data, ApiConstant.commonHeads)
        else
            apiService.getRxBody(interfaceName, data, ApiConstant.commonHeads)


        // The call runs on the IO scheduler, and both callbacks are invoked on the Android main
        // thread.
        observable.subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Observer<BaseResponse> {
                // Kept so onError and onComplete can remove exactly this request from the shared
                // container.
                private lateinit var disposable: Disposable

                override fun onSubscribe(d: Disposable) {
                    disposable = d
                    disposables.add(d)
                }

                override fun onNext(response: BaseResponse) {
                    XLog.tag(httpJson)
                        .jsonFormatter(
                            InterfaceJSONJsonFormatter(
                                "${ApiConstant.BASE_URL}$interfaceName"
                            )
                        )
                        .json(CommonUtil.getGsonInstance().toJson(response))

                    //默认错误信息
                    val msgCode = response.msgCode
                    val msg = response.msg ?: "接口没有返回错误信息"
                    // Serialized before the code check, so the data is converted on both the
                    // success and the error path.
                    val json = CommonUtil.getGsonInstance().toJson(response.data)

                    // Only msgCode 1 counts as success; for example, msgCode 0 calls
                    // errorMessage("0", msg).
                    when (msgCode) {
                        1 -> {
                            responseData(json)
                        }

                        else -> {
                            errorMessage(msgCode.toString(), msg)
                        }
                    }
                }

                override fun onError(e: Throwable) {
                    // delete removes the entry without disposing it, which is enough because the
                    // stream has already terminated.
                    disposables.delete(disposable)
                    // Transport or parse failures use a fixed text code instead of a numeric
                    // msgCode, so callers can tell them apart from server errors.
                    errorMessage("系统错误", e.message ?: e.toString())
                }

                override fun onComplete() {
                    disposables.delete(disposable)
                }
            })
    }

    /** Disposes the requests still in flight; a closing screen calls it so that no callback outlives it. */
    fun cancelAll() = disposables.clear()
}
