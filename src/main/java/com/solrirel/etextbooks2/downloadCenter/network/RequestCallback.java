/*
 * Callback contract for reporting a finished Request with its typed response, or an error. Base is
 * a no-op adapter typed to Response and Throwable.
 */
package com.solrirel.etextbooks2.downloadCenter.network;

public interface RequestCallback<ResponseType, ErrorType> {
    
    void onRequestDidFinished(Request request, ResponseType response);
    
    void onErrorReceived(ErrorType error);
    
    public static class Base implements RequestCallback<Response, Throwable> {
        
        @Override
        public void onRequestDidFinished(Request req, Response resp) {
        }
        
        @Override
        public void onErrorReceived(Throwable error) {
        }
    }
}
