/*
 * Single-method contract: implementers provide a dispose() call.
 */
package com.solrirel.etextbooks2;

public interface Disposable {
    void dispose();
}
