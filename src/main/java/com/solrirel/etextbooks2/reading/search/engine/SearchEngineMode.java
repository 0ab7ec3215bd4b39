/*
 * States a search run moves through, checked by the engines' loops.
 */
package com.solrirel.etextbooks2.reading.search.engine;

public enum  SearchEngineMode {

    INIT,
    SEARCHING,
    PAUSE,
    STOP,
    INTERRUPT

}
