package com.zalvavio.musicxand;

import android.util.Log;

/**
 * <p/>
 * Android Log class 확장을 위해서.
 * <p/>
 * 디버깅을 쉽게 할 수 있도록
 * "[파일:라인] 패키지.클래스명->함수()" 부분을 자동으로 생성.
 *
 * ############ Exception 로그 출력을 위해서
 * <p/>
 * 직접 함수에 예외처리객체를 넘겨주는 기능을 추가 했습니다.
 * Exception ex = ...;
 * WLog.a(ex); or WLog.a(ex, "파라매터 %s", s);
 * 위와 같이 하면 로그레벨에 맞게 로그가 출력이 되며,
 * Exception 스택과 파라매터 스트링이 출력됨.
 *
 * ############ Exception 로그 출력 스타일 변경
 * <p/>
 * m_isExSimple로 예외처리 로그 스타일 변경함.
 * true : getMessage만 출력
 * false: stackTrace 출력
 *
 * ############ 사용방법
 * <p/>
 * 로그레벨 선언부 설정
 * <p/>
 * WLog.i()
 * WLog.a("파라매터 %d %s", i ,s)
 * <pre>
 *  v : verbose
 *  d : debug
 *  i : info
 *  w : warn
 *  e : error
 *  a : assert
 **/
public final class WLog {

    // 2 ~ 7의 값을 가진다. (android.util.Log의 VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT값과 동일)
    // 해당 값보다 작은 값들의 호출은 출력하지 않는다.
    private static int m_iPriority = Log.VERBOSE;
    // 예외처리 로그 출력 타입 true:메세지만 false:스택트레이스
    private static boolean m_isExSimple = true;

    private WLog() {
    }

    /**
     * Log 출력 레벨 설정
     *
     * @param priority  Log 출력 레벨 2~7
     *                  android.util.Log의 VERBOSE, DEBUG, INFO, WARN, ERROR, ASSERT값과 동일
     *                  해당 값보다 작은 값들의 호출은 출력하지 않는다.
     */
    public static void SetPriority(int priority) {
        // No range check: values below 2 let every call through, values above 7 silence all
        // output.
        m_iPriority = priority;
    }

    /**
     * 예외처리 로그 스타일 설정
     *
     * @param isExSimple true : getMessage만 출력(default) false: stackTrace 출력
     */
    public static void SetExSimple(boolean isExSimple) {
        m_isExSimple = isExSimple;
    }

    public static void v(String msg, Object... args) {
        log(Log.VERBOSE, null, msg, args);
    }

    public static void v() {
        log(Log.VERBOSE, null, "");
    }

    public static void d(String msg, Object... args) {
        log(Log.DEBUG, null, msg, args);
    }

    public static void d() {
        log(Log.DEBUG, null, "");
    }

    public static void i(String msg, Object... args) {
        log(Log.INFO, null, msg, args);
    }

    public static void i() {
        log(Log.INFO, null, "");
    }

    public static void w(String msg, Object... args) {
        log(Log.WARN, null, msg, args);
    }

    public static void w() {
        log(Log.WARN, null, "");
    }

    public static void e(String msg, Object... args) {
        log(Log.ERROR, null, msg, args);
    }

    public static void e() {
        log(Log.ERROR, null, "");
    }

    public static void a(String msg, Object... args) {
        log(Log.ASSERT, null, msg, args);
    }

    public static void a() {
        log(Log.ASSERT, null, "");
    }

    public static void a(Throwable tr) {
        log(Log.ASSERT, tr, "");
    }

    public static void a(Throwable tr, String msg, Object... args) {
        log(Log.ASSERT, tr, msg, args);
    }

    /**
     * The level check comes first, so filtered calls skip both formatting and the stack walk.
     */
    private static void log(int priority, Throwable tr, String msg, Object... args) {
        if (priority < m_iPriority)
            return;

        // Formats only when arguments are passed, so a message with a literal % and no arguments
        // prints as is; with arguments, a bad pattern throws.
        if (args.length > 0) msg = String.format(msg, args);

        // Frames are skipped until the first WLog frame, and the first frame after the WLog ones
        // is taken as the caller. Example prefix: "\t[Player.java:42] Player->play()\t| ". If no
        // WLog frame is seen, the message gets no prefix.
        StackTraceElement[] arrSte = Thread.currentThread().getStackTrace();

        boolean isFind = false;

        for (StackTraceElement ste : arrSte) {
            String className = ste.getClassName();
            if (className.equals("com.zalvavio.musicxand.WLog")) {
                isFind = true;
                continue;
            }
            if (isFind) {
                // Keeps the text after the last dot, so a nested class still shows as Outer$Inner.
                className = className.substring(className.lastIndexOf(".") + 1);
                msg = "\t"
                        + "["
                        + ste.getFileName()
                        + ":"
                        + ste.getLineNumber()
                        + "] "
                        + className
                        + "->"
                        + ste.getMethodName()
                        + "()"
                        + "\t| "
                        + msg;
                break;
            }
        }

        if (tr != null) {
            if (m_isExSimple) {
                // getMessage may return null, which is appended as the text "null".
                msg += "\n" + tr.getMessage();
            } else {
                msg += "\n" + tr.getMessage() + "\n" + Log.getStackTraceString(tr);
            }
        }
        // Every line is written under the tag "WLog" at the call's own level.
        Log.println(priority, "WLog", msg);
    }
}
