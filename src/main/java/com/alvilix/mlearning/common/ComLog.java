package com.alvilix.mlearning.common;

import android.util.Log;

/**
 * logcat输出用类
 */
public class ComLog {
    /**
     * 输出控制用标志
     */
    public static boolean isDebug = true;



    /**
     * Thresholds match the android.util.Log priorities: 2 verbose, 3 debug, 4 info, 5 warn, 6
     * error. A method logs only when logLevel is at or below its priority, so a value of 5 keeps
     * warn and error.
     */
    public static int logLevel = Log.VERBOSE;       // 默认输出 verbose 以上记录
    public String tag = "ComLog";

    public ComLog() {

    }

    /**
     * 构造
     * @param tag  输出用追加内容
     */
    public ComLog(String tag) {
        super();
        this.tag = tag;
    }

    /**
     * 取得输出处相关信息（文件名：行数）
     * @return 输出处相关信息（文件名：行数）
     */
    public final String getCallerLocation(){
        // The first frame that is not native, not Thread and not this class is the caller. The
        // result reads like "[12: Foo.java:40]". It is null when no such frame exists, and callers
        // then log the bare message.
        StackTraceElement[] stacks = Thread.currentThread().getStackTrace();
        if(stacks!=null){
            for(int i=0;i<stacks.length;i++){
                StackTraceElement s = stacks[i];
                if(!s.isNativeMethod()
                        && !s.getClassName().equals(Thread.class.getName())
                        && !s.getClassName().equals(this.getClass().getName()) ){
                    return "["+Thread.currentThread().getId()+": "+s.getFileName()+":"+s.getLineNumber()+"]";
                }
            }
        }
        return null;
    }

    /**
     * 有　isDebug 使用 输出
     * @param msg 输出信息
     * @see ComLog#isDebug
     */
    public void d(Object msg){
            // The one-letter methods are gated by isDebug and then by logLevel. The long-named
            // ones check logLevel only.
            if(isDebug)
            this.debug(msg);
    }

    /**
     * debug 输出
     * @param msg 输出信息
     */
    public void debug(Object msg){
        if(logLevel<= Log.DEBUG){
            String str = this.getCallerLocation();
            str = str==null?msg.toString():str+" - "+msg;
            Log.d(tag,str);
        }
    }

    /**
     * 有　isDebug 使用 输出
     * @param msg 输出信息
     * @see ComLog#isDebug
     */
    public void e(Object msg){
            if(isDebug)
        this.error(msg);
    }

    /**
     * error 输出
     * @param msg 输出信息
     */
    public void error(Object msg){
        if(logLevel<= Log.ERROR){
            String str = this.getCallerLocation();
            str = str==null?msg.toString():str+" - "+msg;
            Log.e(tag,str);
        }
    }

    /**
     * 有　isDebug 使用 输出
     * @param msg 输出信息
     * @see ComLog#isDebug
     */
    public void i(Object msg){
            if(isDebug)
        this.info(msg);
    }

    /**
     * info 输出
     * @param msg 输出信息
     */
    public void info(Object msg){
        if(logLevel<= Log.INFO){
            String str = this.getCallerLocation();
            str = str==null?msg.toString():str+" - "+msg;
            Log.i(tag,str);
        }
    }

    /**
     * 设置输出用 tag
     * @param tag 追加名称
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * 有　isDebug 使用 输出
     * @param msg 输出信息
     * @see ComLog#isDebug
     */
    public void v(Object msg){
            if(isDebug)
        this.verbose(msg);
    }

    /**
     * verbose 输出
     * @param msg 输出信息
     */
    public void verbose(Object msg){
        if(logLevel<= Log.VERBOSE){
            String str = this.getCallerLocation();
            str = str==null?msg.toString():str+" - "+msg;
            Log.v(tag,str);
        }
    }

    /**
     * 有　isDebug 使用 输出
     * @param msg 输出信息
     * @see ComLog#isDebug
     */
    public void w(Object msg){
        if(isDebug)
        this.warn(msg);
    }

    /**
     * warn 输出
     * @param msg 输出信息
     */
    public void warn(Object msg){
        if(logLevel<= Log.WARN){
            String str = this.getCallerLocation();
            str = str==null?msg.toString():str+" - "+msg;
            Log.w(tag,str);
        }
    }

    /**
     * 对Exception 进行详细输出
     * @param e 异常响应
     */
    public void e(Exception e){
        // An Exception argument resolves to this overload rather than e(Object). Other Throwables
        // get only their toString.
        if(isDebug)
            this.error(e);
    }

    /**
     * 对Exception 进行详细输出
     * @param e 异常响应
     */
    public void error(Exception e){
        if(logLevel <= Log.ERROR)
        {
            // Output is a header line followed by one "[ file:line ]" line per frame, separated by
            // CRLF.
            StringBuffer str = new StringBuffer();
            String callerLocation = this.getCallerLocation();
            StackTraceElement[] elements = e.getStackTrace();
            if(callerLocation != null) {
                str.append(callerLocation + " - " + e + "\r\n");
            }else {
                str.append(e + "\r\n");
            }
            if(elements!=null && elements.length>0)
            {
                for (StackTraceElement element : elements) {
                    if(element!=null){
                        str.append("[ "+element.getFileName()+":"+element.getLineNumber()+" ]\r\n");
                    }
                }
            }
            Log.e(tag,str.toString());
        }

    }
}
