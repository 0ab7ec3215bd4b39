package com.solrirel.etextbooks2.reading.rendering.epub3;

import android.webkit.WebView;

/**
 * Wrapper for executing JavaScript commands in WebView
 */
public final class JavaScriptPerformer {

    /**
     * The name is inserted verbatim, so "init" gives "javascript:(function(){init()})()".
     */
    private static final String FUNCTION_PATTERN = "javascript:(function(){%s()})()";

    /**
     * Braces are not special to String.format. The code therefore ends up in a nested block inside
     * the function body.
     */
    private static final String CODE_INJECTION_PATTERN = "javascript:(function(){{%s}})()";

    private static final String FUNCTION_WITH_ARGUMENTS_PATTERN = "javascript:%s(%s);";

    private JavaScriptPerformer(){
        /** private constructor */
    }

    /**
     * Call function without arguments
     * @param webView
     * @param jsFunctionName
     */
    public static void callFunctionFromPage(WebView webView, String jsFunctionName){
        webView.loadUrl(String.format(FUNCTION_PATTERN, jsFunctionName));
    }

    /**
     * Call function with arguments, arguments will be escaped with quotation marks.
     * @param webView
     * @param jsFunctionName
     * @param arguments
     */
    public static void callFunctionFromPage(WebView webView, String jsFunctionName, String...arguments){
        StringBuilder argumentsStringBuilder = new StringBuilder();
        for(int i = 0; i < arguments.length; i++){
            // escape backslashes, quotes and line breaks so the argument stays inside the JS string literal
            String argument = arguments[i] == null ? null
                    : arguments[i].replace("\\", "\\\\").replace("\"", "\\\"")
                            .replace("\r", "\\r").replace("\n", "\\n");
            // Every argument becomes a double-quoted JS string. A null argument arrives as the
            // string "null". For example, f with argument a"b gives javascript:f("a\"b");.
            argumentsStringBuilder.append("\"" + argument + "\"");
            if(i < arguments.length - 1){
                argumentsStringBuilder.append(", ");
            }
        }
        webView.loadUrl(String.format(FUNCTION_WITH_ARGUMENTS_PATTERN, jsFunctionName, argumentsStringBuilder.toString()));
    }

    /**
     * Executes code written inside param passed into this method
     * @param webView web view for execution
     * @param jsCode code that will be injected into current page
     */
    public static void performCodeInjection(WebView webView, String jsCode){
        webView.loadUrl(String.format(CODE_INJECTION_PATTERN, jsCode));
    }
}
