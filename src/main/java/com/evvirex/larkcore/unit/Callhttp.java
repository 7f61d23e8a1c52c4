package com.evvirex.larkcore.unit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constructor starts its own worker thread for one request and returns at once. The parsed
 * result reaches the caller only through the given Handler, and the object keeps no state.
 */
public class Callhttp {

    /**
     * How long a failed request's worker thread keeps its Looper for the error toast: the short
     * toast's 2 s, with room for it to hide.
     */
    private static final int TOAST_LOOPER_MS = 4000;

    /**
     * get请求，通过类型得到解析好的实例对象，通过Handler发送
     *
     * @param urlpath  正确的网址
     * @param javaBean 转化为的实例JavaBean类型
     * @param what     向Handler发送的信息码
     */
    public Callhttp(int what, Context context, Class<?> javaBean, Handler handler, String urlpath) {
        // Network I/O must stay off the calling thread. The Handler's Looper decides which thread
        // receives the message.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The connect timeout below is 5000 ms (5 s). It bounds only opening the
                    // connection, not reading the body.
                    URL url = new URL(urlpath);
                    //打开网址连接
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    //设置连接超时
                    connection.setConnectTimeout(5000);
                    //设置请求方式
                    connection.setRequestMethod("GET");
                    //获取输入流
                    InputStream inputStream = connection.getInputStream();
                    //输入流转化为字符串并返回
                    String value = readStreamToString(inputStream);
                    //查看数据
                    Log.e("url：", urlpath);
                    // The whole response body is logged at error level.
                    Log.e("value：", value);
                    //创建信息
                    Message message = Message.obtain();
                    //填充信息what
                    message.what = what;
                    // If the body is not a JSON object, toJavaBean throws. The JSONException
                    // branch only prints it, so the Handler gets no message for this request.
                    message.obj = ToJavaBean.toJavaBean(value, javaBean);
                    handler.sendMessage(message);
                    inputStream.close();
                } catch (MalformedURLException e) {
                    // Toast needs a Looper on the current thread and this worker thread has none,
                    // so one is prepared here and run by loop() until the toast is done.
                    Looper.prepare();
                    Toast.makeText(context.getApplicationContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
                    Log.e("请检查网络连接", "请检查网络连接");
                    e.printStackTrace();
                    new Handler(Looper.myLooper()).postDelayed(Looper.myLooper()::quitSafely, TOAST_LOOPER_MS);
                    Looper.loop();
                } catch (IOException e) {
                    // Covers connect failures and timeouts. HttpURLConnection.getInputStream also
                    // throws IOException for 4xx/5xx statuses.
                    Looper.prepare();
                    Toast.makeText(context.getApplicationContext(), "服务器不可用", Toast.LENGTH_SHORT).show();
                    Log.e("服务器不可用", "服务器不可用");
                    e.printStackTrace();
                    new Handler(Looper.myLooper()).postDelayed(Looper.myLooper()::quitSafely, TOAST_LOOPER_MS);
                    Looper.loop();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }
    /**
     * get请求，通过类型得到解析好的实例对象，通过Handler发送
     *  @param urlpath  正确的网址
     * @param javaBean 转化为的实例JavaBean类型
     * @param what     向Handler发送的信息码
     * @param arg      向Handler发送的信息额外参数
     */
    public Callhttp(int what, int arg, Context context, Class<?> javaBean, Handler handler, String urlpath) {
        // Same as the GET constructor above, but also puts arg into arg1, and does not log the URL
        // or body.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    URL url = new URL(urlpath);
                    //打开网址连接
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    //设置连接超时
                    connection.setConnectTimeout(5000);
                    //设置请求方式
                    connection.setRequestMethod("GET");
                    //获取输入流
                    InputStream inputStream = connection.getInputStream();
                    //输入流转化为字符串并返回
                    String value = readStreamToString(inputStream);
                    //创建信息
                    Message message = Message.obtain();
                    //填充信息的arg
                    message.arg1 = arg;
                    //填充信息what
                    message.what = what;
                    // Parse errors end in the JSONException branch, so no message is sent in that
                    // case.
                    message.obj = ToJavaBean.toJavaBean(value, javaBean);
                    handler.sendMessage(message);
                    inputStream.close();
                } catch (MalformedURLException e) {
                    Looper.prepare();
                    Toast.makeText(context.getApplicationContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
                    Log.e("请检查网络连接", "请检查网络连接");
                    e.printStackTrace();
                    new Handler(Looper.myLooper()).postDelayed(Looper.myLooper()::quitSafely, TOAST_LOOPER_MS);
                    Looper.loop();
                } catch (IOException e) {
                    Looper.prepare();
                    Toast.makeText(context.getApplicationContext(), "服务器不可用", Toast.LENGTH_SHORT).show();
                    Log.e("服务器不可用", "服务器不可用");
                    e.printStackTrace();
                    new Handler(Looper.myLooper()).postDelayed(Looper.myLooper()::quitSafely, TOAST_LOOPER_MS);
                    Looper.loop();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }


    /**
     * post请求，通过类型得到解析好的实例对象，通过Handler发送
     *  @param urlpath  正确的网址
     * @param javaBean 转化为的实例JavaBean类型
     * @param what     向Handler发送的信息code
     * @param message  写入请求体的键值对，依次为键、值
     */
    public Callhttp(int what, Context context, Class<?> javaBean, Handler handler, String urlpath, String... message) {
        // The varargs are read as key, value, key, value... and sent as one flat JSON object with
        // string values.
        new Thread(() -> {
            try {
                URL url = new URL(urlpath);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(5000);
                //这里使用POST请求
                connection.setRequestMethod("POST");
                // On Android the default charset used by getBytes() is UTF-8, which matches this
                // header.
                connection.setRequestProperty("Content-type", "application/json;charset=UTF-8");
                // Asking for the output stream makes this a request with a body. It must come
                // before getInputStream, which sends the request and reads the reply.
                connection.setDoOutput(true);
                OutputStream stream = connection.getOutputStream();
                //添加json格式数据
                JSONObject jsonObject = new JSONObject();
                int len = message.length;
                // Keys sit at even indexes. A repeated key keeps its last value. Example:
                // ("a","1","a","2") sends {"a":"2"}.
                for (int i = 0; i < len; i += 2) {
                    // With an odd count the last key has no value. org.json's put with a null
                    // value removes the key, so ("a","1","b") sends {"a":"1"}.
                    if ((i + 1) >= len){
                        jsonObject.put(message[i],null);
                    }
                    else {
                        jsonObject.put(message[i],message[i+1]);
                    }
                }
                stream.write(jsonObject.toString().getBytes());
                InputStream inputStream = connection.getInputStream();
                String value = readStreamToString(inputStream);
                Log.e("value：", value);
                Message msg = Message.obtain();
                msg.what = what;
                msg.obj = ToJavaBean.toJavaBean(value, javaBean);
                handler.sendMessage(msg);
                inputStream.close();
                stream.close();
            } catch (MalformedURLException e) {
                Looper.prepare();
                Toast.makeText(context.getApplicationContext(), "请检查网络连接", Toast.LENGTH_SHORT).show();
                Log.e("请检查网络连接", "请检查网络连接");
                e.printStackTrace();
                new Handler(Looper.myLooper()).postDelayed(Looper.myLooper()::quitSafely, TOAST_LOOPER_MS);
                Looper.loop();
            } catch (IOException | JSONException e) {
                Looper.prepare();
                Toast.makeText(context.getApplicationContext(), "服务器不可用", Toast.LENGTH_SHORT).show();
                Log.e("服务器不可用", "服务器不可用");
                e.printStackTrace();
                new Handler(Looper.myLooper()).postDelayed(Looper.myLooper()::quitSafely, TOAST_LOOPER_MS);
                Looper.loop();
            }
        }).start();
    }
    /**
     * 辅助工具流转化String
     *
     * @param inputStream 输入流
     * @return String
     */
    public String readStreamToString(InputStream inputStream) throws IOException {
        //用字节数组输出流
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        //设置每次读取的字节数组大小
        byte[] bytes = new byte[1024];
        //用于判断流的末尾
        int i;
        //由于不知道具体的数量，使用循环读取
        while ((i = inputStream.read(bytes)) != -1) {
            // Only the first i bytes of the buffer hold data from this read.
            byteArrayOutputStream.write(bytes, 0, i);
        }
        // 将输出流转化为字符串
        String result = byteArrayOutputStream.toString();
        // The caller's stream is closed here, so the callers' own close() calls act on an already
        // closed stream.
        inputStream.close();
        byteArrayOutputStream.close();
        return result;
    }


}
